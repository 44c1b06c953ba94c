package com.lanmetro.base.ui.activity.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lanmetro.base.ui.R;
import com.lanmetro.debugtools.DebugLog;

/**
 * Launcher splash: shows the subclass's splash image (landscape or portrait) full screen, waits
 * the timeout, then starts getNextPageIntent() and finishes.
 */
public abstract class QBU_Splash extends Activity {

    /**
     * Time the splash stays when the subclass sets no other, in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 2000;

    private int mTimeout = DEFAULT_TIMEOUT;
    private ImageView mSplashImage = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mGoNextPage = new Runnable() {
        @Override
        public void run() {
            // The subclass may have finished itself meanwhile (e.g. a second launcher start).
            if (isFinishing()) {
                return;
            }
            Intent intent = getNextPageIntent();
            if (intent != null) {
                startActivity(intent);
            }
            finish();
        }
    };

    protected abstract int getIDimgLandscapeSplash();

    protected abstract int getIDimgProtraitSplash();

    protected abstract Intent getNextPageIntent();

    /**
     * Sets how long the splash stays, in milliseconds. Takes effect when called before onCreate.
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbu_activity_splash);
        mSplashImage = findViewById(R.id.qbu_iv_splash);
        showSplashImage(getResources().getConfiguration());

        DebugLog.log("QBU_Splash: next page in " + mTimeout + " ms");
        mHandler.postDelayed(mGoNextPage, mTimeout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showSplashImage(newConfig);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mGoNextPage);
        super.onDestroy();
    }

    private void showSplashImage(Configuration config) {
        int resId = (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? getIDimgLandscapeSplash() : getIDimgProtraitSplash();
        if (resId > 0) {
            mSplashImage.setImageResource(resId);
        }
    }
}
