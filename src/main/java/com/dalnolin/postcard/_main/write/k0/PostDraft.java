/*
 * Serializable holder for a post being written: a recipient, text, picture, language, several
 * integer settings and an id, each with a plain getter and setter. Nothing is validated or derived
 * here. Whatever a caller sets is exactly what a later get, or a serialized copy, returns.
 */
package com.dalnolin.postcard._main.write.k0;

import java.io.Serializable;

public class PostDraft implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored or passed drafts readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -2868901740755044616L;

	/**
	 * Unset fields keep Java defaults, so a fresh draft reads as null strings, 0 ints and false
	 * booleans until the setters run.
	 */
	private String to;
	private int type;
	private boolean special;
	private String lang;
	private int skin;
	private int res;
	private int global;
	private int gender;
	private int age;
	private int inter;
	private String pic;
	private String text;
	private boolean img;
	private String cache;
	private int tcount;
	/**
	 * _id is declared here on its own, because this class does not extend VoteBase.
	 */
	private String _id;

	public int getAge() {
		return age;
	}

	public String getCache() {
		return cache;
	}

	public int getGender() {
		return gender;
	}

	public int getGlobal() {
		return global;
	}

	public int getInter() {
		return inter;
	}

	public String getLang() {
		return lang;
	}

	public String getPic() {
		return pic;
	}

	public int getRes() {
		return res;
	}

	public int getSkin() {
		return skin;
	}

	public int getTcount() {
		return tcount;
	}

	public String getText() {
		return text;
	}

	public String getTo() {
		return to;
	}

	public int getType() {
		return type;
	}

	public String get_id() {
		return _id;
	}

	public boolean isImg() {
		return img;
	}

	public boolean isSpecial() {
		return special;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setCache(String cache) {
		this.cache = cache;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setGlobal(int global) {
		this.global = global;
	}

	public void setImg(boolean img) {
		this.img = img;
	}

	public void setInter(int inter) {
		this.inter = inter;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setRes(int res) {
		this.res = res;
	}

	public void setSkin(int skin) {
		this.skin = skin;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}

	public void setTcount(int tcount) {
		this.tcount = tcount;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void set_id(String _id) {
		this._id = _id;
	}
}
