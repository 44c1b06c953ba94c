/*
 * Base RecyclerView adapter backed by a Cursor. Subclasses assign mCursor and bind rows through
 * the cursor overload. The final position-based bind moves the cursor to the row first.
 */
package com.zendavel.qmusic.downloadfoldermanager.search;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected Cursor mCursor;

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public int getItemCount() {
        if (mCursor != null) {
            return mCursor.getCount();
        }
        return 0;
    }

    /**
     * Returns the shared cursor itself, moved to pos when it is open; a null or closed cursor is
     * returned unmoved.
     */
    public Cursor getItem(int pos) {
        if (null != mCursor && !mCursor.isClosed()) {
            mCursor.moveToPosition(pos);
        }
        return mCursor;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, getItem(position));
    }
}
