/*
 * Shorter form of a vote for listings. It has the same author fields as VoteDetail, but only a
 * text and an integer ex, and no title, counts or join state. Translation state lives in two
 * transient fields that callers set.
 */
package com.dalnolin.postcard._main.vote.j;

import app.network.ImageUploader;

public class VoteSummary extends VoteBase {
	private String cid;
	private String user_nick;
	private int user_gender;
	private String user_country;
	private String user_pic;
	private String text;
	private int ex;
	private int status;
	private String adate;
	private boolean admin;
	private boolean my;

	/**
	 * Transient, so Java serialization drops these and they come back as null and false.
	 */
	private transient String translated_text;
	private transient boolean translated;

	public String getAdate() {
		return adate;
	}

	public String getCid() {
		return cid;
	}

	public int getEx() {
		return ex;
	}

	/**
	 * Same concatenation as in VoteDetail: storage prefix, then user_pic, then ?alt=media.
	 */
	public String getFromPicURI() {
		return ImageUploader.StorageUrls.FS_PROFILE + user_pic + "?alt=media";
	}

	public int getStatus() {
		return status;
	}

	public String getText() {
		return text;
	}

	public String getTranslated_text() {
		return translated_text;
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

	public boolean isMy() {
		return my;
	}

	public boolean isTranslated() {
		return translated;
	}

	public void setTranslated(boolean translated) {
		this.translated = translated;
	}
	public void setTranslated_text(String translated_text) {
		this.translated_text = translated_text;
	}
}
