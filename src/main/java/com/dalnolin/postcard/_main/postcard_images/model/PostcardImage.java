/*
 * Serializable record for one postcard image from the server, holding an id, a cid and a pic path
 * that getFromPicURI joins onto the storage base URL.
 */
package com.dalnolin.postcard._main.postcard_images.model;

import app.network.ImageUploader;

import java.io.Serializable;

public class PostcardImage implements Serializable {

	private static final long serialVersionUID = 4486358756831244815L;

	private String _id;
	private String cid;
	private String pic;

	public String getCid() {
		return cid;
	}

	public String getFromPicURI() {
		return ImageUploader.StorageUrls.FS_IMG + pic + "?alt=media";
	}

	public String getPic() {
		return pic;
	}

	public String get_id() {
		return _id;
	}
}
