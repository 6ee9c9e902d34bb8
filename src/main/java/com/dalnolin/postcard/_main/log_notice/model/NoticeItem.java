/*
 * Holds one notice entry as a serializable value object: six string fields and an int type,
 * readable only through getters, since the class has no setters or constructor that assigns them.
 */
package com.dalnolin.postcard._main.log_notice.model;

import java.io.Serializable;

public class NoticeItem implements Serializable {
	private static final long serialVersionUID = -5077788107180909899L;
	
	private String _id;

	private String adate;
	private String pic;
	private String tag_id;
	private String tag_nick;
	private String text;
	private int type;
	
	public String get_id() {
		return _id;
	}
	
	public String getAdate() {
		return adate;
	}
	
	public String getPic() {
		return pic;
	}
	
	public String getTag_id() {
		return tag_id;
	}
	
	public String getTag_nick() {
		return tag_nick;
	}
	
	public String getText() {
		return text;
	}
	
	public int getType() {
		return type;
	}
}
