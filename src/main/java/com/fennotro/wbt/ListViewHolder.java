/*
 * Holds references to the widgets of one list row, so callers reach them through getters instead
 * of looking each one up again. The constructor takes every widget at once, and a few setters
 * later swap single references. It extends AelvListViewHolder, so an instance can be used wherever
 * that library type is expected.
 */
package com.fennotro.wbt;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leocardz.aelv.AelvListViewHolder;

/**
 * The class only stores and returns these references and adds no behaviour of its own.
 */
public class ListViewHolder extends AelvListViewHolder {
	
	private TextView textViewOriginal;
	private TextView textViewPrev;
	private TextView textDownloading;
	
	private TextView textView;
	private TextView textViewTS;
	private TextView textViewNotes;
	private TextView textViewTempo;
	private TextView textViewKey;
	private Button btnPrev;
	private Button btnUpdate;
	private Button btnDel;
	private ImageView videoImage;
	private ImageView videoBlurImage;
	private ImageView previewImage;
	private ImageView previewBlurImage;
	private ProgressBar progressBar;

	/**
	 * Arguments are matched by position, and this order differs from the field order. The
	 * fourteenth argument, textViewDown, goes to textDownloading, and the last two fill
	 * textViewPrev and textViewOriginal, so changing a parameter means checking every call site.
	 */
	public ListViewHolder(TextView textView, TextView textViewTempo, TextView textViewKey, TextView textViewTS, TextView textViewNotes, Button btnUpdate, Button btnDel, Button btnPrev,       
			ImageView videoImage, ImageView videoBlurImage,ImageView previewImage, 
			ImageView previewBlurImage, ProgressBar progressBar,TextView textViewDown, TextView textViewPrev, TextView textViewOriginal) {
		this.textViewPrev = textViewPrev;
		this.textViewOriginal = textViewOriginal;
		this.textView = textView;
		this.textViewTempo = textViewTempo;
		this.textViewKey = textViewKey;
		this.textViewTS = textViewTS;
		this.textViewNotes = textViewNotes;
		this.btnPrev = btnPrev;
		this.btnUpdate = btnUpdate;
		this.btnDel = btnDel;
		this.videoImage = videoImage;
		this.videoBlurImage = videoBlurImage;
		this.previewImage = previewImage;
		this.previewBlurImage = previewBlurImage;
		this.progressBar = progressBar;
		this.textDownloading = textViewDown;
	}
	
	public TextView getTextView() {
		return this.textView;
	}

	/**
	 * Replaces only the held reference; no widget is attached to or removed from a layout.
	 */
	public void setTextView(TextView textView) {
		this.textView = textView;
	}
	
	/**
	 * Returns the widget passed as textViewDown, or whatever setTextViewDownload stored last.
	 */
	public TextView getTextViewDownload() {
		return this.textDownloading;
	}

	public void setTextViewDownload(TextView textView) {
		this.textDownloading = textView;
	}
	
	public TextView getTextViewTempo() {
		return this.textViewTempo;
	}
		
	public TextView getTextViewOriginal() {
		return this.textViewOriginal;
	}

	public TextView getTextViewPreview() {
		return this.textViewPrev;
	}
	
	public TextView getTextViewTS() {
		return this.textViewTS;
	}
	
	public TextView getTextViewNotes() {
		return this.textViewNotes;
	}

	public void setTextViewTempo(TextView textViewTempo) {
		this.textViewTempo = textViewTempo;
	}
	
	public TextView getTextViewKey() {
		return this.textViewKey;
	}

	public void setTextViewKey(TextView textViewKey) {
		this.textViewKey = textViewKey;
	}
	

	public void setBtnUpdate(Button btnUpdate) {
		this.btnUpdate = btnUpdate;
	}

	public Button getBtnUpdate() {
		return this.btnUpdate;
	}
	
	/**
	 * btnDel, like textViewTS, textViewNotes, textViewOriginal, textViewPrev and progressBar, has
	 * no setter, so only the constructor decides it.
	 */
	public Button getBtnDel() {
		return this.btnDel;
	}

	public void setBtnPrev(Button btnPrev) {
		this.btnPrev = btnPrev;
	}
	
	public Button getBtnPrev() {
		return this.btnPrev;
	}

	public void setVideoImage(ImageView videoImage) {
		this.videoImage = videoImage;
	}

	public ImageView getVideoImage() {
		return this.videoImage;
	}

	public void setVideoBlurImage(ImageView videoBlurImage) {
		this.videoBlurImage = videoBlurImage;
	}

	public ImageView getVideoBlurImage() {
		return this.videoBlurImage;
	}

	public void setPreviewImage(ImageView previewImage) {
		this.previewImage = previewImage;
	}

	public ImageView getPreviewImage() {
		return this.previewImage;
	}

	public void setPreviewBlurImage(ImageView previewBlurImage) {
		this.previewBlurImage = previewBlurImage;
	}

	public ImageView getPreviewBlurImage() {
		return this.previewBlurImage;
	}
	
	/**
	 * Returns exactly what the constructor received, including null if the caller passed null.
	 */
	public ProgressBar getProgressBar() {
		return this.progressBar;
	}

}
