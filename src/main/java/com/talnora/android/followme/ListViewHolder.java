package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a generic_list_row, kept in the row's tag.
 */
public class ListViewHolder {
	public TextView listTitle;
	public TextView listCaption;
	public ImageView listImage;
	public ImageView adornmentPdf;
	public ImageView adornmentVideo;
	public ImageView adornmentNotes;
}
