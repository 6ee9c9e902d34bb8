/*
 * A serializable record of public fields (strings, ints, booleans and one long) with no methods of
 * its own, so callers read and write the fields directly.
 */
package com.dalnolin.postcard._main.stage.model;

import java.io.Serializable;

public class UserInfo implements Serializable {
	/**
	 * Java serialization checks this value on read, so changing it makes instances serialized with
	 * the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -5583815875943809608L;

	public String lang;
	public String nick;
	public String country;
	public String pic;
	public int age;
	public int s_bird;
	public int p_sbird;
	public int vip;
	public int inter;
	public int p_stamp;
	public int bg;
	public int status;
	public int hat;
	public int coconut;
	public boolean notice;
	public boolean log_notice;
	public long new_post;
	public boolean ad_off;
	public boolean ad_full;
	public boolean bird;
	public boolean changed;
	public boolean dc_visible;
	public boolean event_star;
	public int br_remain;
	public boolean cboost_visible;
}
