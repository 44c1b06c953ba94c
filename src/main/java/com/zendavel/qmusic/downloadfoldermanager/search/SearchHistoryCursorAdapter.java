/*
 * Shows recent search queries from the search history provider in a RecyclerView and lets each row
 * be picked or deleted. updateHistoryCursor queries the provider and swaps the cursor that the
 * base adapter reads, and bindData tags each row and its delete icon with the cursor position. A
 * row click hands the cursor, moved to that row, to the registered listener. A delete-icon click
 * removes the matching history entry, reloads the cursor and notifies the list.
 */
package com.zendavel.qmusic.downloadfoldermanager.search;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmusic.R;
import com.lanmetro.debugtools.DebugLog;

public class SearchHistoryCursorAdapter extends RecyclerViewCursorAdapter<SearchHistoryCursorAdapter.HistoryViewHolder>
        implements View.OnClickListener {

    private final LayoutInflater mLayoutInflater;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private final int MAX_HISTORY_NUM = 5;
    /**
     * This suggestion-query URI is used for reading history rows; HISTORY_URI below is used for
     * deleting them.
     */
    private final Uri QUERY_HISTORY_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(SearchHistoryProvider.AUTHORITY)
            .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY)
            .build();
    private final Uri HISTORY_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(SearchHistoryProvider.AUTHORITY)
            .appendPath("suggestions")
            .build();

    /**
     * One listener is shared by every row's delete icon; the position comes from the tag set in
     * bindData.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if(position != RecyclerView.NO_POSITION){
                removeHistoryItem(position);
            }
        }
    };


    public SearchHistoryCursorAdapter(Context activity){
        this.mContext = activity;
        mLayoutInflater = LayoutInflater.from(activity);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        ImageView deleteIV;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            textViewName = itemView.findViewById(R.id.tv_suggestion_item_title);
            deleteIV = itemView.findViewById(R.id.iv_delete_suggestion_icon);
            deleteIV.setOnClickListener(mOnClickListener);
        }

        public void bindData(Cursor cursor) {
            textViewName.setText(getSuggestFromCursor(cursor));
            // Both tags hold the cursor row, which equals the adapter position because rows map
            // one-to-one; the click handlers cast them back to Integer.
            itemView.setTag(cursor.getPosition());
            deleteIV.setTag(cursor.getPosition());
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(Cursor cursor);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.widget_search_suggestion_item, parent, false);
        itemView.setOnClickListener(this);
        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, Cursor cursor) {
        holder.bindData(cursor);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public void onClick(View v) {
        if(mOnItemClickListener != null){
            int adapterPos = (Integer)v.getTag();
            if(adapterPos != RecyclerView.NO_POSITION){
                // The listener gets the shared cursor, so it must read the row before the cursor
                // moves or is replaced.
                Cursor cursor = getItem(adapterPos);
                mOnItemClickListener.onItemClicked(cursor);
            }
        }
    }


    public void updateHistoryCursor(String query){
        String[] selectionArgs = new String[]{query};

        try {
            // The query text is passed as the single selection argument; an empty string is used
            // after a deletion to reload the list.
            Cursor newCursor = mContext.getContentResolver().query(QUERY_HISTORY_URI, null, " ?", selectionArgs, null);
            Cursor oldCursor = mCursor;
            mCursor = newCursor;
            // The old cursor is closed only after mCursor points at the new one, and only if it is
            // a different, open cursor. If the query throws, mCursor stays unchanged.
            if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        }catch (Exception e) {
            DebugLog.log(e.toString());
        }
    }

    public void removeHistoryItem(int adapterPosition) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(adapterPosition);
        String suggest = getSuggestFromCursor(cursor);
        String[] selectionArgs = new String[]{suggest};
        try{
            // Deletes every history row whose display1 value equals this row's suggestion text.
            int count =mContext.getContentResolver().delete(HISTORY_URI, "display1=?", selectionArgs);
            if (count > 0) {
                updateHistoryCursor("");
                notifyItemRemoved(adapterPosition);
                int itemCount = getItemCount();
                // Rows after the removed one shift up and need new position tags. For example,
                // removing position 1 of 5 leaves 4 items, so positions 1 to 3 are rebound.
                // Removing the last row makes both values equal and skips this step.
                if (adapterPosition != itemCount) {
                    notifyItemRangeChanged(adapterPosition, itemCount - adapterPosition);
                }
            }
        }catch (Exception e){
            DebugLog.log(e.toString());
        }
    }
    public  String getSuggestFromCursor(Cursor cursor){
        String suggest = "";
        // Returns an empty string when the cursor has no SUGGEST_COLUMN_TEXT_1 column.
        int indexSuggest = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        if(indexSuggest!=-1)suggest = cursor.getString(indexSuggest);
        return suggest;
    }
}
