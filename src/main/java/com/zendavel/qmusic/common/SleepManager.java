/*
 * A one-shot sleep timer built on an AlarmManager broadcast. create registers an inner receiver
 * and stores the handler. start cancels any pending alarm and schedules a wake-up alarm timerValue
 * milliseconds ahead. When the broadcast arrives, the receiver clears the running flag and sends
 * SLEEPMANAGER_TIMEUP to the handler. start does nothing before create, and destroy unregisters
 * the receiver and disables the instance until create is called again.
 */
package com.zendavel.qmusic.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lanmetro.debugtools.DebugLog;

public class SleepManager {
    /**
     * These constants travel as the what field of empty messages sent to the handler passed to
     * create.
     */
    public static final int SLEEPMANAGER_TIMEUP = 1;
    public static final int SLEEPMANAGER_START = 2;
    public static final int SLEEPMANAGER_START_ERROR = -1;
    public static final int SLEEPMANAGER_TIMEVALUE_INVALID = -2;

    private Context mContext = null;
    private SleepManagerReceiver mSleepManagerReceiver = null;
    /**
     * Set true when an alarm is scheduled, and cleared by stop, by destroy, or by the receiver
     * when the alarm fires.
     */
    private boolean mIsRunning = false;
    private Handler mHandler = null;
    private boolean mCreated = false;

    public SleepManager() {
        super();
    }

    /**
     * The receiver is registered only once, but a repeat call still replaces the context and
     * handler. A registration failure is only logged, and mCreated still becomes true.
     */
    public void create(Context context, Handler handler) {
        mContext = context;
        IntentFilter sleepFilter = new IntentFilter(SleepManagerReceiver.BROADCAST_SLEEPMANAGER_ACTION);

        try {
            if (mSleepManagerReceiver==null) {
                mSleepManagerReceiver = new SleepManagerReceiver();
                mContext.registerReceiver(mSleepManagerReceiver, sleepFilter);
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        }

        mCreated = true;
        mHandler = handler;
    }

    /**
     * Calling stop first makes a new timer replace any pending one. The value is in milliseconds,
     * so 1800000 fires thirty minutes later; zero or a negative value schedules nothing and
     * reports SLEEPMANAGER_TIMEVALUE_INVALID instead.
     */
    public void start(int timerValue) {
        if (!mCreated)
            return;

        stop();

        if (timerValue>0) {
            startAlarmManager(timerValue);
        } else {
            if (mHandler!=null) {
                mHandler.sendEmptyMessage(SLEEPMANAGER_TIMEVALUE_INVALID);
            }
        }
    }

    /**
     * Passing 0 cancels the pending alarm without setting a new one and clears mIsRunning.
     */
    public void stop() {
        startAlarmManager(0);
    }

    public void destroy() {
        // mCreated is cleared first, so a broadcast that arrives during teardown clears the flag
        // but sends no message.
        mCreated = false;
        stop();
        mIsRunning = false;

        if (mContext!=null && mSleepManagerReceiver!=null)
        {
            try {
                mContext.unregisterReceiver(mSleepManagerReceiver);
            } catch (Exception ex) {
                DebugLog.log(ex);
            } finally {
                // The receiver is dropped even if unregistering failed, so a later create
                // registers a new one.
                mSleepManagerReceiver = null;
            }
        }
    }

    public boolean isRunning() {
        // After destroy this reports false whatever the last flag value was.
        return (mCreated ? mIsRunning : false);
    }

    public boolean isCreated() {
        return mCreated;
    }

    /**
     * Each call builds a PendingIntent with the same action and request code 0, which matches the
     * one used for an earlier set, so cancel removes that earlier alarm. If there is no context
     * yet, the method returns before mIsRunning is touched.
     */
    private void startAlarmManager(int timerValue) {
        Intent alarmIntent = new Intent(SleepManagerReceiver.BROADCAST_SLEEPMANAGER_ACTION);
        if (mContext==null)
            return;

        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                mContext, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

        if (alarmPendingIntent==null)
            return;

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager==null)
            return;

        alarmManager.cancel(alarmPendingIntent);

        if (timerValue>0) {
            // Wall-clock time is used with RTC_WAKEUP, so the alarm fires even if the device is
            // asleep; for example, 60000 fires one minute from now.
            long timerMillisec = System.currentTimeMillis() + timerValue;
            alarmManager.set(AlarmManager.RTC_WAKEUP, timerMillisec, alarmPendingIntent);
        }

        mIsRunning = (timerValue>0);
    }

    /**
     * As a non-static inner class, the receiver reads and writes the enclosing manager's fields
     * directly.
     */
    private class SleepManagerReceiver extends BroadcastReceiver {
        public static final String BROADCAST_SLEEPMANAGER_ACTION = "BroadcastSleepManagerAction";

        @Override
        public void onReceive(Context context, Intent intent) {
            mIsRunning = false;

            if (mCreated && mHandler!=null)
                mHandler.sendEmptyMessage(SLEEPMANAGER_TIMEUP);
        }
    }
}
