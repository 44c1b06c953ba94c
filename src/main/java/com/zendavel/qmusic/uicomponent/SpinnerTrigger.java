/*
 * Extends Spinner so that every setSelection first clears AdapterView's private record of the last
 * selected position. Because of this, choosing the already-selected position still reports a
 * selection change.
 */
package com.zendavel.qmusic.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Spinner;

import java.lang.reflect.Field;

public class SpinnerTrigger extends Spinner {

	public SpinnerTrigger(Context context) {
        super(context);
    }

	public SpinnerTrigger(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	public SpinnerTrigger(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public void setSelection(int position, boolean animate) {
		ignoreOldSelectionByReflection();
		super.setSelection(position, animate);
	}

	// Resets AdapterView's remembered selection so that reselecting the same item fires the listener again
	private void ignoreOldSelectionByReflection() {
		try {
			// Three superclass steps lead from this class through Spinner and AbsSpinner to
			// AdapterView, which declares the field. The value -1 is AdapterView's invalid
			// position, so any new selection counts as a change.
			Field field = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mOldSelectedPosition");
			field.setAccessible(true);
			field.setInt(this, -1);
		} catch (Exception e) {
			Log.d("Exception Private", "ex", e);
		}
	}

	@Override
	public void setSelection(int position) {
		ignoreOldSelectionByReflection();
		// Focus is requested for the currently selected child before the selection moves.
		requestChildFocus(getSelectedView(), null);
		super.setSelection(position);
	}
}
