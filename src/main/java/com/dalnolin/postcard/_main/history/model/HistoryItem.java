/*
 * Serializable record of one history entry; its fields are read-only except rank, and
 * getFromPicURI builds a full image URL instead of returning the stored picture name.
 */
package com.dalnolin.postcard._main.history.model;

import app.network.ImageUploader;

import java.io.Serializable;

public class HistoryItem implements Serializable {
	/**
	 * Kept fixed so previously serialized instances stay compatible with this class.
	 */
	private static final long serialVersionUID = 4486358756831244815L;
	private int age;
	private String cid;
	private String country;
	private int gender;
	private boolean has_vid;
	private String lang;
	private String nick;
	private String pic;
	private int rank;
	private int size;

	public int getAge() {
		return age;
	}

	public String getCid() {
		return cid;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * For pic "a.jpg" this yields FS_PROFILE + "a.jpg?alt=media"; a null pic becomes the text
	 * "null" in the URL.
	 */
	public String getFromPicURI() {
		return ImageUploader.StorageUrls.FS_PROFILE + pic + "?alt=media";
	}

	public int getGender() {
		return gender;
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

	public int getRank() {
		return rank;
	}

	public int getSize() {
		return size;
	}

	public boolean isHas_vid() {
		return has_vid;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
