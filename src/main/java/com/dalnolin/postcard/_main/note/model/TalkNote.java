/*
 * A serializable record of one talk message: _id, pid, text, date, an optional tag_id and
 * tag_nick, sender details, status, lsize, and my, liked and admin flags. getFromPicURI and
 * getPIDURI build storage URLs by joining an ImageUploader.StorageUrls base with the sender
 * picture or the pid and "?alt=media". Only islike, lsize and the transient isAD have setters. The
 * public transient translated and translated_text hold a translation on the client side, and Java
 * serialization does not carry them.
 */
package com.dalnolin.postcard._main.note.model;

import app.network.ImageUploader;

import java.io.Serializable;

public class TalkNote implements Serializable {

    private static final long serialVersionUID = -3700112678112140771L;
    private String _id;
    private String pid;
    private String text;
    private String adate;

    private String tag_id;
    private String tag_nick;

    private String from_country;
    private String from_nick;
    private String from_pic;
    private int from_gender;
    private boolean from_has_vid;

    private int status;

    private boolean my;
    private int lsize;
    private boolean islike;
    private boolean admin;
    /**
     * Transient, so a deserialized copy always reads false until setAD is called.
     */
    private transient boolean isAD;

    private String cid;


    public String getFromPicURI() {
        return ImageUploader.StorageUrls.FS_PROFILE + from_pic + "?alt=media";
    }

    public String getPIDURI() {
        // Keyed by pid through getPid() under the FS_TALK base rather than by _id. A null pid
        // appears in the URL as the text "null".
        return ImageUploader.StorageUrls.FS_TALK + getPid() + "?alt=media";
    }

    public String getPid() {
        return pid;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public int getLsize() {
        return lsize;
    }

    public String get_id() {
        return _id;
    }

    public boolean isMy() {
        return my;
    }



    /**
     * Callers set these fields directly. After deserialization translated is false and
     * translated_text is null.
     */
    public transient boolean  translated;
    public transient String  translated_text;


    public String getTag_nick() {
        return tag_nick;
    }

    public String getTag_id() {
        return tag_id;
    }


    public String getAdate() {
        return adate;
    }

    public String getCid() {
        return cid;
    }

    public String getFrom_country() {
        return from_country;
    }

    public String getFrom_nick() {
        return from_nick;
    }

    public String getFrom_pic() {
        return from_pic;
    }

    public int getFrom_gender() {
        return from_gender;
    }



    public boolean isFrom_has_vid() {
        return from_has_vid;
    }

    public boolean isIslike() {
        return islike;
    }

    public void setIslike(boolean islike) {
        this.islike = islike;
    }

    public boolean isAD() {
        return isAD;
    }

    public void setAD(boolean AD) {
        isAD = AD;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setLsize(int lsize) {
        this.lsize = lsize;
    }
}
