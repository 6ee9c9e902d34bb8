/*
 * Serializable holder for a user's profile values: identity, appearance choices such as
 * backgrounds and hats, VIP data, stamp counters and status fields. The class assigns none of its
 * fields itself, so they are filled from outside and only read back through getters. Two methods
 * build storage URLs for the profile picture and the cover image from the stored ids.
 */
package com.dalnolin.postcard._main.profile.model;

import app.network.ImageUploader;

import java.io.Serializable;
import java.util.ArrayList;

public class UserProfile implements Serializable {

    /**
     * Fixed value, so serialized profiles stay readable across builds while the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 7219796105264751892L;

    private String vid;
    private String nick;
    private String country;
    private int gender;
    private int age;
    private String pic;
    private String cover;
    private int bg;
    private ArrayList<Integer> bgs;
    private ArrayList<Integer> vips;
    private int hat;
    private ArrayList<Integer> hats;
    private String lang;
    private int status;
    private int likes;

    private String cb_date;
    private boolean cboost_has;
    private int stamp_max;
    private int hat_price;
    private int s_new;
    private int s_reply;
    private int s_bird;
    private int kws_count;
    private int vip;
    private boolean changed;
    private String tempkey;

    private int inter;
    private int stamp;

    public int getAge() {
        return age;
    }

    /**
     * Returns the same list reference as getBgs; a caller holding it shares the profile's list and
     * can change it.
     */
    public ArrayList<Integer> getBGs() {
        return bgs;
    }

    public int getBg() {
        return bg;
    }

    public ArrayList<Integer> getBgs() {
        return bgs;
    }

    public String getCb_date() {
        return cb_date;
    }

    public String getCountry() {
        return country;
    }

    public String getCover() {
        return cover;
    }

    public int getGender() {
        return gender;
    }

    public int getHat() {
        return hat;
    }

    public int getHat_price() {
        return hat_price;
    }

    public ArrayList<Integer> getHats() {
        return hats;
    }

    public int getInter() {
        return inter;
    }

    public int getKws_count() {
        return kws_count;
    }

    public String getLang() {
        return lang;
    }

    public int getLikes() {
        return likes;
    }

    public String getNick() {
        return nick;
    }

    public String getPic() {
        return pic;
    }

    /**
     * Built by concatenation: cover prefix, cover id, then "?alt=media"; e.g. cover "c1" gives
     * FS_PROFILE_COVER + "c1?alt=media". A null cover puts the text "null" into the URL.
     */
    public String getProfileCoverImageUri() {
        return ImageUploader.StorageUrls.FS_PROFILE_COVER + this.cover + "?alt=media";
    }

    /**
     * Same pattern with the profile prefix and pic, e.g. pic "p9" gives FS_PROFILE +
     * "p9?alt=media".
     */
    public String getProfileImageUri() {
        return ImageUploader.StorageUrls.FS_PROFILE + this.pic + "?alt=media";
    }

    public int getS_bird() {
        return s_bird;
    }

    public int getS_new() {
        return s_new;
    }

    public int getS_reply() {
        return s_reply;
    }

    public int getStamp() {
        return stamp;
    }

    public int getStamp_max() {
        return stamp_max;
    }

    public int getStatus() {
        return status;
    }

    public String getTempkey() {
        return tempkey;
    }

    /**
     * getVIP returns the single vip value and getVIPs returns the vips list; they read different
     * fields.
     */
    public int getVIP() {
        return vip;
    }

    public ArrayList<Integer> getVIPs() {
        return vips;
    }

    public String getVid() {
        return vid;
    }

    public boolean isCboost_has() {
        return cboost_has;
    }

    public boolean isChanged() {
        return changed;
    }
}
