/*
 * Extends the Gallery widget so that scrolling and flinging can be switched off at run time. While
 * the flag is set, both gesture callbacks consume the event without moving the strip.
 */
package com.zendavel.qmusic.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlideGallery extends Gallery {
	private boolean disableScroll = false;

	public SlideGallery(Context context) {
		super(context);
	}

	public SlideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (isInEditMode()) {

		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Returning true reports the fling as handled, so the gallery stays on its current item
		// instead of scrolling to another.
		if(disableScroll){
			return true;
		}else{
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	public void setScrollDisable(boolean disableScroll){
		this.disableScroll = disableScroll;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
		// This uses the same rule as onFling, so a drag is swallowed while disabled and the
		// selection cannot change by touch.
		if(disableScroll){
			return true;
		}else{
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
}
