/*
 * Two sides, each with the integer id it stands for, plus a lookup from id that never returns
 * null.
 */
package com.mirelio.ratiolayout.model.enums;

/**
 * The side of a RatioRelativeLayout taken from the parent; the other side follows the ratio.
 * The ids are the values of the fixed_attribute attr (width = 0, height = 1).
 */
public enum FixedAttribute {
	WIDTH(0),
	HEIGHT(1);

	private final int id;

	FixedAttribute(int id) {
		this.id = id;
	}

	/**
	 * An unknown id gives WIDTH, the layout's default.
	 */
	public static FixedAttribute fromId(int id) {
		// Linear scan over the two constants; an id matching neither falls through to WIDTH.
		for (FixedAttribute f : values()) {
			if (f.id == id) {
				return f;
			}
		}
		return WIDTH;
	}
}
