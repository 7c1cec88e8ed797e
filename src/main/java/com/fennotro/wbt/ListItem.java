/*
 * Holds the data for one list row on top of AelvListItem: a main text, a BPM text, a drawable id
 * and an initial height, each read and written through plain accessors.
 */
package com.fennotro.wbt;

import com.leocardz.aelv.AelvListItem;

public class ListItem extends AelvListItem {

	private String text;
	private int initialHeight;
	private String textBPM;
	private int drawable;

	/**
	 * Only the two texts are set here; initialHeight and drawable stay 0 until their setters are
	 * called.
	 */
	public ListItem(String text,String textBPM) {
		this.text = text;
		this.textBPM = textBPM;

	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getInitialHeight() {
		return initialHeight;
	}

	public void setInitialHeight(int initialHeight) {
		this.initialHeight = initialHeight;
	}
	public String getTextBPM() {
		return textBPM;
	}
	public void setTextBPM(String textBPM){
		this.textBPM = textBPM;
	}

	/**
	 * @return the drawable
	 */
	public int getDrawable() {
		return drawable;
	}

	/**
	 * @param drawable the drawable to set
	 */
	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}

}
