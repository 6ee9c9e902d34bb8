/*
 * Serializable base that holds a type code and a string id, which VoteDetail and VoteSummary
 * inherit along with their accessors.
 */
package com.dalnolin.postcard._main.vote.j;

import java.io.Serializable;

public class VoteBase implements Serializable {
	private static final long serialVersionUID = 2655032905964707913L;

	private int type;
	private String _id;

	public int getType() {
		return type;
	}

	public String get_id() {
		return _id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void set_id(String _id) {
		this._id = _id;
	}
}
