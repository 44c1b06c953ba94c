/*
 * Reads the account's display name and email from the QID database once, at creation, and shows
 * them in the toolbar and text views. The sign-out button turns into a result that carries the QID
 * and the checkbox state. Going up finishes without setting a result, so the caller gets the
 * default cancel.
 */
package com.lanmetro.base.wrapper.qid;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;

/**
 * Details of one signed-in QID (extra ACCOUNT_INFO) with a sign-out button. Signing out returns
 * RESULT_OK with ACCOUNT_INFO and KEEP_LOGOUT_DEVICE (whether its servers stay in the list); the
 * caller performs the sign-out.
 */
public class QBW_QidDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_activity_qid_detail);
        Toolbar toolbar = findViewById(R.id.qbw_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A missing extra becomes an empty QID, so both the query and the result still get a
        // string.
        final String qid = getIntent().getStringExtra("ACCOUNT_INFO") == null ? "" : getIntent().getStringExtra("ACCOUNT_INFO");
        String displayName = "";
        String email = "";
        QCL_QidInfoDatabaseManager db = QBW_QidHelper.openDatabase(this);
        // Only the first matching row is read; with no row, the name and email stay empty.
        try (Cursor cursor = db.query(qid)) {
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex("qid_display_name"));
                email = cursor.getString(cursor.getColumnIndex("qid_email"));
            }
        } finally {
            // The database is closed even when the query or a column read throws.
            db.close();
        }
        if (getSupportActionBar() != null) {
            // Falls back to the raw QID when no display name is stored; for example, a null or
            // empty name shows the QID itself.
            getSupportActionBar().setTitle(displayName == null || displayName.isEmpty() ? qid : displayName);
        }
        ((TextView) findViewById(R.id.qbw_qid_detail_qid)).setText(qid);
        ((TextView) findViewById(R.id.qbw_qid_detail_email)).setText(email);
        final CheckBox keepDevices = findViewById(R.id.qbw_qid_detail_keep_devices);
        findViewById(R.id.qbw_qid_detail_signout).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("ACCOUNT_INFO", qid);
            // Read when the button is clicked, so the caller gets the checkbox state at that
            // moment, not at creation.
            data.putExtra("KEEP_LOGOUT_DEVICE", keepDevices.isChecked());
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
