package com.zendavel.qmusic.serverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;

/**
 * Add or edit one stored server: name, address, port, account, SSL and whether the password is
 * remembered. Saving returns RESULT_OK, or RESULT_SAVED_AND_LOGIN when the caller should log in to
 * the saved server right away (a new server, or one opened after a failed login). Without a server
 * list page (first launch), saving opens that page to log in to the saved server.
 */
public class EditServerActivity extends AppCompatActivity {

    /** Result: saved, log in to it now. The saved server is the first of the stored list. */
    public static final int RESULT_SAVED_AND_LOGIN = 100;
    /** Login error shown on the page: the NAS refused the user name or password. */
    public static final int LOGIN_ERROR_WRONG_ACCOUNT = 1;
    /** Login error shown on the page: the NAS accepts only SSL connections. */
    public static final int LOGIN_ERROR_SSL_REQUIRED = 2;

    private static final String EXTRA_SERVER = "server";
    private static final String EXTRA_NEW_SERVER = "new_server";
    private static final String EXTRA_LOGIN_ERROR = "login_error";
    private static final String DEFAULT_PORT = "8080";
    private static final String DEFAULT_SSL_PORT = "443";

    private QCL_Server mServer;
    private boolean mIsNewServer;
    private int mLoginError;
    private EditText mName, mHost, mPort, mUsername, mPassword;
    private CheckBox mSsl, mRememberPassword;

    /**
     * server prefills the form (null for an empty one); isNewServer saves it as a new entry;
     * loginError is 0 or one of the LOGIN_ERROR_* values to explain why the page opened.
     */
    public static Intent createIntent(Context context, QCL_Server server, boolean isNewServer, int loginError) {
        Intent intent = new Intent(context, EditServerActivity.class);
        if (server != null) {
            intent.putExtra(EXTRA_SERVER, server);
        }
        intent.putExtra(EXTRA_NEW_SERVER, isNewServer);
        intent.putExtra(EXTRA_LOGIN_ERROR, loginError);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_server);
        mServer = getIntent().getParcelableExtra(EXTRA_SERVER);
        mIsNewServer = getIntent().getBooleanExtra(EXTRA_NEW_SERVER, mServer == null);
        mLoginError = getIntent().getIntExtra(EXTRA_LOGIN_ERROR, 0);
        if (mServer == null) {
            mServer = new QCL_Server();
        }

        Toolbar toolbar = findViewById(R.id.edit_server_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(mIsNewServer ? R.string.edit_server_title_add : R.string.edit_server_title_edit);
        }
        mName = findViewById(R.id.edit_server_name);
        mHost = findViewById(R.id.edit_server_host);
        mPort = findViewById(R.id.edit_server_port);
        mUsername = findViewById(R.id.edit_server_username);
        mPassword = findViewById(R.id.edit_server_password);
        mSsl = findViewById(R.id.edit_server_ssl);
        mRememberPassword = findViewById(R.id.edit_server_remember_password);

        mName.setText(mServer.getName());
        mHost.setText(mServer.getHost());
        mPort.setText(mServer.getPort());
        mUsername.setText(mServer.getUsername());
        mPassword.setText(mServer.getPassword());
        mSsl.setChecked(mServer.isSSL() || mLoginError == LOGIN_ERROR_SSL_REQUIRED);
        mRememberPassword.setChecked(!"0".equals(mServer.getDoRememberPassword()));
        mSsl.setOnCheckedChangeListener((button, checked) -> swapDefaultPort(checked));

        TextView message = findViewById(R.id.edit_server_message);
        if (mLoginError == LOGIN_ERROR_WRONG_ACCOUNT) {
            message.setText(R.string.edit_server_error_wrong_account);
            mPassword.requestFocus();
        } else if (mLoginError == LOGIN_ERROR_SSL_REQUIRED) {
            message.setText(R.string.edit_server_error_ssl_required);
            swapDefaultPort(true);
        }
        message.setVisibility(mLoginError == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.edit_server_save).setOnClickListener(v -> save());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the port between the NAS's plain and SSL system ports when it shows the other one.
     */
    private void swapDefaultPort(boolean ssl) {
        String port = mPort.getText().toString().trim();
        String plain = mServer.getSystemPort().isEmpty() ? DEFAULT_PORT : mServer.getSystemPort();
        String secure = mServer.getSystemSSLPort().isEmpty() ? DEFAULT_SSL_PORT : mServer.getSystemSSLPort();
        if (port.isEmpty() || port.equals(ssl ? plain : secure)) {
            mPort.setText(ssl ? secure : plain);
        }
    }

    private void save() {
        String host = mHost.getText().toString().trim();
        String port = mPort.getText().toString().trim();
        if (host.isEmpty()) {
            mHost.setError(getString(R.string.edit_server_error_host));
            return;
        }
        if (port.isEmpty()) {
            port = mSsl.isChecked() ? DEFAULT_SSL_PORT : DEFAULT_PORT;
        }
        int portNumber;
        try {
            portNumber = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            portNumber = 0;
        }
        if (portNumber < 1 || portNumber > 65535) {
            mPort.setError(getString(R.string.edit_server_error_port));
            return;
        }
        String name = mName.getText().toString().trim();
        mServer.setName(name.isEmpty() ? host : name);
        mServer.setHost(host);
        mServer.setPort(String.valueOf(portNumber));
        mServer.setSSL(mSsl.isChecked() ? "1" : "0");
        mServer.setUsername(mUsername.getText().toString().trim());
        mServer.setPassword(mPassword.getText().toString());
        mServer.setRememberPassword(mRememberPassword.isChecked() ? "1" : "0");
        mServer.updateModifiedTime();

        QBW_ServerController controller = new QBW_ServerController(this);
        if (mIsNewServer) {
            mServer.setUniqueID("");
            controller.newServer(mServer);
        } else {
            controller.updateServer(mServer.getUniqueID(), mServer);
        }
        if (!ServerLoginActivity.activityIsRunning()) {
            // Reached from the first-launch search page: the server list page does not exist yet,
            // so it is opened to log in to the server just saved.
            CommonResource.initServerLogin(this);
            Intent intent = ServerLoginActivity.createIntent(this);
            intent.setAction(ServerLoginActivity.ACTION_NAVIGATELOGIN_LOGIN_IMMEDIATELY);
            startActivity(intent);
        }
        setResult(mIsNewServer || mLoginError != 0 ? RESULT_SAVED_AND_LOGIN : Activity.RESULT_OK);
        finish();
    }
}
