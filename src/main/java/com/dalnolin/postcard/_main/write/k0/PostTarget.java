/*
 * Serializable set of targeting choices for a post: integer levels and indexes, a cache id, a
 * target code and a language. They are exposed through plain getters and setters with no range
 * checks.
 */
package com.dalnolin.postcard._main.write.k0;

import java.io.Serializable;

public class PostTarget implements Serializable {
	/**
	 * A fixed id keeps serialized targets readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 6330116977874719970L;

	/**
	 * Fields are package-private, so other classes in this package can read or change them
	 * directly, without the setters; all of them start at 0 or null.
	 */
	int hat_level;
	int gender;
	int age;
	int interest;
	int country;
	int vip;
	int skin_index;
	int photo_index;
	String cache_id;
	int target;
	String lang;

	public int getAge() {
		return age;
	}

	public String getCache_id() {
		return cache_id;
	}

	public int getCountry() {
		return country;
	}

	public int getGender() {
		return gender;
	}

	public int getHat_level() {
		return hat_level;
	}

	public int getInterest() {
		return interest;
	}

	public String getLang() {
		return lang;
	}

	public int getPhoto_index() {
		return photo_index;
	}

	public int getSkin_index() {
		return skin_index;
	}

	public int getTarget() {
		return target;
	}

	public int getVip() {
		return vip;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setCache_id(String cache_id) {
		this.cache_id = cache_id;
	}

	public void setCountry(int country) {
		this.country = country;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setHat_level(int hat_level) {
		this.hat_level = hat_level;
	}

	public void setInterest(int interest) {
		this.interest = interest;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setPhoto_index(int photo_index) {
		this.photo_index = photo_index;
	}

	public void setSkin_index(int skin_index) {
		this.skin_index = skin_index;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}
}
