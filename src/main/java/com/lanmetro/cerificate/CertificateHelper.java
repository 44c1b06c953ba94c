package com.lanmetro.cerificate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.debugtools.DebugLog;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The NAS certificates the user accepted, kept per NAS (its unique id) in the app's certificate
 * database. A certificate a NAS presents while the user has accepted it for that NAS is held as
 * pending; once the login over SSL succeeds, addWhiteList stores it, and later connections trust
 * exactly that certificate for that NAS.
 */
public class CertificateHelper {
    private static final String DATABASE_NAME = "certificate_db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "accepted_certificate";

    private static Context mContext = null;
    private static final HashMap<String, byte[]> mAccepted = new HashMap<>();
    private static final HashMap<String, byte[]> mPending = new HashMap<>();

    public static synchronized void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Reads the accepted certificates into memory. */
    public static synchronized void loadCertificateFromDB(Context context) {
        if (mContext == null) {
            setContext(context);
        }
        CertificateDatabase db = new CertificateDatabase(mContext);
        try (Cursor cursor = db.getReadableDatabase().query(TABLE, null, null, null, null, null, null)) {
            mAccepted.clear();
            while (cursor.moveToNext()) {
                mAccepted.put(cursor.getString(cursor.getColumnIndexOrThrow("unique_id")),
                        cursor.getBlob(cursor.getColumnIndexOrThrow("certificate")));
            }
        } finally {
            db.close();
        }
        DebugLog.log("CertificateHelper: " + mAccepted.size() + " accepted certificate(s)");
    }

    /** Stores the certificate the NAS presented during the accepted connection as trusted for it. */
    public static synchronized void addWhiteList(String uniqueId) {
        byte[] certificate = uniqueId == null ? null : mPending.remove(uniqueId);
        if (certificate == null) {
            return;
        }
        mAccepted.put(uniqueId, certificate);
        if (mContext == null) {
            return;
        }
        CertificateDatabase db = new CertificateDatabase(mContext);
        try {
            ContentValues values = new ContentValues();
            values.put("unique_id", uniqueId);
            values.put("certificate", certificate);
            values.put("add_time", System.currentTimeMillis());
            db.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    /** Forgets the certificate accepted for the NAS. */
    public static synchronized void removeCertification(String uniqueId, Context context) {
        if (uniqueId == null) {
            return;
        }
        mAccepted.remove(uniqueId);
        mPending.remove(uniqueId);
        CertificateDatabase db = new CertificateDatabase(mContext != null ? mContext : context.getApplicationContext());
        try {
            db.getWritableDatabase().delete(TABLE, "unique_id=?", new String[]{uniqueId});
        } finally {
            db.close();
        }
    }

    /** Whether the certificate is the one accepted for the NAS. */
    public static synchronized boolean isTrusted(String uniqueId, X509Certificate certificate) {
        byte[] accepted = uniqueId == null ? null : mAccepted.get(uniqueId);
        try {
            return accepted != null && Arrays.equals(accepted, certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            return false;
        }
    }

    /** Holds the certificate the NAS presented while the user accepts it, until addWhiteList. */
    public static synchronized void putPending(String uniqueId, X509Certificate certificate) {
        if (uniqueId == null || uniqueId.isEmpty()) {
            return;
        }
        try {
            mPending.put(uniqueId, certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            DebugLog.log(e);
        }
    }

    private static class CertificateDatabase extends SQLiteOpenHelper {
        CertificateDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                    + " (unique_id TEXT PRIMARY KEY, certificate BLOB NOT NULL, add_time INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
