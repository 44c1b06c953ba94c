/*
 * Shows the upload queue held by an upload service as a list, keeps a total-task label and the
 * options menu in step with upload events, and offers bulk actions (start, force start, overwrite
 * skipped, stop, remove all, remove completed) behind confirmation dialogs. Setup fetches the
 * service, or starts it when none exists yet, and onResume fetches it again and builds a fresh
 * adapter over its upload list. Between onResume and onPause an upload listener is registered;
 * each event posts to mUpdateTotalHandler, which rewrites the total and invalidates the menu so
 * onPrepareOptionsMenu shows or hides every action. Every confirmed bulk action runs its service
 * call on a new background thread.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class UploadCenterActivity extends BaseActionBarActivity {
    private ListView mListView = null;
    private TransferListItemAdapter mAdapter = null;
    /**
     * Stays null if the service is not running yet; onResume fetches it again, and the dialog
     * threads check it for null before calling into it.
     */
    private UploadService mUploadService = null;
    private TextView mTextViewTotal = null;

    public UploadCenterActivity() {
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mListView = findViewById(R.id.listView_commonlist);
        // When no service exists this only starts one and leaves the field null, so the list stays
        // empty until a later onResume finds the running service.
        mUploadService = TransferStatusUtil.getUploadService();
        if (mUploadService == null) {
            TransferStatusUtil.startUploadService(mContext);
        }

        mTextViewTotal = findViewById(R.id.textView_Total);

        setActionBarDisplayHomeAsUpEnabled(true);
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.upload_center);
        }
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        // The base activity inflates this layout, which must contain listView_commonlist and
        // textView_Total for the lookups in initMainFrameControl to succeed.
        return R.layout.activity_upload_center;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected void onPause() {
        // The adapter's progress updates stop first, then the upload listener is unregistered, so
        // no callback reaches the adapter while the activity is paused.
        if (mAdapter != null)
            mAdapter.stopUpdateProgress();
        stopUpdateProgress();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Covers the case where initMainFrameControl had to start the service and it was not
        // available yet.
        if (mUploadService == null) {
            DebugLog.log("mUploadService == null");
            mUploadService = TransferStatusUtil.getUploadService();
        }
        if (mUploadService != null) {
            if (mListView != null) {
                // A new adapter is built on every resume over the service's current upload list,
                // replacing any adapter from an earlier resume.
                mAdapter = new TransferListItemAdapter(this, mUploadService.getUploadList(), 1, mSelServer);

                if (mAdapter != null) {
                    // Progress updates in the adapter run only while the service reports it is
                    // working; otherwise they are stopped.
                    if (mUploadService.isWorking())
                        mAdapter.startUpdateProgress();
                    else
                        mAdapter.stopUpdateProgress();
                    mListView.setOnItemSelectedListener(serverListOnItemSelected);
                    mListView.setItemsCanFocus(true);
                    mListView.setAdapter(mAdapter);
                    // With any task in the list, selection moves to position 1, which fires
                    // serverListOnItemSelected and moves focus onto that row.
                    if (mUploadService != null && mUploadService.getUploadList().size() > 0) {
                        mListView.setSelection(1);
                    }
                }
            }
        }
        // Runs even when the service is still null, so the total label and menu are refreshed from
        // TransferStatusUtil regardless.
        startUpdateProgress();
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.upload_center_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item in the menu is shown only when the total count is present and is not the
        // string "0"; for example "3" shows all actions, while "0" or null hides them all. The
        // handler invalidates the menu after each upload event, so this check runs again each time
        // the count changes.
        String totalCount = TransferStatusUtil.getUploadTotalCount();
        boolean visiable = (totalCount != null && !"0".equals(totalCount)) ? true : false;
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(visiable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled actions return true; unknown ids, including the home-as-up button, fall through
        // to the base class.
        switch (item.getItemId()) {
            case R.id.action_start_all_incomplete:
                // On mobile data with "wifi only" set, ask before forcing the uploads
                if (CommonResource.checkNetworkAvailable(mContext, mSelServer) && QBW_NetworkUtil.getConnectiveType() == 3) {
                    SharedPreferences preferences = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                    boolean isUseWifiOnly = preferences.getBoolean("wifi_only", false);
                    if (isUseWifiOnly) {
                        showStartAllForce3GConfirm();
                    } else {
                        showStartAllConfirmDB();
                    }
                } else {
                    showStartAllConfirmDB();
                }
                break;
            case R.id.action_stop_all:
                showStopAllConfirmDB();
                break;
            case R.id.action_remove_all:
                showRemoveAllConfirmDB();
                break;
            case R.id.action_remove_completed:
                showRemoveCompleteConfirmDB();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void showStartAllConfirmDB() {
        AlertDialog.Builder alertDialog;
        // Builds the rounded-corner theme only where the device supports it; the same choice is
        // repeated in every dialog builder here.
        if (QCL_AndroidDevice.isSupportUiRounded())
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this, R.style.qbu_round_corners_dialog);
        else
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this);

        alertDialog.setTitle(R.string.str_start_all_incomplete);
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {
                try {
                    // The service call runs on its own thread so the click handler returns at once
                    // and the dialog closes without waiting for the tasks to start.
                    Thread check = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The field is read when the thread runs, not when the dialog was
                            // shown, so a null service at that moment makes the action do nothing.
                            if (mUploadService != null) {
                                mUploadService.startAllIncompletedTasks();
                            }
                        }
                    });
                    check.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        // The empty listener still makes the button close the dialog, which AlertDialog does by
        // default for any button press.
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Shown only when on the mobile connection type with wifi_only set, as decided in
     * onOptionsItemSelected and showActionMenu; confirming calls the force variant instead of
     * startAllIncompletedTasks.
     */
    protected void showStartAllForce3GConfirm() {
        AlertDialog.Builder alertDialog;
        if (QCL_AndroidDevice.isSupportUiRounded())
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this, R.style.qbu_round_corners_dialog);
        else
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this);

        alertDialog.setTitle(R.string.str_start_all_incomplete);
        alertDialog.setMessage(R.string.str_dialog_message_use_3G);
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {
                try {
                    Thread check = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mUploadService != null) {
                                mUploadService.startAllIncompletedTasksForce3G();
                            }
                        }
                    });
                    check.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Reached only from item 1 of showActionMenu, because the options menu has no entry for it.
     */
    protected void showOverwriteAllSkippedConfirmDB() {
        AlertDialog.Builder alertDialog;
        if (QCL_AndroidDevice.isSupportUiRounded())
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this, R.style.qbu_round_corners_dialog);
        else
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this);

        alertDialog.setTitle(R.string.str_overwrite_all_skipped);
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {
                try {
                    Thread check = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mUploadService != null) {
                                mUploadService.startAllOverwriteSkippedTasks();
                            }
                        }
                    });
                    check.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Confirming asks the service to stop every task; like the other actions it returns before the
     * stop is done, and the list refreshes through the upload listener.
     */
    protected void showStopAllConfirmDB() {
        AlertDialog.Builder alertDialog;
        if (QCL_AndroidDevice.isSupportUiRounded())
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this, R.style.qbu_round_corners_dialog);
        else
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this);

        alertDialog.setTitle(R.string.str_stop_all);
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {
                try {
                    Thread check = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mUploadService != null) {
                                mUploadService.stopAllTasks();
                            }
                        }
                    });
                    check.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Removes every task, whatever its state, after confirmation, on a background thread.
     */
    protected void showRemoveAllConfirmDB() {
        AlertDialog.Builder alertDialog;
        if (QCL_AndroidDevice.isSupportUiRounded())
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this, R.style.qbu_round_corners_dialog);
        else
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this);

        alertDialog.setTitle(R.string.str_remove_all);
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {
                try {
                    Thread check = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mUploadService != null) {
                                mUploadService.removeAllTasks();
                            }
                        }
                    });
                    check.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Removes only tasks the service counts as completed, after confirmation, on a background
     * thread.
     */
    protected void showRemoveCompleteConfirmDB() {
        AlertDialog.Builder alertDialog;
        if (QCL_AndroidDevice.isSupportUiRounded())
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this, R.style.qbu_round_corners_dialog);
        else
            alertDialog = new AlertDialog.Builder(UploadCenterActivity.this);

        alertDialog.setTitle(R.string.str_remove_completed);
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {
                try {
                    Thread check = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mUploadService != null) {
                                mUploadService.removeAllCompletedTasks();
                            }
                        }
                    });
                    check.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alertDialog, int which) {

            }
        });

        alertDialog.show();
    }

    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Passing a null KeyEvent can make the key handler throw; that
                // NullPointerException is caught and the activity is closed directly.
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                finish();
            }
        }
    };

    private View.OnClickListener actionMenuEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Any exception while building the menu is logged and the activity is finished
                // instead of staying in a broken state.
                showActionMenu();
            } catch (Exception e) {
                DebugLog.log(e);
                finish();
            }
        }
    };

    private void showActionMenu() {
        // The dialog is built only on the main thread; calls from any other thread return without
        // showing anything.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final CharSequence[] items = {getResources().getString(R.string.str_start_all_incomplete),
                    getResources().getString(R.string.str_overwrite_all_skipped),
                    getResources().getString(R.string.str_stop_all),
                    getResources().getString(R.string.str_remove_all),
                    getResources().getString(R.string.str_remove_completed)};

            // A theme id of 0 lets AlertDialog.Builder fall back to the default alert dialog theme
            // of the context.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    // The index follows the order of the items array: 0 start all, 1 overwrite
                    // skipped, 2 stop all, 3 remove all, 4 remove completed.
                    switch (i) {
                        case 0:
                            // On mobile data with "wifi only" set, ask before forcing the uploads
                            if (CommonResource.checkNetworkAvailable(mContext, mSelServer) && QBW_NetworkUtil.getConnectiveType() == 3) {
                                SharedPreferences preferences = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                                boolean isUseWifiOnly = preferences.getBoolean("wifi_only", false);
                                if (isUseWifiOnly) {
                                    showStartAllForce3GConfirm();
                                } else {
                                    showStartAllConfirmDB();
                                }
                            } else {
                                showStartAllConfirmDB();
                            }
                            break;

                        case 1:
                            showOverwriteAllSkippedConfirmDB();

                            break;

                        case 2:
                            showStopAllConfirmDB();

                            break;

                        case 3:

                            showRemoveAllConfirmDB();

                            break;

                        case 4:

                            showRemoveCompleteConfirmDB();

                            break;

                        default:
                            break;
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Registers the listener, then posts one message at once so the total label and menu are right
     * before the first upload event arrives.
     */
    public void startUpdateProgress() {
        TransferStatusUtil.setOnUploadListener(mOnUploadListener, true);
        mUpdateTotalHandler.sendEmptyMessage(0);
    }

    /**
     * Only unregisters the listener; the total label keeps its last value until the next
     * startUpdateProgress.
     */
    public void stopUpdateProgress() {
        TransferStatusUtil.setOnUploadListener(mOnUploadListener, false);
    }



    /**
     * Built with only a callback, the handler is bound to the looper of the thread that constructs
     * the activity, so its messages are handled there.
     */
    private Handler mUpdateTotalHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mTextViewTotal != null) {
                // The label is the total-task text, then the comma resource, then the count, e.g.
                // with a count of "5" the text ends in that comma followed by 5.
                String str_total_task = getString(R.string.str_total_task) + getString(R.string.comma) + TransferStatusUtil.getUploadTotalCount();
                mTextViewTotal.setText(str_total_task);
            }
            // Makes the framework call onPrepareOptionsMenu again so the actions appear or vanish
            // as the count changes.
            ActivityCompat.invalidateOptionsMenu(UploadCenterActivity.this);
            return true;
        }
    });

    private boolean mStopUpdateProgress = false;
    private OnUploadListener mOnUploadListener = new OnUploadListener() {

        @Override
        public void onUpload(final int taskTotal, int incompleteTask, int downloadingTask, int uploadingTask) {
            mUpdateTotalHandler.sendEmptyMessage(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An event can arrive before onResume has built an adapter, or when the
                    // service was null there, so this returns without touching the list.
                    if (mAdapter == null)
                        return;
                    // With zero tasks the adapter's list is replaced by an empty one, so old rows
                    // disappear; with any other total only a redraw is requested over the list the
                    // adapter already holds.
                    if (taskTotal == 0)
                        mAdapter.setViewList(new ArrayList<>());
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Makes keyboard focus follow the selected row: the child that held focus is made unfocusable
     * and the newly selected view takes focus, which relies on setItemsCanFocus(true) set in
     * onResume.
     */
    AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.log("serverListOnItemSelected - view tag: " + (view != null ? view.getTag() : null) + " position: " + position);
            // The previous child loses focusability so focus does not stay on it once another row
            // is selected.
            if (parent.getFocusedChild() != null)
                parent.getFocusedChild().setFocusable(false);
            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
}
