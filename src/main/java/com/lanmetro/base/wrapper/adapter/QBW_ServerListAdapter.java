/*
 * Adapts a list of QCL_Server entries to rows inflated from qbw_server_list_item. resetServerList
 * replaces the whole list and the edit-button flag at once, then refreshes the list. getView binds
 * each row from that list and applies the display flags. It also wires the row's click and
 * long-click handlers back to the hosting AdapterView, so the list's usual item listeners fire.
 */
package com.lanmetro.base.wrapper.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.serverlogin.ServerListItem;

import java.util.ArrayList;

/**
 * Rows of the stored server list: name, address and user name, a NAS icon and an edit button.
 * Taps and long presses on a row are passed on to the list view's item listeners.
 */
public class QBW_ServerListAdapter extends BaseAdapter {

    /** Display flag: show the server address. */
    public static final int SHOW_HOST = 1;
    /** Display flag: show the user name. */
    public static final int SHOW_USERNAME = 2;

    private final Context mContext;
    private final int mDisplayFlags;
    private final View.OnClickListener mEditClickListener;
    /**
     * The adapter's own list. Later changes to the list passed to resetServerList do not show
     * until resetServerList is called again.
     */
    private final ArrayList<QCL_Server> mServerList = new ArrayList<>();
    /**
     * Applies to every row and changes only through resetServerList.
     */
    private boolean mShowEditButton = false;

    /**
     * displayFlags combines SHOW_HOST and SHOW_USERNAME; editClickListener, when not null, gets the
     * taps on a row's edit button.
     */
    public QBW_ServerListAdapter(Context context, int displayFlags, View.OnClickListener editClickListener) {
        mContext = context;
        mDisplayFlags = displayFlags;
        mEditClickListener = editClickListener;
    }

    public void resetServerList(ArrayList<QCL_Server> serverList, boolean showEditButton) {
        // Clearing before the null check means a null list empties the adapter.
        mServerList.clear();
        if (serverList != null) {
            mServerList.addAll(serverList);
        }
        mShowEditButton = showEditButton;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mServerList.size();
    }

    @Override
    public Object getItem(int position) {
        return mServerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow a server across resets.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A recycled view is reused only when it is a ServerListItem; anything else is replaced by
        // a newly inflated row.
        final ServerListItem row = convertView instanceof ServerListItem ? (ServerListItem) convertView
                : (ServerListItem) LayoutInflater.from(mContext).inflate(R.layout.qbw_server_list_item, parent, false);
        QCL_Server server = mServerList.get(position);
        // Set on every bind, because a recycled row may have shown another position before.
        row.mPosition = position;
        row.setServerData(server);
        row.setServerName(server.getName());
        // Without SHOW_HOST, the address text is blanked rather than hidden.
        row.setServerHostIP((mDisplayFlags & SHOW_HOST) != 0 ? server.getHost() : "");
        row.setServerUsername(server.getUsername());
        // The user name shows only when SHOW_USERNAME is set and the name is non-empty. For
        // example, flags of SHOW_HOST alone (1) hide it. getUsername is expected to be non-null
        // here.
        row.setUserNameViewVisibility((mDisplayFlags & SHOW_USERNAME) != 0 && !server.getUsername().isEmpty() ? View.VISIBLE : View.GONE);
        row.setImageResource(R.drawable.ic_nas_0b_t1);
        row.showEditButton(mShowEditButton);
        // The button and the layout around it take the same listener, so a tap on either one
        // reaches it.
        if (mEditClickListener != null) {
            row.findViewById(R.id.button_ServerMoreEdit).setOnClickListener(mEditClickListener);
            row.findViewById(R.id.relativeLayout_ServerMoreEdit).setOnClickListener(mEditClickListener);
        }
        // Only a parent that is an AdapterView gets the tap handlers.
        if (parent instanceof AdapterView) {
            final AdapterView<?> list = (AdapterView<?>) parent;
            // Both handlers run on the main looper. The row's message carries the position in
            // arg1, which is used as both position and id, matching getItemId. performItemClick
            // calls the list's OnItemClickListener.
            row.setClickItemNotifyHandler(new Handler(Looper.getMainLooper(), msg -> {
                list.performItemClick(row, msg.arg1, msg.arg1);
                return true;
            }));
            row.setLongClickItemNotifyHandler(new Handler(Looper.getMainLooper(), msg -> {
                // The listener is looked up at each long press, so one set after binding still
                // receives it. With none set, the press is consumed anyway.
                AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
                if (listener != null) {
                    listener.onItemLongClick(list, row, msg.arg1, msg.arg1);
                }
                return true;
            }));
        }
        return row;
    }
}
