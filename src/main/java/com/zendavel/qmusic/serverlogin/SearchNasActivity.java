/*
 * Lets the user pick a discovered or manually entered NAS by opening EditServerActivity and
 * closing itself when that page reports a save or login. goToEditNASPage starts the edit page for
 * a result, and onActivityResult forwards the outcome as this activity's own result. On first
 * launch, going back leads to ServerLoginActivity instead of the default back handling. While the
 * activity is started, a device-icon data observer clears cached icon images and refreshes the
 * inherited server list adapter.
 */
package com.zendavel.qmusic.serverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.about.AboutQmusicWithCommActivity;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.Constants;
import com.zendavel.qmusic.qid.QidLoginActivity;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.wrapper.searchnas.QBW_SearchNas;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SearchNasActivity extends QBW_SearchNas {
    public static final int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;
    public static final int REQUESTCODE_ADDSERVERMANUALLY = 1;
    public static final int RESULT_JUMP_TO_ADDMANUALLY = 2;
    /**
     * Holds the activity itself, so the Intent helpers can be given a Context from inside
     * callbacks.
     */
    private Context mContext = this;
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static SearchNasActivity mInstance;
    /**
     * Defaults to true, and stays true unless the launching Intent sets the "isFirstLaunch" extra
     * to false.
     */
    private boolean mIsFirstLaunch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        Intent intent = getIntent();
        mIsFirstLaunch = intent.getBooleanExtra("isFirstLaunch", true);
    }

    @Override
    protected void goToEditNASPage(QCL_Server server) {
        // getServerEditPageClass here always returns EditServerActivity.class, so this check
        // always passes.
        if(getServerEditPageClass() != null) {
            if (server != null) {
                // A found server opens the edit page prefilled, with request code 0. A null server
                // opens it empty for manual entry, with request code 1. Both request codes lead to
                // the same branch in onActivityResult.
                Intent intent = EditServerActivity.createIntent(mContext, server, true,
                        0);
                intent.setAction("addserverfromserversearch");
                startActivityForResult(intent, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
            } else {
                Intent intent = EditServerActivity.createIntent(mContext, null, true,
                        0);
                intent.setAction("addservermanually");
                startActivityForResult(intent, REQUESTCODE_ADDSERVERMANUALLY);
            }
        }
    }

    @Override
    protected Class<?> getServerEditPageClass() {
        return EditServerActivity.class;
    }

    @Override
    protected Class<?> getAboutPageClass() {
        return AboutQmusicWithCommActivity.class;
    }

    @Override
    protected Class<?> getQidLoginPageClass() {
        return QidLoginActivity.class;
    }

    @Override
    protected Class<?> getRegionSettingPageClass() {
        return QBU_RegionSettingActivity.class;
    }

    @Override
    protected int getIDimgIcon(){
        return R.drawable.ic_launcher;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From the edit page, RESULT_SAVED_AND_LOGIN and RESULT_OK are forwarded unchanged and close this
        // screen. A cancel or any other code keeps the search list open.
        switch(requestCode) {
            case REQUESTCODE_ADDSERVERFROMSERVERSEARCH:
            case REQUESTCODE_ADDSERVERMANUALLY:
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (resultCode == EditServerActivity.RESULT_SAVED_AND_LOGIN) {
                        setResult(EditServerActivity.RESULT_SAVED_AND_LOGIN);
                        finish();
                    } else if (resultCode == Activity.RESULT_OK) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                break;
            // Request code 10 is handled only for RESULT_OK. Without a server login page,
            // checkServerLoginPage builds one. Otherwise this screen just closes.
            case 10:
                if(resultCode != Activity.RESULT_CANCELED) {
                    if(resultCode == Activity.RESULT_OK) {
                        if(!Constants.HAS_SERVERLOGIN_PAGE) {
                            checkServerLoginPage();
                        } else {
                            finish();
                        }

                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home runs the custom back logic, but the item still goes to the superclass afterwards.
        if (item.getItemId() == android.R.id.home){
            processBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean processBackPressed() {
        // On first launch there is no earlier screen to return to, so ServerLoginActivity is
        // started and this one finishes. Returning false means the superclass back handling is
        // skipped.
        if(mIsFirstLaunch == true){
            Intent intent = ServerLoginActivity.createIntent(this);
            startActivity(intent);
            finish();
            return false;
        }else{
            return super.processBackPressed();
        }
    }

    /**
     * From onActivityResult this runs only when HAS_SERVERLOGIN_PAGE is false, so that path always
     * takes the first branch.
     */
    private void checkServerLoginPage() {
        if(!Constants.HAS_SERVERLOGIN_PAGE) {
            //first init from SearchNAS or ServerLogin
            DebugLog.log("[QNAP]---first init ServerLogin");
            // The server login resources are initialised before ServerLoginActivity is started.
            CommonResource.initServerLogin(this);
            Intent intent = ServerLoginActivity.createIntent(this);
            startActivity(intent);
            finish();
        } else {
            DebugLog.log("[QNAP]---second init later");
            //second init from SearchNAS later
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isNeedQidLogin() {
        return true;
    }

    @Override
    protected int getServerStateBackground() {
        return 0;
    }

    @Override
    protected int getBottomBottonStateBackground() {
        return 0;
    }

    @Override
    protected ArrayList<Integer> getDynamicPermissionList() {
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every onStart, so the list icons follow changes to the device icon
        // database while this screen is visible.
        QnapDeviceIcon.observeDataChange(this, new IDeviceIcon.DataChangeCallback() {
            @Override
            public void onDeviceIconDataChanged() {
                DebugLog.log("DeviceIcon DB changed!!");
                // Clears cached images for the "DI_" key, so the next redraw reloads the icons.
                ImageLoader.getInstance().clearMemoryCache("DI_");
                // The adapter refresh is posted to the main looper, so it runs on the UI thread
                // whatever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mServerListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
