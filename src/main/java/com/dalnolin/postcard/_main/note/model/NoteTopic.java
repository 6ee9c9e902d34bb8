/*
 * A serializable record of one topic: id, title, date, status, reply count, jsize, cid, and my,
 * join and admin flags, all readable through getters. Only the transient isAD has a setter. The
 * public transient translated and translated_title are written directly by callers and come back
 * as false and null after deserialization.
 */
package com.dalnolin.postcard._main.note.model;

import java.io.Serializable;

public class NoteTopic implements Serializable {

    private static final long serialVersionUID = 2459330892462716005L;
    private String _id;
    private String title;


    private String adate;

    private int status;

    private boolean my;


    public transient boolean translated;
    public transient String  translated_title;


    public String get_id() {
        return _id;
    }

    public String getTitle() {
        return title;
    }


    public String getAdate() {
        return adate;
    }


    public int getStatus() {
        return status;
    }

    public boolean isMy() {
        return my;
    }



    public int getReply() {
        return reply;
    }

    private int reply;
    private int jsize;
    private transient boolean isAD;
    private boolean join;
    private boolean admin;
    public int getJsize() {
        return jsize;
    }



    private String cid;




    public boolean isAD() {
        return isAD;
    }

    public void setAD(boolean AD) {
        isAD = AD;
    }

    public boolean isJoin() {
        return join;
    }

    public boolean isAdmin() {
        return admin;
    }

    public String getCid() {
        return cid;
    }
}
