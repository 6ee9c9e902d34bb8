/*
 * Serializable bag of per-user values: four strings, seven ints and eight booleans, all public and
 * mutable, with no logic or validation.
 */
package com.dalnolin.postcard._main.login.l;

import java.io.Serializable;

public class UserSettings implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes; changing it makes
     * previously serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 7276167458327690941L;

    public String akey;
    public String uid;
    public String pw;
    public String ptpw;
    public int bg;
    public int f_gender;
    public boolean rv_visible;
    public int s_bird;
    public int p_sbird;
    public int stamp_max;
    public int p_stamp;
    public boolean new_post;
    public boolean open_post;
    public boolean has_kws;
    public boolean popular_hide;
    public boolean ad_r;
    public boolean translate_v2;
    public boolean translate_v2_retry;
    public int day_cycle;
}
