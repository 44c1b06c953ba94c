/*
 * A server-list row view that shows a server's name, host and user name, plus an edit button. It
 * reports taps, long presses and edit-button taps to Handlers supplied by its owner. Each report
 * is a Message whose arg1 is the row's public mPosition. Child views are looked up lazily on the
 * first setter call rather than in a constructor, so the row's children must already be inflated
 * by then.
 */
package com.zendavel.qmusic.serverlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.lanmetro.base.ui.widget.listener.QBU_OnSingleClickListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class ServerListItem  extends RelativeLayout {

    private TextView mTextViewServerName;
    private TextView mTextViewHostIp;
    private TextView mTextViewUserName;
    private View mServerMoreEdit;
    private Handler mServerMoreEditNotifyHandler;
    private Handler mClickItemNotifyHandler;
    private Handler mLongClickItemNotifyHandler;
    private QCL_Server mServerData;
    private RelativeLayout mRelativeLayoutServerMoreEdit;
    /**
     * Copied into arg1 of every Message this row sends. The owner must keep it in step with the
     * row's current list position, or taps are reported for the wrong row.
     */
    public int mPosition;
    private ImageView mIconView;

    public ServerListItem(Context context) {
        super(context);
    }

    public ServerListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServerListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Attached to both the edit button and its surrounding layout, so a tap on either sends the
     * same Message to the edit Handler. Nothing is sent if no Handler is set.
     */
    private QBU_OnSingleClickListener serverMoreEditEvent = new QBU_OnSingleClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mServerMoreEditNotifyHandler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    msg.arg1 = mPosition;
                    mServerMoreEditNotifyHandler.sendMessage(msg);
                }
            }

        }
    });

    private QBU_OnSingleClickListener onClickEvent = new QBU_OnSingleClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mClickItemNotifyHandler != null){
                Message msg = Message.obtain();
                if (msg != null) {
                    msg.arg1 = mPosition;
                    mClickItemNotifyHandler.sendMessage(msg);
                }
            }
        }
    });

    /**
     * Returns true, consuming the long press, only when a Handler is set and a Message was sent.
     * Otherwise it returns false and the press is left for normal handling.
     */
    private OnLongClickListener onLongClickEvent = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(mLongClickItemNotifyHandler != null){
                Message message = Message.obtain();
                if(null != message){
                    message.arg1 = mPosition;
                    mLongClickItemNotifyHandler.sendMessage(message);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Not called by any constructor. It runs from the first setter whose target view field is
     * still null. The click listeners are attached here, so the row ignores clicks until a setter
     * has run.
     */
    private void init(){

        mTextViewServerName = (TextView) findViewById(R.id.textview_servername);
        mTextViewHostIp = (TextView)findViewById(R.id.textview_hostip);
        mTextViewUserName = (TextView)findViewById(R.id.textview_username);
        mServerMoreEdit = (View)findViewById(R.id.button_ServerMoreEdit);
        mRelativeLayoutServerMoreEdit = (RelativeLayout)findViewById(R.id.relativeLayout_ServerMoreEdit);
        // The edit button and its layout are optional in the layout, so each listener is attached
        // only if its view was found.
        if(mServerMoreEdit != null) {
            mServerMoreEdit.setOnClickListener(serverMoreEditEvent);
        }
        if(mRelativeLayoutServerMoreEdit != null){
            mRelativeLayoutServerMoreEdit.setOnClickListener(serverMoreEditEvent);
        }

        setOnClickListener(onClickEvent);
        setOnLongClickListener(onLongClickEvent);
        // setImageResource uses this field without calling init. A text or edit-button setter must
        // run before it.
        mIconView = (ImageView)findViewById(R.id.img_serverlogin_server);
    }


    public void setServerName(String serverName){
        if(mTextViewServerName == null){
            init();
        }
        mTextViewServerName.setText(serverName);
        // The selected state is what lets a TextView with marquee ellipsizing scroll its text. The
        // user-name visibility setter clears it.
        mTextViewServerName.setSelected(true);
    }

    public void setServerHostIP(String hostIP){
        if(mTextViewHostIp == null){
            init();
        }
        mTextViewHostIp.setText(hostIP);
        mTextViewHostIp.setSelected(true);
    }

    public void setServerUsername(String username){
        if(mTextViewUserName == null){
            init();
        }
        mTextViewUserName.setText(username);
        mTextViewUserName.setSelected(true);
    }

    public void setUserNameViewVisibility(int visibility){
        if(mTextViewUserName == null){
            init();
        }
        mTextViewUserName.setVisibility(visibility);
        mTextViewUserName.setSelected(false);
    }

    public void setServerData(QCL_Server serverData) {
        // Stores the server for the owner to read back with getServerData. No view is updated from
        // it.
        mServerData = serverData;
    }

    public void showEditButton(boolean show) {
        if(mServerMoreEdit == null){
            init();
        }
        // INVISIBLE keeps the button's space in the layout, so rows line up whether or not the
        // button shows.
        mServerMoreEdit.setVisibility(show?VISIBLE:INVISIBLE);
    }

    public QCL_Server getServerData() {
        return mServerData;
    }

    public void setServerMoreEditNotifyHandler(Handler serverMoreEditNotifyHandler) {
        mServerMoreEditNotifyHandler = serverMoreEditNotifyHandler;
    }
    public void setClickItemNotifyHandler(Handler clickItemNotifyHandler) {
        mClickItemNotifyHandler = clickItemNotifyHandler;
    }

    public void setLongClickItemNotifyHandler(Handler longClickItemNotifyHandler) {
        mLongClickItemNotifyHandler = longClickItemNotifyHandler;
    }
    public void setImageResource(int resource){
        mIconView.setImageResource(resource);
    }

}
