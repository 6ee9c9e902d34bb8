/*
 * Holds one postbox message as public fields that are read and written directly, with nested enums
 * for message type, gender filter and status. The fixed serialVersionUID keeps serialized forms
 * readable across compatible changes.
 */
package com.dalnolin.postcard._main.postbox.message;

import app.network.ImageUploader;

import java.io.Serializable;

public class PostboxMessage implements Serializable
{
	private static final long serialVersionUID = -4623039929893984096L;
	public enum MessageType
	{
		NEW, REPLY,INQUIRY,NOTICE, AD, ADMIN
	}
	public enum GenderFilter
	{
		ALL, MALE, FEMALE, NON_BINARY
	}

	public enum MessageStatus
	{
		ACTIVE, DELETE,REPORTED
	}

	public String _id, from_nick, from_country, from_lang, from_pic, from_tz, from, to, index="", adate, pic, text, translated_text;
	public int from_age, res, type, from_gender, from_inter, size, skin, maxline = 4;
	public MessageStatus status;
	public boolean read, sb, flip, from_has_vid, reply,isMy,translated;
	
	public String get_id()
	{
		return _id;
	}	
	
	/**
	 * Builds the sender's picture link by putting from_pic between the FS_PROFILE prefix and the
	 * alt=media query; if from_pic is null, the link contains the text null.
	 */
	public String getFromPicURI()
	{
		return ImageUploader.StorageUrls.FS_PROFILE + from_pic + "?alt=media";
	}
}
