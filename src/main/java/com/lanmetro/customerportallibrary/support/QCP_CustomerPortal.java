/*
 * Starts the customer portal flow after working out which QID account to use. Callers construct it
 * with a page type, supply optional firmware, NAS, station and style values through setters, then
 * call start. start uses the stored credentials when all three are present. Otherwise it queries
 * the saved QID accounts and shows a bottom-sheet chooser, starts QCP_GetQidInfoTask for the only
 * account, or opens QCP_QidLogin when there are none. Every path passes along the intent from
 * createIntentWithData, so the setters must run before start for their values to travel.
 */
package com.lanmetro.customerportallibrary.support;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.customerportallibrary.R;
import com.lanmetro.customerportallibrary.qid.QCP_GetQidInfoTask;
import com.lanmetro.customerportallibrary.qid.QCP_QidLogin;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;

import java.io.File;
import java.util.ArrayList;

public class QCP_CustomerPortal {

    /**
     * Device details supplied through the setters; createIntentWithData forwards each one only
     * when it is non-null and non-empty, so an unset field adds no extra.
     */
    private String mFirmware                = "";
    private String mNasModel                = "";
    private String mNasDisplay              = "";
    private String mStationName             = "";
    private String mStationVersion          = "";
    /**
     * Replaced by the constructor argument and always sent as KEY_PAGE_TYPE.
     */
    private int    mPageType                = 1;
    /**
     * Defaults to STYLE_1; setting null leaves the style extra out entirely.
     */
    private QCP_DefineValue.SupportStyle mSupportStyleVersion = QCP_DefineValue.SupportStyle.STYLE_1;

    public QCP_CustomerPortal(int pageType){

        mPageType = pageType;
    }

    public void setFirmware(String fw){
            mFirmware = fw;
    }

    public void setNasModel(String nasModel){
        mNasModel = nasModel;
    }

    public void setNasDisplay(String nasDisplay){
        mNasDisplay = nasDisplay;
    }

    public void setStationName(String stationName){
        mStationName = stationName;
    }

    public void setStationVersion(String stationVersion){
        mStationVersion = stationVersion;
    }

    public void setSupportStyleVersion(QCP_DefineValue.SupportStyle style){
        mSupportStyleVersion = style;
    }

    public void start(Context context) {

        if(context == null)
            return;

        // Credentials saved by QCP_QIDInfoStroageUtil take priority; all three must be non-empty
        // to skip the saved-account lookup below.
        String qid          = QCP_QIDInfoStroageUtil.getQCPUserId(context);
        String accessToken  = QCP_QIDInfoStroageUtil.getQCPAccessToken(context);
        String refreshToken = QCP_QIDInfoStroageUtil.getQCPRefreshToken(context);

        if(qid.isEmpty() || accessToken.isEmpty() || refreshToken.isEmpty()){

            // 進到此表示未帶入用戶Id or Token, 呼叫預設QID登入, 若無QID帳號則開啟登入
            String databaseName = QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context);
            int    databaseVersion = QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context);
            Cursor c = null;

            try{
                QCL_QidInfoDatabaseManager manager = new QCL_QidInfoDatabaseManager(context, databaseName, null, databaseVersion);
                c = manager.query();

                if(c != null){
                    // Puts the cursor on the first row so that the single-account branch reads
                    // that row through getQidInfo.
                    c.moveToFirst();

                    int count = c.getCount();

                    // Two or more saved accounts open the chooser, exactly one starts the info
                    // task directly, and zero opens the QID login activity with the same extras.
                    if(count > 1)
                        showChoiceQidDialog(context, c);
                    else if(count == 1)
                        startGetQidInfoTask(context, getQidInfo(c));
                    else{
                        //未登入，開啟QID登入
                        try {
                            Intent intent = createIntentWithData();
                            intent.setClass(context, QCP_QidLogin.class);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }catch(Exception e){
                // Database and launch failures are only printed, so the user stays on the current
                // screen.
                e.printStackTrace();
            }finally{
                // The cursor closes as soon as start finishes. The chooser still works afterwards
                // because showChoiceQidDialog copies every row into ContentValues before
                // returning.
                if(c != null) {
                    c.close();
                }
            }
        }else{
            QCP_GetQidInfoTask task = new QCP_GetQidInfoTask(context, qid, accessToken, refreshToken);
            task.setLastPageIntent(createIntentWithData());
            task.setCustomerPortal(this);
            task.execute();
        }
    }

    //Lets the user pick one of the stored QID accounts
    protected void showChoiceQidDialog(Context context, Cursor c) {
        // Expects a cursor with at least one row, because the do-while reads the current row
        // before it checks isAfterLast; start calls this only when the count is above one.
        if (context == null || c == null)
            return;

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = inflater.inflate(R.layout.qcp_choice_qid_dialog, null);
        LinearLayout manageQidLayout = rootView.findViewById(R.id.manage_qid);

        Resources res = context.getResources();

        // Rewinds the cursor so every row is listed, wherever the caller left it.
        c.moveToFirst();

        do{
            ContentValues values = getQidInfo(c);

            // Rows that getQidInfo cannot read are skipped, but the cursor still advances below.
            if (values != null) {
                View accountView = View.inflate(context, R.layout.qcp_custom_setting_qid_account_item, null);

                TextView qidAccountInfo = accountView.findViewById(R.id.qid_account_info);
                TextView shortNickName = accountView.findViewById(R.id.short_nickname);
                ImageView accouImg = accountView.findViewById(R.id.accout_img);
                ImageView accouImgTransparent = accountView.findViewById(R.id.accout_img_transparent);
                LinearLayout qidAccountArea = accountView.findViewById(R.id.qid_account_area);

                String qid = values.getAsString("qid");
                String nickInfo = getNickInfo(values);
                StringBuffer buffer = new StringBuffer(nickInfo);

                if (qidAccountInfo != null)
                    qidAccountInfo.setText(nickInfo);

                // The initial is the first character of the nickname, for example "J" for "Jane";
                // it stays visible only when no icon file exists.
                if (shortNickName != null)
                    shortNickName.setText(String.valueOf(buffer.charAt(0)));

                if (accouImg != null) {
                    File f = QCL_CloudUtil.getQIDIconPath(context, qid);
                    // A cached icon file replaces the initial and shows the transparent overlay
                    // tinted with the dialog background colour; without the file the overlay is
                    // hidden.
                    if (f != null && f.exists()) {
                        accouImg.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));

                        if (shortNickName != null) {
                            shortNickName.setVisibility(View.GONE);
                        }

                        if (accouImgTransparent != null) {
                            accouImgTransparent.setVisibility(View.VISIBLE);
                            accouImgTransparent.setColorFilter(res.getColor(R.color.qcp_material_dialog_color_background));
                        }
                    } else {
                        if (accouImgTransparent != null) {
                            accouImgTransparent.setVisibility(View.GONE);
                        }
                    }
                }

                if (qidAccountArea != null) {
                    // The row's ContentValues are kept in the view tag, so the click handler acts
                    // on that account without the cursor, which is closed by then.
                    qidAccountArea.setTag(values);

                    qidAccountArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(v != null && v.getTag() instanceof ContentValues) {
                                ContentValues values = (ContentValues) v.getTag();

                                startGetQidInfoTask(v.getContext(), values);
                            }

                            // The dialog closes on every tap, including one whose tag is not
                            // ContentValues.
                            if(dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        }
                    });
                }

                manageQidLayout.addView(accountView);
            }
            c.moveToNext();
        }while(!c.isAfterLast());

        dialog.setContentView(rootView);

        // The behavior comes from rootView's parent, which exists only after setContentView, so
        // these two steps must stay in this order.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) rootView.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Peek height is set once the sheet is shown and measured, so the whole account
                // list stays visible even in the collapsed state.
                behavior.setPeekHeight(rootView.getHeight());
            }
        });

        dialog.show();
    }

    /**
     * Reads the three credential keys that getQidInfo writes, so values must not be null. Each
     * task gets a fresh intent with the current extras and a reference back to this portal.
     */
    protected void startGetQidInfoTask(Context context, ContentValues values){
        String qid = values.getAsString("qid");
        String accessToken = values.getAsString("access_token");
        String refreshToken = values.getAsString("refresh_token");

        QCP_GetQidInfoTask task = new QCP_GetQidInfoTask(context, qid, accessToken, refreshToken);
        task.setLastPageIntent(createIntentWithData());
        task.setCustomerPortal(this);
        task.execute();
    }

    /**
     * Copies seven columns from the cursor's current row without moving it. It returns null when
     * the cursor is null or closed, or when any read throws, so callers get either every key or
     * nothing.
     */
    protected ContentValues getQidInfo(Cursor c){
        ContentValues values = new ContentValues();

        if(c != null && !c.isClosed()){
            try{
                values.put("access_token", c.getString(c.getColumnIndex("access_token")));
                values.put("refresh_token", c.getString(c.getColumnIndex("refresh_token")));
                values.put("qid", c.getString(c.getColumnIndex("qid")));
                values.put("qid_email", c.getString(c.getColumnIndex("qid_email")));
                values.put("qid_phone", c.getString(c.getColumnIndex("qid_phone")));
                values.put("qid_display_name", c.getString(c.getColumnIndex("qid_display_name")));
                values.put("qid_user_id", c.getString(c.getColumnIndex("qid_user_id")));
                return values;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Picks a label in this order: a non-empty display name, then the first entry that
     * QCL_CloudUtil.converStringToDataArrayList gives for the email, then the first for the phone,
     * then the qid, then an empty string. An exception along the way also falls through to the
     * qid.
     */
    protected String getNickInfo(ContentValues values){
        if(values == null)
            return "";

        try{
            String nickName = values.getAsString("qid_display_name");

            if(nickName == null || nickName.isEmpty()){
                String email = values.getAsString("qid_email");
                ArrayList<String> data = QCL_CloudUtil.converStringToDataArrayList(email);

                if(data != null && data.size() > 0){
                    return data.get(0);
                }else{
                    String phone = values.getAsString("qid_phone");
                    data = QCL_CloudUtil.converStringToDataArrayList(phone);

                    if(data != null && data.size() > 0)
                        return data.get(0);
                }
            }else{
                return nickName;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        String qid = values.getAsString("qid");

        if(qid != null)
            return qid;

        return "";
    }

    /**
     * Page type is always put, but a string extra is put only when its value is non-empty, so a
     * receiver finds a missing key rather than an empty value. The style enum goes in as a
     * Serializable extra.
     */
    private Intent createIntentWithData() {
        Intent intent = new Intent();
        intent.putExtra(QCP_DefineValue.KEY_PAGE_TYPE, mPageType);

        if(mFirmware != null && !mFirmware.isEmpty())
            intent.putExtra(QCP_DefineValue.KEY_FIRMWARE_VERSION, mFirmware);

        if(mNasModel != null && !mNasModel.isEmpty())
            intent.putExtra(QCP_DefineValue.KEY_NAS_MODEL, mNasModel);

        if(mNasDisplay != null && !mNasDisplay.isEmpty())
            intent.putExtra(QCP_DefineValue.KEY_NAS_DISPLAY, mNasDisplay);

        if(mStationName != null && !mStationName.isEmpty())
            intent.putExtra(QCP_DefineValue.KEY_STATION_NAME, mStationName);

        if(mStationVersion != null && !mStationVersion.isEmpty())
            intent.putExtra(QCP_DefineValue.KEY_STATION_VERSION, mStationVersion);

        if(mSupportStyleVersion != null)
            intent.putExtra(QCP_DefineValue.KEY_SUPPORT_ACTIVITY_STYLE, mSupportStyleVersion);

        return intent;
    }
}
