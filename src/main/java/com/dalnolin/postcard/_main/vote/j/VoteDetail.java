/*
 * Carries the full data of one vote as fields that are read through getters exactly as they were
 * loaded. It also has a set of transient translation fields that callers fill in after
 * translating. Only the translation fields and the inherited type and id have setters. Unlike
 * VoteSummary, ex here is a list of strings, with a separate list of integer counts. getFromPicURI
 * builds the author's picture address from the shared storage prefix.
 */
package com.dalnolin.postcard._main.vote.j;

import app.network.ImageUploader;

import java.util.List;

public class VoteDetail extends VoteBase {
	private String cid;
   	private String user_nick;
	private int user_gender;
	private String user_country;
	private String user_pic;
	private String title;
	private String text;
	private List<String> ex;
	private List<Integer> ex_count;
	private int status;
	private String adate;
	private boolean admin;
	private boolean my;
	private boolean joined;
	private int joined_sel;
	private int jsize;
	private int progress;

	/**
	 * Marked transient, so Java serialization skips them: a deserialized copy comes back with null
	 * text and lists and translated false, and has to be translated again.
	 */
	private transient String translated_title;
	private transient List<String> translated_ex;
	private transient String translated_text;
	private transient boolean translated;

	public String getAdate() {
		return adate;
	}

	public String getCid() {
		return cid;
	}

	public List<String> getEx() {
		return ex;
	}

	public List<Integer> getEx_count() {
		return ex_count;
	}

	/**
	 * Built by plain concatenation without escaping, so a user_pic of abc.jpg yields the
	 * FS_PROFILE prefix followed by abc.jpg?alt=media.
	 */
	public String getFromPicURI() {
		return ImageUploader.StorageUrls.FS_PROFILE + user_pic + "?alt=media";
	}

	public int getJoined_sel() {
		return joined_sel;
	}

	public int getJsize() {
		return jsize;
	}
	public int getProgress() {
		return progress;
	}

	public int getStatus() {
		return status;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public List<String> getTranslated_ex() {
		return translated_ex;
	}

	public String getTranslated_text() {
		return translated_text;
	}

	public String getTranslated_title() {
		return translated_title;
	}

	public String getUser_country() {
		return user_country;
	}
	public int getUser_gender() {
		return user_gender;
	}

	public String getUser_nick() {
		return user_nick;
	}

	public String getUser_pic() {
		return user_pic;
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean isJoined() {
		return joined;
	}

	public boolean isMy() {
		return my;
	}

	public boolean isTranslated() {
		return translated;
	}

	public void setTranslated(boolean translated) {
		this.translated = translated;
	}
	public void setTranslated_ex(List<String> translated_ex) {
		this.translated_ex = translated_ex;
	}
	public void setTranslated_text(String translated_text) {
		this.translated_text = translated_text;
	}
	public void setTranslated_title(String translated_title) {
		this.translated_title = translated_title;
	}
}
