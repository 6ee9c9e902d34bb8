/*
 * Serializable holder for one feed reply: display fields with getters, storage URLs derived from
 * the picture and id, and two transient fields the reply adapter uses to cache a translation.
 */
package com.dalnolin.postcard._main.feed.model;

import app.network.ImageUploader.StorageUrls;

import java.io.Serializable;

public class FeedItem implements Serializable {
	
	private static final long serialVersionUID = -1160072761109697086L;
	private boolean my;
	private String _id, cid;
	private String adate;
	private String text, user_nick, user_country, user_pic;
	private int user_gender, status;
	/**
	 * Being transient, translated resets to false and translated_text to null after
	 * deserialization; both are client-side state only.
	 */
	private transient boolean translated;
	private transient String translated_text;
	
	public String getAdate() {
		return adate;
	}

	public String getCid() {		
		return cid;
	}
	
	public String getFromPicURI() {
		// Concatenates the profile storage prefix, user_pic and "?alt=media"; for example,
		// user_pic "abc" gives FS_PROFILE + "abc?alt=media".
		return StorageUrls.FS_PROFILE+user_pic+"?alt=media";
	}
	
	public String getPicURI() {
		// Built the same way from the feed storage prefix and this item's _id.
		return StorageUrls.FS_FEED+_id+"?alt=media";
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
	
	public String get_id() {
		return _id;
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

	public void set_id(String _id) {
		this._id = _id;
	}	
}
