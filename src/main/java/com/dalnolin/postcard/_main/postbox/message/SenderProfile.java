/*
 * Holds a sender's id, country, nick, picture name, gender and reply flag as Serializable data
 * exposed only through getters.
 */
package com.dalnolin.postcard._main.postbox.message;

import app.network.ImageUploader;

import java.io.Serializable;

public class SenderProfile implements Serializable
{
	private static final long serialVersionUID = -4859307548825981820L;
	private String cid, country, nick, pic;
	private int gender;
	private boolean reply;
	
	public String getCid()
	{
		return cid;
	}
	
	public String getCountry()
	{
		return country;
	}
	
	/**
	 * Puts pic between the FS_PROFILE prefix and the alt=media query; a null pic becomes the text
	 * null.
	 */
	public String getFromPicURI()
	{
		return ImageUploader.StorageUrls.FS_PROFILE + pic + "?alt=media";
	}
	
	public int getGender()
	{
		return gender;
	}
	
	public String getNick()
	{
		return nick;
	}
	
	public String getPic()
	{
		return pic;
	}
	
	public boolean isReply()
	{
		return reply;
	}

}
