/*
 * Serializable data holder for a notice. Its id, sequence, date, text and status can only be read,
 * through getters. The translation flag and translated text are transient, so serialization drops
 * them and they must be set again at runtime.
 */
package com.dalnolin.postcard._main.notice.model;

import java.io.Serializable;

public class Notice implements Serializable {
	private static final long serialVersionUID = -624620259101741957L;

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	private String	_id;

	private int	seq;
	private String	adate;
	private String	text;

	private int	status;

  private transient boolean translated;//是否翻译，默认false
  private transient String  translated_text;//翻译后的文本


  public String getAdate() {
		return adate;
	}

	public int getSeq() {
		return seq;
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
