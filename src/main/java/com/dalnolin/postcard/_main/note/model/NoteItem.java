/*
 * A serializable record of one note entry: ids, date, sender details (country, nick, picture,
 * gender, video flag), status, like and reply counts, and ownership, join and liked flags. Most
 * fields can only be read through getters, while like, islike and the transient isAD can also be
 * set. getFromPicURI and getPicURI build storage URLs by joining an ImageUploader.StorageUrls
 * base, an id and "?alt=media".
 */
package com.dalnolin.postcard._main.note.model;

import app.network.ImageUploader;

import java.io.Serializable;

public class NoteItem implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization matching across edits; changing it makes
     * earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 8211056099972629212L;

    private String cid;
    private String _id;

    private String adate;
    private String from_country;
    private String from_nick;
    private String from_pic;
    private int from_gender;
    private boolean from_has_vid;

    private int status;

    private boolean my;
    private boolean join;

    private int like;
    private int reply;
    private boolean islike;

    /**
     * Transient, so Java serialization does not write it, and a deserialized copy always reads
     * false.
     */
    private transient boolean isAD;


    public String getFromPicURI() {
        // A null from_pic is joined by string concatenation as the text "null" inside the URL.
        return ImageUploader.StorageUrls.FS_PROFILE + from_pic + "?alt=media";
    }


    public String getPicURI() {
        // Keyed by the item's own _id under the FS_FEED base, not by a picture field.
        return ImageUploader.StorageUrls.FS_FEED + _id + "?alt=media";
    }


    public int getReply() {
        return reply;
    }



    public String get_id() {
        return _id;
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

    public int getStatus() {
        return status;
    }

    public boolean isMy() {
        return my;
    }




    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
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

    public boolean isJoin() {
        return join;
    }
}
