/*
 * Opens dialogs either in-process or through a dedicated dialog activity, and keeps track of the
 * one that is open. Builders made by createDialog receive the manager interface, so their show
 * calls come back here. Calls on the main thread with an Activity context create a dialog object
 * directly, and only one such dialog is open at a time. Other calls start a dialog activity and
 * park the data and callback in maps under a numeric key sent in the intent. The activity reads
 * them back once with getDialogData and getDialogInstCallback, and registers itself through
 * setDialogActivity so that closeDialog can finish it.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public final class QBU_DialogMgr {
    /**
     * Lazily created, process-wide instance; see getInstance.
     */
    private static QBU_DialogMgr sInstance = null;
    /**
     * Keyed by a unique value taken from System.currentTimeMillis() and sent as the intent extra. Entries are removed
     * when read, so each key can be read only once.
     */
    private HashMap<Long, Object> mDialogDataHashMap = new HashMap<Long, Object>();
    /**
     * Same keys as mDialogDataHashMap; an entry exists only when a callback was given.
     */
    private HashMap<Long, QBU_DialogBuilderBase.OnDialogInstCallback> mDialogInstCallbackHashMap = new HashMap<Long, QBU_DialogBuilderBase.OnDialogInstCallback>();
    /**
     * Only stored and returned here; nothing in this class reads it itself.
     */
    private Activity mTopActivity = null;
    private Activity mDialogActivity = null;
    private QBU_DialogActivity.IDialogMethod mIDialogMethod = null;
    /**
     * The dialog opened by the main-thread path; reused while it is showing and cleared by
     * closeDialog.
     */
    private QBU_DialogActivityFragment.DialogBase mCustomMainLooperDialog = null;

    private QBU_DialogManagerInterface mQBU_DialogManagerInterface = new QBU_DialogManagerInterface() {
        @Override
        public void showDialog(Context context, Class<?> dialogClass, Object dialogData) {
            showDialog(context, dialogClass, dialogData, null);
        }

        @Override
        public void showDialog(Context context, Class<?> dialogClass, Object dialogData, QBU_DialogBuilderBase.OnDialogInstCallback callback) {
            // A null context does nothing, and any callback is not called.
            if (context == null) {
                return;
            }

            // A direct dialog needs both the main thread and an Activity, so anything else goes
            // through a dialog activity.
            if (Looper.myLooper() == Looper.getMainLooper() && context instanceof Activity) {
                DebugLog.log("Caller is from main looper");
                try {
                    // A request made while a dialog is still showing opens nothing new; the
                    // callback gets the dialog that is already open.
                    if (mCustomMainLooperDialog != null && mCustomMainLooperDialog.isShow()) {
                        DebugLog.log("CustomMainLooperDialog is showing");
                        if (callback != null) {
                            callback.onShowDialog(mCustomMainLooperDialog.getDialog());
                        }

                        return;
                    }
                    // The dialog class must have a public or accessible constructor taking a
                    // Context; reflection failures are printed and nothing is shown.
                    mCustomMainLooperDialog = (QBU_DialogActivityFragment.DialogBase) dialogClass.getDeclaredConstructor(Context.class).newInstance(context);
                    if (mCustomMainLooperDialog != null) {
                        // Without data the instance is still stored but never shown.
                        if (dialogData != null) {
                            mCustomMainLooperDialog.newDialogInstance(dialogData, null);
                            mCustomMainLooperDialog.setOnDialogShowInstCallback(callback);
                            mCustomMainLooperDialog.setDialogClass(dialogClass);

                            // Full-screen data is shown as a fragment, which requires the context
                            // to be an AppCompatActivity.
                            if (((QBU_DialogDef.DialogData) dialogData).fullScreen) {
                                QBU_DialogFullScreenFragment.showDialog(
                                        ((AppCompatActivity) context).getSupportFragmentManager(),
                                        mCustomMainLooperDialog.getBuilder(),
                                        null);
                            } else {
                                mCustomMainLooperDialog.show();
                            }
                        }
                    }
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent;
                if (((QBU_DialogDef.DialogData) dialogData).fullScreen) {
                    intent = QBU_DialogFullScreenActivity.getPreparedIntent(context);
                } else {
                    intent = QBU_DialogActivity.getPreparedIntent(context);
                }

                if (dialogClass != null) {
                    // Picks an unused key starting from the current time, so two calls in the same
                    // millisecond get separate keys: if 1000 is taken, 1001 is used. The lock
                    // guards against the map readers and closeDialog.
                    Long currentTime = System.currentTimeMillis();
                    synchronized (QBU_DialogMgr.this) {
                        while (mDialogDataHashMap.containsKey(currentTime) || mDialogInstCallbackHashMap.containsKey(currentTime)) {
                            currentTime++;
                        }
                        mDialogDataHashMap.put(currentTime, dialogData);
                        if (callback != null) {
                            mDialogInstCallbackHashMap.put(currentTime, callback);
                        }
                    }

                    // The receiving activity reads the class and key back from these two extras.
                    intent.putExtra("intent_extra_custom_dialog_class", dialogClass);
                    intent.putExtra("intent_extra_custom_dialog_data", currentTime);

                    context.startActivity(intent);
                }
            }
        }

        @Override
        public QBU_DialogActivityFragment.DialogBase createMainLoopDialog(Context context, Class<?> dialogClass, Object dialogData) {
            try {
                QBU_DialogActivityFragment.DialogBase mainLooperDialog = (QBU_DialogActivityFragment.DialogBase) dialogClass.getDeclaredConstructor(Context.class).newInstance(context);
                if (mainLooperDialog != null) {
                    if (dialogData != null) {
                        mainLooperDialog.newDialogInstance(dialogData, null);
                        mainLooperDialog.setDialogClass(dialogClass);

                        return mainLooperDialog;
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized QBU_DialogMgr getInstance() {
        if (sInstance == null) {
            sInstance = new QBU_DialogMgr();
        }
        return sInstance;
    }

    /**
     * Removes the entry while returning it, so a second read of the same key gives null.
     */
    protected synchronized Object getDialogData(Long key) {
        return mDialogDataHashMap.remove(key);
    }

    protected synchronized QBU_DialogBuilderBase.OnDialogInstCallback getDialogInstCallback(Long key) {
        return mDialogInstCallbackHashMap.remove(key);
    }

    /**
     * Builds a dialog builder reflectively through its (Context, Class,
     * QBU_DialogManagerInterface) constructor and passes this manager's interface to it. It
     * returns null if the constructor is missing or fails.
     */
    public <T extends QBU_DialogBuilderBase> T createDialog(Context context, QBU_DialogDef.Mode<T> mode) {
        T dialogBuilder = null;
        try {
            dialogBuilder = (T) mode.dialogDataBuilder.getDeclaredConstructor(Context.class, Class.class, QBU_DialogManagerInterface.class).newInstance(context, mode.dialogClass, mQBU_DialogManagerInterface);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return dialogBuilder;
    }

    /**
     * Called by the dialog activity; a non-null activity makes isDialogFragmentShow true and
     * changes how closeDialog closes.
     */
    protected void setDialogActivity(Activity activity, QBU_DialogActivity.IDialogMethod fragment) {
        mDialogActivity = activity;
        mIDialogMethod = fragment;
    }

    public QBU_DialogActivityFragment.DialogBase getCustomMainLooperDialog() {
        return mCustomMainLooperDialog;
    }

    public boolean isDialogFragmentShow() {
        return mDialogActivity != null;
    }

    /**
     * Uses the same main-thread and Activity test as showDialog, so it looks at the same kind of
     * dialog that a call from this context would open.
     */
    public Class getShowingDialogClass(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper() && context instanceof Activity) {
            if (mCustomMainLooperDialog != null) {
                return mCustomMainLooperDialog.getDialogClass();
            }
        } else {
            if (mIDialogMethod != null) {
                return mIDialogMethod.getDialogClass();
            }
        }

        return null;
    }

    /**
     * Closes the main-thread dialog when no dialog activity is registered, and otherwise finishes
     * that activity. Either way every pending entry is dropped, so data parked for a dialog
     * activity that has not started yet is lost.
     */
    public void closeDialog() {
        if (mDialogActivity == null) {
            if (mCustomMainLooperDialog != null) {
                mCustomMainLooperDialog.setDialogClass(null);
                mCustomMainLooperDialog.dismiss();
                mCustomMainLooperDialog = null;
            }
        } else {
            if (mDialogActivity != null) {
                mDialogActivity.finish();
            }

            if (mIDialogMethod != null)
                mIDialogMethod = null;
        }
        synchronized (this) {
            mDialogDataHashMap.clear();
            mDialogInstCallbackHashMap.clear();
        }
    }

    public Activity getTopActivity() {
        return mTopActivity;
    }

    public void setTopActivity(Activity topActivity) {
        mTopActivity = topActivity;
    }

    public void showHideMultiItemDialogListItemFootView(boolean show, String stringTitle, String stringSubTitle) {
        if (mIDialogMethod != null) {
            mIDialogMethod.showHideMultiItemDialogListItemFootView(show, stringTitle, stringSubTitle);
        }
    }

    /**
     * Returns 0, meaning no theme, on devices without rounded UI support.
     */
    public static int getDialogThemeResId() {
        return QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0;
    }


    // INTERFACE
    public interface QBU_DialogManagerInterface {
        void showDialog(Context context, Class<?> dialogClass, Object dialogData);

        void showDialog(Context context, Class<?> dialogClass, Object dialogData, QBU_DialogBuilderBase.OnDialogInstCallback callback);

        QBU_DialogActivityFragment.DialogBase createMainLoopDialog(Context context, Class<?> dialogClass, Object dialogData);
    }
}
