/*
 * Five-page tutorial fragment that also owns the first-launch flag kept in SharedPreferences.
 * setFirstTimeRunMode saves the flag at once when the fragment has a context; otherwise it parks
 * the flag in mPendingFirstTime for onAttach to replay. isFirstLaunchApp reads the flag back with
 * true as the default, and doPrepareOptionsMenu uses it to recolor the start menu item. The start
 * page opened afterward depends on whether the device is a TAS device.
 */
package com.zendavel.qmusic.about;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.serverlogin.SearchNasActivity;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialFragment;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.util.QCL_AndroidVersion;

public class TutorialFragment extends QBU_TutorialFragment {

    public static final String PREFERENCE_TUTORIAL_NAME = "QBU_TUTORIAL_PROPERTY";
    public static final String PREFERENCE_TUTORIAL_KEY = "bFirstIn";
    /**
     * Static, so every instance shares it and the last call to setFirstTimeRunMode wins; it holds
     * the value being written to preferences.
     */
    private static boolean mFirstTime;
    /**
     * Value set before attach, written to preferences in onAttach. Null when nothing is waiting.
     */
    private Boolean mPendingFirstTime;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The pending value is cleared before it is replayed, so it is written only once; by now
        // the context is set, so the call writes instead of parking again.
        if (null != mPendingFirstTime) {
            boolean firstTime = mPendingFirstTime;
            mPendingFirstTime = null;
            setFirstTimeRunMode(firstTime);
        }
    }

    @Override
    protected TutorialStyle getTutorialStyle() {
        return TutorialStyle.STYLE_2;
    }

    @Override
    protected Class<?> getStartPageClass() {
        if (QCL_BoxServerUtil.isTASDevice()) {
            return ServerLoginActivity.class;
        } else {
            return SearchNasActivity.class;
        }
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        super.doPrepareOptionsMenu(menu);
        if(null != getActivity()){
            if( isFirstLaunchApp(getActivity()) ){
                if (null != menu.findItem(R.id.qbu_action_start)) {
                    // The cast below requires the hosting activity to be a QBU_Toolbar.
                    if (QCL_AndroidVersion.isMarshMallowOrLater()) {
                        ((QBU_Toolbar) getActivity()).setMenuTextColor(menu.findItem(R.id.qbu_action_start), R.color.general_text_color);
                    }
                }
            }
        }
    }

    public void setFirstTimeRunMode(boolean IsfirstTime){
        mFirstTime = IsfirstTime;
        if (null == getContext()) {
            // A later call made before attach overwrites this, so only the latest value is
            // written.
            mPendingFirstTime = IsfirstTime;
            return;
        }
        try {
            // A detached fragment has a null context, so the write waits for onAttach.
            // commit is synchronous, and its boolean result is ignored.
            SharedPreferences sp = getContext()
                    .getSharedPreferences(PREFERENCE_TUTORIAL_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PREFERENCE_TUTORIAL_KEY, mFirstTime);
            editor.commit();
        } catch (Exception e) {
            // A failed write is only logged; mFirstTime already holds the new value.
            e.printStackTrace();
        }
    }

    public static boolean isFirstLaunchApp(Context context){
        boolean isFirstRun = false;
        try {
            SharedPreferences sp = context .getSharedPreferences(PREFERENCE_TUTORIAL_NAME, Context.MODE_PRIVATE);
            // With no stored key the default true is returned, so a fresh install counts as a
            // first launch; if reading throws, false is returned.
            isFirstRun = sp.getBoolean(PREFERENCE_TUTORIAL_KEY, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFirstRun;
    }

    @Override
    protected TutorialPageInfo getTutorialPageInfo(int pageNo) {
        // A pageNo outside 0 to 4 matches no case and returns null.
        TutorialPageInfo pageInfo = null;
        switch (pageNo) {
            case 0:
                pageInfo = new TutorialPageInfo(R.string.tutorial_title_page1, R.drawable.ic_icon_img_info1, R.string.tutorial_detail_page1);
                break;
            case 1:
                pageInfo = new TutorialPageInfo(R.string.tutorial_title_page2, R.drawable.ic_icon_img_info2, R.string.tutorial_detail_page2);
                break;
            case 2:
                pageInfo = new TutorialPageInfo(R.string.tutorial_title_page3, R.drawable.ic_icon_img_info3, R.string.tutorial_detail_page3);
                break;
            case 3:
                pageInfo = new TutorialPageInfo(R.string.tutorial_title_page4, R.drawable.ic_icon_img_info4, R.string.tutorial_detail_page4);
                break;
            case 4:
                pageInfo = new TutorialPageInfo(R.string.tutorial_title_page5, R.drawable.ic_icon_img_info5, R.string.tutorial_detail_page5);
                break;
        }
        return pageInfo;
    }
}
