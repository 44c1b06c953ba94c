/*
 * Drives one login at a time from a page, through QBW_SessionManager and the app's
 * QBW_AuthenticationAPI. Each start cancels the previous controller and creates a new one, and
 * every background step keeps the controller it began with. finish drops any result whose
 * controller has been replaced or cancelled, so a superseded thread does not report. relogin runs
 * login on a worker thread, and its outcome goes to handleResult. handleResult either finishes the
 * run or shows a dialog on the UI thread, whose answer leads back into relogin, runStationTask,
 * the two-step flow or finish. mProgressDialog and mSecurityCodeText are written only on the UI
 * thread.
 */
package com.lanmetro.base.wrapper.loginmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_NASControlInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;

import java.util.ArrayList;

/**
 * Runs a login started from a page: shows the progress dialog, tries the server's addresses (or
 * the cloud-link tunnel) in the background, and settles what the NAS answers with the user: wrong
 * account, untrusted certificate, SSL required, two-step verification, station not enabled or not
 * installed. The end result goes to the listener's loginFinished.
 */
public class QBW_NASLoginHandler {

    /** Launch behavior: the app chose the login; a NAS that moved is looked for on the LAN. */
    public static final int LAUNCH_BEHAVIOR_AUTO = 0;
    /** Launch behavior: the user chose the connection; it alone is used. */
    public static final int LAUNCH_BEHAVIOR_USER_CHOICE = 1;

    /**
     * The address name of the item built in openTunnel; its port is the local one the tunnel
     * connection returns.
     */
    private static final String CLOUD_LINK_ADDRESS = "my_qnap_cloud_link";

    private final Activity mActivity;
    private final QBW_AuthenticationAPI mAuthenticationAPI;
    private final boolean mSupportRedirect;
    private final int mLaunchBehavior;
    /**
     * Given to the station install or enable call. On each message it rewrites the progress dialog
     * with the larger of the download and install progress; for example, 40 and 15 show 40.
     */
    private final Handler mProgressHandler;

    /**
     * The controller of the current run. start replaces it, and finish compares against it by
     * identity to tell the current run from stale ones.
     */
    private QBW_CommandResultController mCtx = new QBW_CommandResultController();
    private QBW_LoginStatusListener mListener;
    private QCL_Server mServer;
    /**
     * The address given to start. For tunnel runs, login uses the tunnel's address instead,
     * without storing it here.
     */
    private QCL_IPInfoItem mPreferred;
    private boolean mAutoTryNextMethod;
    private boolean mViaTunnel;
    /**
     * Built by login and reused by verifyTwoStep, so two-step verification must follow a login of
     * the same run.
     */
    private QBW_AuthInfo mAuthInfo;
    private AlertDialog mProgressDialog = null;
    private EditText mSecurityCodeText = null;
    /**
     * Volatile because worker threads write it through finish, while getErrorCode may be called on
     * another thread.
     */
    private volatile int mErrorCode = 0;

    private QBW_NASLoginHandler(Builder builder) {
        mActivity = builder.mActivity;
        mAuthenticationAPI = builder.mAuthenticationAPI;
        mSupportRedirect = builder.mSupportRedirect;
        mLaunchBehavior = builder.mLaunchBehavior;
        // Built on the main looper, so the dialog it updates is touched only on the UI thread; the
        // message's contents are not read.
        mProgressHandler = new Handler(Looper.getMainLooper(), msg -> {
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(mActivity.getString(R.string.qbw_login_installing,
                        Math.max(mCtx.getStationDownloadingProgress(), mCtx.getStationInstallingProgress())));
            }
            return true;
        });
    }

    /**
     * Logs in over the server's addresses, or over ipInfo alone when it has an address.
     * autoTryNextMethod moves on to the next address after a failure.
     */
    public void NASLoginWithUDP(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem ipInfo, boolean autoTryNextMethod) {
        // Passes viaTunnel as false, so the run uses ipInfo or the server's own addresses.
        start(listener, server, ipInfo, autoTryNextMethod, false);
    }

    /**
     * Logs in through the cloud-link tunnel to the server's cloud name.
     */
    public void NASLoginWithTUTK(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem ipInfo) {
        // Tunnel runs pass autoTryNextMethod as false, so they do not move on to other addresses.
        start(listener, server, ipInfo, false, true);
    }

    /**
     * Lets the user pick one of the server's known addresses (or its cloud link) and logs in over
     * it.
     */
    public void showSelectConnectDlg(final QBW_LoginStatusListener listener, final QCL_Server server) {
        // The known addresses come first in the labels and the cloud-link entry comes last, so an
        // index below items.size() picks an address. For example, two addresses plus a link give
        // indexes 0 and 1 for the addresses and 2 for the link.
        final ArrayList<QCL_IPInfoItem> items = QBW_SessionManager.getKnownAddresses(server);
        final boolean hasCloudLink = !QCL_QNAPCommonResource.getVlinkHostName(server).isEmpty();
        final ArrayList<String> labels = new ArrayList<>();
        for (QCL_IPInfoItem item : items) {
            labels.add(item.getAddress() + ":" + item.getPort());
        }
        if (hasCloudLink) {
            labels.add(mActivity.getString(R.string.qbw_login_cloudlink));
        }
        mActivity.runOnUiThread(() -> new AlertDialog.Builder(mActivity)
                .setTitle(R.string.qbw_login_select_connection)
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                    if (which < items.size()) {
                        // A picked address gets setOneTry(true), and autoTryNextMethod is false,
                        // so the run does not move on to other addresses.
                        items.get(which).setOneTry(true);
                        NASLoginWithUDP(listener, server, items.get(which), false);
                    } else {
                        // An empty item is enough, because a tunnel run logs in over the address
                        // openTunnel builds instead.
                        NASLoginWithTUTK(listener, server, new QCL_IPInfoItem());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    /**
     * Stops the running login; the listener is not told.
     */
    public void cancel() {
        // Once the controller is cancelled, finish and handleResult drop whatever the worker
        // thread still returns.
        mCtx.cancel();
        disableProgressDialog();
    }

    /**
     * Can be called from any thread; the dismissal itself runs on the UI thread.
     */
    public void disableProgressDialog() {
        mActivity.runOnUiThread(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        });
    }

    /**
     * Reads the field once into a local, so a dismissal on the UI thread cannot null it between
     * the check and isShowing.
     */
    public boolean progressDialogIsShowing() {
        AlertDialog dialog = mProgressDialog;
        return dialog != null && dialog.isShowing();
    }

    /**
     * The code the last login ended with; 0 for success.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Fills the two-step verification dialog with a code (e.g. pasted from the clipboard).
     */
    public void setSecurtiyCode(final String code) {
        // Posted to the UI thread, and ignored when no two-step dialog is open.
        mActivity.runOnUiThread(() -> {
            if (mSecurityCodeText != null) {
                mSecurityCodeText.setText(code);
            }
        });
    }

    private void start(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem ipInfo, boolean autoTryNextMethod, boolean viaTunnel) {
        // Cancels the previous run first, so finish drops its late results; the fresh controller
        // keeps this run's errors apart.
        mCtx.cancel();
        mCtx = new QBW_CommandResultController();
        mListener = listener;
        mServer = server;
        mPreferred = ipInfo;
        mAutoTryNextMethod = autoTryNextMethod;
        mViaTunnel = viaTunnel;
        // Reset so that getErrorCode reports 0 until this run ends.
        mErrorCode = 0;
        relogin();
    }

    private void relogin() {
        showProgressDialog(R.string.qbw_login_progress);
        final QBW_CommandResultController ctx = mCtx;
        // The thread keeps the controller it was given. After a later start swaps mCtx, this
        // thread's finish calls no longer match and are dropped.
        new Thread(() -> {
            try {
                login(ctx);
            } catch (RuntimeException e) {
                DebugLog.log(e);
                // An unexpected runtime error ends the run with code 2.
                finish(ctx, 2, null);
            }
        }, "nas-login").start();
    }

    private void login(QBW_CommandResultController ctx) {
        // Code 1 ends the run early when the server needs the network and none is available.
        if (QBW_NetworkUtil.needCheckNetwork(mServer) && !QBW_NetworkUtil.networkIsAvailable(mActivity)) {
            finish(ctx, 1, null);
            return;
        }
        QBW_SessionManager manager = QBW_SessionManager.getSingletonObject();
        if (!manager.isInited()) {
            // Later background logins (playback, downloads) go through the same station API.
            manager.init(new QBW_SessionManagerConfiguration.Builder(mActivity).setAuthenticationAPI(mAuthenticationAPI)
                    .setSupportRedirect(mSupportRedirect).build());
        }
        // Looked up for every run, not only tunnel runs, because buildAuthInfo also receives it.
        VlinkController1_1 vlink = QBW_SessionManager.lookUpCloudLink(mActivity, mServer, ctx);
        QCL_IPInfoItem preferred = mPreferred;
        if (mViaTunnel) {
            preferred = openTunnel(vlink);
            if (preferred == null) {
                // A link the cloud account must sign in again for (61) opens its sign-in page.
                finish(ctx, ctx.getCloudWithVlinkStatus() == VlinkController1_1.SEARCH_NEED_SIGNIN ? 61 : 2, null);
                return;
            }
        }
        // The start and end notices bracket the blocking manager.login call; both are sent from
        // this worker thread.
        mListener.notifyOnNasLoginStart(mServer, preferred);
        // The last flag is true only for LAUNCH_BEHAVIOR_AUTO runs that do not use the tunnel.
        mAuthInfo = manager.buildAuthInfo(mActivity, mServer, preferred, vlink, mListener, mAutoTryNextMethod, mSupportRedirect,
                mLaunchBehavior == LAUNCH_BEHAVIOR_AUTO && !mViaTunnel, ctx);
        QCL_Session session = manager.login(mAuthenticationAPI, mAuthInfo, ctx);
        mListener.notifyOnNasLoginEnd(mServer, preferred);
        handleResult(ctx, session);
    }

    /**
     * Opens the tunnel to the relay the cloud link names; the address to log in over, or null.
     */
    private QCL_IPInfoItem openTunnel(VlinkController1_1 vlink) {
        CloudDeviceConnectionInfo info = vlink == null ? null : vlink.getCloudDeviceConnectionInfo();
        // A missing link, an empty relay host or a port of zero or less means there is nothing to
        // connect to.
        if (info == null || info.getRelayHost().isEmpty() || info.getRelayPort() <= 0) {
            return null;
        }
        // The page that started the login holds the tunnel while it is open.
        int port = TutkTunnelWrapper.acquireSingletonObject().connect(info.getRelayHost(), info.getRelayPort());
        TutkTunnelWrapper.releaseSingletonObject();
        // connect returns the local port to log in over; a port of zero or less ends the tunnel
        // attempt.
        if (port <= 0) {
            return null;
        }
        QCL_IPInfoItem item = QBW_SessionManager.newItem(CLOUD_LINK_ADDRESS, String.valueOf(port), QBW_SessionManager.CONNECT_TYPE_CLOUDLINK);
        // Marked one-try, like an address the user picked.
        item.setOneTry(true);
        return item;
    }

    private void handleResult(final QBW_CommandResultController ctx, final QCL_Session session) {
        // A cancelled run stops here without telling the listener, as cancel() documents.
        if (ctx.isCancelled()) {
            return;
        }
        // Each code either ends the run or shows a dialog whose answer later calls finish, relogin
        // or a station task, so the worker thread returns at once.
        switch (ctx.getErrorCode()) {
            case 3:
                // On code 3, cancelling ends the run with 52, and choosing to edit the server ends
                // it with 53.
                ask(ctx, session, R.string.qbw_login_wrong_account, R.string.qbw_login_edit_server, 52, () -> finish(ctx, 53, session));
                break;
            case 129:
                // The server is marked as SSL-only before the user answers, whichever button is
                // chosen.
                mListener.updateServerAsForceSSL(mServer);
                ask(ctx, session, R.string.qbw_login_ssl_required, R.string.qbw_login_edit_server, 52, () -> finish(ctx, 54, session));
                break;
            case 41:
                // On code 41, accepting sets the certificate pass on the server and runs the whole
                // login again; cancelling ends the run with 52.
                ask(ctx, session, R.string.qbw_login_certificate, R.string.qbw_login_continue, 52, () -> {
                    mServer.setSslCertificatePass(true);
                    relogin();
                });
                break;
            case 49:
                showTwoStepDialog(ctx, session);
                break;
            case 74:
                // The two-step sign-in left a token; the station login is made again with it.
                relogin();
                break;
            case 20:
                ask(ctx, session, R.string.qbw_login_station_not_enabled, R.string.qbw_login_enable, 52, () -> runStationTask(ctx, false));
                break;
            case 37:
                // Unlike the other prompts, cancelling here ends the run with 37 rather than 52,
                // as loginFinished documents.
                ask(ctx, session, R.string.qbw_login_station_not_installed, R.string.qbw_login_install, 37, () -> runStationTask(ctx, true));
                break;
            default:
                // Any other code, including 0 for success, goes straight to the listener.
                finish(ctx, ctx.getErrorCode(), session);
                break;
        }
    }

    /**
     * Installs or enables the station on the NAS of the failed login, then logs in again.
     */
    private void runStationTask(final QBW_CommandResultController ctx, final boolean install) {
        showProgressDialog(install ? R.string.qbw_login_install : R.string.qbw_login_enable);
        new Thread(() -> {
            // The NAS is reached at the last IP and port the failed login used, read from the same
            // controller.
            QCL_NASControlInfo nasInfo = new QCL_NASControlInfo(ctx.getLastConnectionIP(), ctx.getLastConnectionPort(), mServer);
            boolean done = install ? mAuthenticationAPI.installStation(nasInfo, "", ctx, mProgressHandler)
                    : mAuthenticationAPI.enableStation(nasInfo, ctx, mProgressHandler);
            // A cancel during the long install or enable drops its outcome.
            if (ctx.isCancelled()) {
                return;
            }
            if (done) {
                relogin();
            } else {
                // On failure, the run reports the code that led to the task: 37 for install, 20
                // for enable.
                finish(ctx, install ? 37 : 20, null);
            }
        }, "nas-station").start();
    }

    /**
     * Asks the user about a failed login: the positive answer runs onPositive, the negative one
     * ends the login with cancelCode.
     */
    private void ask(final QBW_CommandResultController ctx, final QCL_Session session, final int messageId, final int positiveId,
                     final int cancelCode, final Runnable onPositive) {
        mActivity.runOnUiThread(() -> {
            // Runs on the UI thread, so the progress dialog does not stay open under the question.
            dismissProgress();
            // The dialog is not cancelable, so it can be closed only through its two buttons.
            new AlertDialog.Builder(mActivity)
                    .setTitle(mServer.getName())
                    .setMessage(messageId)
                    .setCancelable(false)
                    .setPositiveButton(positiveId, (dialog, which) -> onPositive.run())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish(ctx, cancelCode, session))
                    .show();
        });
    }

    private void showTwoStepDialog(final QBW_CommandResultController ctx, final QCL_Session session) {
        showTwoStepDialog(ctx, session, R.string.qbw_login_two_step_message);
    }

    private void showTwoStepDialog(final QBW_CommandResultController ctx, final QCL_Session session, final int messageId) {
        mActivity.runOnUiThread(() -> {
            dismissProgress();
            // A new input is created each time the dialog opens and is published in
            // mSecurityCodeText, so setSecurtiyCode can fill it; any button that closes the dialog
            // clears the field again.
            final EditText input = new EditText(mActivity);
            input.setId(R.id.qbw_login_two_step_code);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setHint(R.string.qbw_login_two_step_hint);
            mSecurityCodeText = input;
            mListener.notifyTwoStepVerification(true);
            // One handler serves all three buttons. Verify sends the trimmed code as method 1, the
            // neutral button opens the other methods, and cancel ends the run with 52.
            DialogInterface.OnClickListener closed = (dialog, which) -> {
                mSecurityCodeText = null;
                mListener.notifyTwoStepVerification(false);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    verifyTwoStep(ctx, 1, input.getText().toString().trim());
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    showOtherTwoStepMethods(ctx, session);
                } else {
                    finish(ctx, 52, session);
                }
            };
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.qbw_login_two_step_title)
                    .setMessage(messageId)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton(R.string.qbw_login_verify, closed)
                    .setNeutralButton(R.string.qbw_login_two_step_other, closed)
                    .setNegativeButton(android.R.string.cancel, closed)
                    .show();
        });
    }

    /**
     * The emergency ways to pass the two-step verification: a code sent by email, or the answer to
     * the account's security question.
     */
    private void showOtherTwoStepMethods(final QBW_CommandResultController ctx, final QCL_Session session) {
        // Runs on the UI thread from the dialog's click. Cancelling this chooser, by back or an
        // outside tap, reopens the code dialog so the run does not stall.
        new AlertDialog.Builder(mActivity)
                .setItems(new CharSequence[]{mActivity.getString(R.string.qbw_login_send_code_by_mail),
                        mActivity.getString(R.string.qbw_login_security_question)}, (dialog, which) -> {
                    if (which == 0) {
                        sendCodeByMail(ctx, session);
                    } else {
                        askSecurityQuestion(ctx, session);
                    }
                })
                .setOnCancelListener(dialog -> showTwoStepDialog(ctx, session))
                .show();
    }

    private void sendCodeByMail(final QBW_CommandResultController ctx, final QCL_Session session) {
        new Thread(() -> {
            // The request blocks, so it runs on its own thread. A result of 1 counts as sent, and
            // either way the code dialog opens again for the user to enter the mailed code.
            final int sent = mAuthenticationAPI.sendSecurityCodeByMail(mServer, ctx);
            mActivity.runOnUiThread(() -> {
                Toast.makeText(mActivity, sent == 1 ? R.string.qbw_login_code_sent : R.string.qbw_login_code_not_sent, Toast.LENGTH_LONG).show();
                showTwoStepDialog(ctx, session);
            });
        }, "nas-two-step-mail").start();
    }

    private void askSecurityQuestion(final QBW_CommandResultController ctx, final QCL_Session session) {
        new Thread(() -> {
            final String question = mAuthenticationAPI.getSecurityQuestion(mServer, ctx);
            mActivity.runOnUiThread(() -> {
                // With no question to show, the user is returned to the code dialog.
                if (question == null || question.isEmpty()) {
                    Toast.makeText(mActivity, R.string.qbw_login_security_question_unavailable, Toast.LENGTH_LONG).show();
                    showTwoStepDialog(ctx, session);
                    return;
                }
                final EditText answer = new EditText(mActivity);
                answer.setId(R.id.qbw_login_security_answer);
                // The answer is sent untrimmed as method 0, unlike the code; cancelling returns
                // the user to the code dialog.
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.qbw_login_security_question)
                        .setMessage(question)
                        .setView(answer)
                        .setCancelable(false)
                        .setPositiveButton(R.string.qbw_login_verify, (dialog, which) -> verifyTwoStep(ctx, 0, answer.getText().toString()))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> showTwoStepDialog(ctx, session))
                        .show();
            });
        }, "nas-two-step-question").start();
    }

    /**
     * Sends the code (method 1) or the security answer (method 0) and settles the result.
     */
    private void verifyTwoStep(final QBW_CommandResultController ctx, final int method, final String value) {
        showProgressDialog(R.string.qbw_login_progress);
        new Thread(() -> {
            // The value travels on the controller passed to loginTwoStepVerification. The error
            // code is cleared first, so a 49 left over from before cannot be taken for this
            // attempt's result.
            if (method == 0) {
                ctx.setSecurityAnswer(value);
            } else {
                ctx.setSecurityCode(value);
            }
            ctx.setErrorCode(0);
            QCL_Session session = mAuthenticationAPI.loginTwoStepVerification(mAuthInfo, ctx, method);
            QBW_SessionManager.getSingletonObject().keepIfLoggedIn(session, mServer, ctx);
            if (ctx.getErrorCode() == 49 && !ctx.isCancelled()) {
                // The NAS refused the code or answer: ask again, saying so.
                showTwoStepDialog(ctx, session, R.string.qbw_login_two_step_wrong);
            } else {
                // Any other result goes through handleResult; for example, 74 there starts the
                // login again.
                handleResult(ctx, session);
            }
        }, "nas-two-step").start();
    }

    private void finish(QBW_CommandResultController ctx, int code, QCL_Session session) {
        // Drops results from a replaced or cancelled run, which is why every background step
        // carries its own controller.
        if (ctx != mCtx || ctx.isCancelled()) {
            return;
        }
        mErrorCode = code;
        // The listener always gets a session that has a server: an empty one when none came back,
        // for example on a cancel (52) or a network failure (1).
        QCL_Session result = session == null ? new QCL_Session() : session;
        if (result.getServer() == null) {
            result.setServer(mServer);
        }
        mListener.loginFinished(code, result, ctx);
    }

    private void showProgressDialog(final int messageId) {
        mActivity.runOnUiThread(() -> {
            dismissProgress();
            // The controller is read when the dialog is shown, so cancelling the dialog ends the
            // run that was current at that moment.
            final QBW_CommandResultController ctx = mCtx;
            mProgressDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(messageId)
                    .setCancelable(true)
                    .setOnCancelListener(dialog -> {
                        mProgressDialog = null;
                        finish(ctx, 52, null);
                        ctx.cancel();
                    })
                    .show();
        });
    }

    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * setQBW_AuthenticationAPI has no default, and login passes that API to the session manager
     * and also calls it directly, so it must be set before create.
     */
    public static class Builder {
        private final Activity mActivity;
        private QBW_AuthenticationAPI mAuthenticationAPI;
        private boolean mSupportRedirect = false;
        /**
         * Defaults: redirects are not followed, and the launch behavior is automatic.
         */
        private int mLaunchBehavior = LAUNCH_BEHAVIOR_AUTO;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI api) {
            mAuthenticationAPI = api;
            return this;
        }

        /**
         * Whether a redirect the NAS answers with is followed.
         */
        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        /**
         * LAUNCH_BEHAVIOR_AUTO or LAUNCH_BEHAVIOR_USER_CHOICE.
         */
        public Builder setLaunchBehavior(int launchBehavior) {
            mLaunchBehavior = launchBehavior;
            return this;
        }

        public QBW_NASLoginHandler create() {
            return new QBW_NASLoginHandler(this);
        }
    }
}
