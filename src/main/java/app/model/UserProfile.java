/*
 * Serializable record of a user's account, device and profile values. Most fields have a plain
 * getter and setter, but debug can only be set and revision has neither in this class.
 */
package app.model;

import java.io.Serializable;

public class UserProfile implements Serializable {

    /**
     * A fixed serialVersionUID lets instances written by one build be read by another while the
     * fields stay compatible. Changing it makes existing serialized data fail to load.
     */
    private static final long serialVersionUID = 6624374404151345332L;
    private String uid;
    private int ver_code;
    private String token;
    private String country;
    private String lang;
    private String sid;
    private String device;
    private String nick;
    private String pic; // 프로필 이미지
    private int age; // 사용자 나이
    private String city;
    private int gender;
    private String debug;
    private String timezone;
    private String did;
    private String os;
    private String pw;
    private int inter;
    /**
     * New instances start at 1. Java deserialization does not run this initializer, so a stream
     * without this field leaves it at 0.
     */
    private int revision = 1;
    private int store;

    public int getAge() {
        return age;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getDevice() {
        return device;
    }

    public String getDid() { return did; }

    public int getGender() {
        return gender;
    }

    public int getInter() { return inter; }

    public String getLang() {
        return lang;
    }

    public String getNick() {
        return nick;
    }

    public String getOs() {
        return os;
    }

    public String getPic() {
        return pic;
    }

    public String getPw() {
        return pw;
    }

    public String getSid() {
        return sid;
    }

    public int getStore() { return store; }

    public String getTimezone() {
        return timezone;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public int getVer_code() {
        return ver_code;
    }


    /**
     * Setters store values exactly as given, with no range or null checks. For example, a negative
     * age is kept as is.
     */
    public void setAge(int age) {
        this.age = age;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setInter(int inter) { this.inter = inter; }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }

    public void setSid(String sid) { this.sid = sid; }

    public void setStore(int store) { this.store = store; }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) { this.uid = uid; }

    public void setVer_code(int ver_code) {
        this.ver_code = ver_code;
    }

}
