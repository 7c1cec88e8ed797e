package com.fennotro.wbt;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leocardz.aelv.AelvListViewHolder;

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
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	private ProgressBar progessBar;

	public ListViewHolder(TextView textView, TextView textViewTempo, TextView textViewKey, TextView textViewTS, TextView textViewNotes, Button btnUpdate, Button btnDel, Button btnPrev,       
			ImageView img1, ImageView img2,ImageView img3, 
			ImageView img4, ProgressBar progessBar,TextView textViewDown, TextView textViewPrev, TextView textViewOriginal) {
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
		this.img1 = img1;
		this.img2 = img2;
		this.img3 = img3;
		this.img4 = img4;
		this.progessBar = progessBar;
		this.textDownloading = textViewDown;
	}
	
	public TextView getTextView() {
		return this.textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}
	
	public TextView getTextViewDownload() {
		return this.textDownloading;
	}

	public void setTextViewDownload(TextView imageView) {
		this.textDownloading = imageView;
	}
	
	public TextView getTextViewTempo() {
		return this.textViewTempo;
	}
		
	public TextView getTextViewOrigal() {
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
	
	public Button getBtnDel() {
		return this.btnDel;
	}

	public void setBtnPrev(Button btnPrev) {
		this.btnPrev = btnPrev;
	}
	
	public Button getBtnPrev() {
		return this.btnPrev;
	}

	public void setImg1(ImageView img1) {
		this.img1 = img1;
	}

	public ImageView getImg1() {
		return this.img1;
	}

	public void setImg2(ImageView img2) {
		this.img2 = img2;
	}

	public ImageView getImg2() {
		return this.img2;
	}

	public void setImg3(ImageView img3) {
		this.img3 = img3;
	}

	public ImageView getImg3() {
		return this.img3;
	}

	public void setImg4(ImageView img4) {
		this.img4 = img4;
	}

	public ImageView getImg4() {
		return this.img4;
	}
	
	public ProgressBar getProgressBar() {
		return this.progessBar;
	}

}
