/*
 * Holds one user's profile as private fields that are exposed only through getters, with no
 * setters in this class. The fields are read-only from outside except the keyword list. One
 * derived getter combines the stored picture name with a storage base URL.
 */
package com.dalnolin.postcard._main.interest.model;

import app.network.ImageUploader;

import java.io.Serializable;
import java.util.List;

public class UserProfile implements Serializable
{
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1031304563217923085L;

    private String _id;
    private String vid;
    private String nick;		//닉네임
    private int age;			//나이
    private int gender;		//성별
    private String city;		//거주 도시
    private String country;		//거주 나라
    private int inter;
    private String lang;		//언어
    private String pic;		    //프로필
    private int status;			//상태
    private String tz;				//시간대
    private List<Integer> kws;


    public int getAge() {
        return age;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public int getGender() {
        return gender;
    }

    public int getInter() {
        return inter;
    }

    /**
     * Returns the field's own list reference, so changes made through it change this profile.
     */
    public List<Integer> getKws() {
        return kws;
    }

    public String getLang() {
        return lang;
    }

    public String getNick() {
        return nick;
    }

    public String getPic() {
        return pic;
    }

    /**
     * Joins ImageUploader.StorageUrls.FS_PROFILE, pic and "?alt=media" with string concatenation.
     * If pic is null, the literal text "null" ends up in the URI.
     */
    public String getProfileImageUri() {
        return ImageUploader.StorageUrls.FS_PROFILE + pic + "?alt=media";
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

    public String get_id()
    {
        return _id;
    }
}
