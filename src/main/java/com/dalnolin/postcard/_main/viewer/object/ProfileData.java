/*
 * Holds one user profile as plain values and lists. Only f_ages has a setter and no constructor
 * assigns anything, so a fresh instance has false booleans, zero ints and null strings and lists
 * until outside code fills the fields. Implementing Serializable lets the object pass through Java
 * serialization. Two helpers turn the stored pic and cover names into full image URLs under
 * ImageUploader's storage prefixes.
 */
package com.dalnolin.postcard._main.viewer.object;

import app.network.ImageUploader;

import java.io.Serializable;
import java.util.List;

public class ProfileData implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after field changes; changing it makes
     * older serialized data fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1712377225866808432L;

    private String _id;
    private boolean ghost;
    private String nick;
    private String pic;
    private String cover;
    private int hat;
    private String city;
    private int gender;
    private int age;
    private String lang;
    private String country;
    private boolean receive;
    private boolean my;
    private int s_new;
    private int s_reply;
    private int s_bird;
    private int feed_count;
    private int stamp_count;
    private int likes;
    private int status;
    private boolean like_me;
    private boolean like_you;
    private boolean stamp_me;
    private boolean stamp_you;
    private boolean prev_me;
    private boolean prev_you;
    private String tz;
    private int inter;
    private String vid;

    private int from_gender;
    private int from_age;
    private String from_lang;
    private String from_country;

    /**
     * The list getters below return these references themselves, so changes a caller makes to a
     * returned list change this object.
     */
    private List<Integer> kws;
    private List<Integer> my_kws;
    private List<Integer> f_ages;
    private List<Integer> f_genders;
    private List<String> f_langs;
    private List<String> f_countrys;

    public ProfileData() {}

    public int getAge() {
        return age;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCover() {
        return cover;
    }

    public List<Integer> getF_ages() {
        return f_ages;
    }

    public List<String> getF_countrys() {
        return f_countrys;
    }

    public List<Integer> getF_genders() {
        return f_genders;
    }

    public List<String> getF_langs() {
        return f_langs;
    }

    public int getFeed_count() {
        return feed_count;
    }

    public int getFrom_age() {
        return from_age;
    }

    public String getFrom_country() {
        return from_country;
    }

    public int getFrom_gender() {
        return from_gender;
    }

    public String getFrom_lang() {
        return from_lang;
    }

    public int getGender() {
        return gender;
    }

    public int getHat() {
        return hat;
    }

    public int getInter() {
        return inter;
    }

    public List<Integer> getKws() {
        return kws;
    }

    public String getLang() {
        return lang;
    }

    public int getLikes() {
        return likes;
    }

    public List<Integer> getMy_kws() {
        return my_kws;
    }

    public String getNick() {
        return nick;
    }

    public String getPic() {
        return pic;
    }

    /**
     * Builds prefix + cover + "?alt=media"; for example, cover "a1.jpg" gives FS_PROFILE_COVER
     * followed by "a1.jpg?alt=media". The name is inserted as is, and a null cover becomes the
     * text "null" in the URL.
     */
    public String getProfileCoverImageUri() {
        return ImageUploader.StorageUrls.FS_PROFILE_COVER + cover + "?alt=media";
    }

    /**
     * Same pattern with the FS_PROFILE prefix and pic, so a null pic gives a URL ending in
     * "null?alt=media".
     */
    public String getProfileImageUri() {
        return ImageUploader.StorageUrls.FS_PROFILE + pic + "?alt=media";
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

    public int getStamp_count() {
        return stamp_count;
    }

    public int getStatus() {
        return status;
    }

    public String getTz() {
        return tz;
    }

    public String getVid() {
        return vid;
    }

    public String get_id() {
        return _id;
    }

    public boolean isGhost() {
        return ghost;
    }

    public boolean isLike_me() {
        return like_me;
    }

    public boolean isLike_you() {
        return like_you;
    }

    public boolean isMy() {
        return my;
    }

    public boolean isPrev_me() {
        return prev_me;
    }

    public boolean isPrev_you() {
        return prev_you;
    }

    public boolean isReceive() {
        return receive;
    }

    public boolean isStamp_me() {
        return stamp_me;
    }

    public boolean isStamp_you() {
        return stamp_you;
    }

    /**
     * Stores the given list reference as is, so later changes to the caller's list show through
     * getF_ages.
     */
    public void setF_ages(List<Integer> f_ages) {
        this.f_ages = f_ages;
    }
}
