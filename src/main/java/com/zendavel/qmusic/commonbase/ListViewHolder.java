/*
 * Holds the view references and per-row state for one list row, so an adapter can look them up
 * once and reuse them when the row is recycled; it has no logic, and every field is public.
 */
package com.zendavel.qmusic.commonbase;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListViewHolder {
	public TextView mItemText;
	public TextView mItemDuration;
	public TextView mItemTitle;
	public TextView mItemSize;
	public ImageView mItemImage;
	public ImageView mListImage;
	public ImageView mCurrentPlaying;
	public View mbuttonDelete;
	public View mbuttonCopy;
	public View mbuttonEmail;
	public String mPath;

	public RelativeLayout listViewItemLayout;
	public LinearLayout buttonLayout;
	public int position;

	public LinearLayout linearLayoutMainInfo;
	public LinearLayout linearLayoutSlaveInfo;

	public CheckBox cBox;
	public View playIconView;
	public boolean mIsSelected;
}
