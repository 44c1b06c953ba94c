/*
 * Copies a TrueType font bundled in the app's assets into a hidden folder on external storage, and
 * keeps a small text file beside it that records which font version was written. getInstance
 * creates one shared instance and deInitialize tears it down. initialize starts a background
 * thread that holds the instance lock while it resolves the folder, reads or writes the version
 * file, and copies the asset when the font is absent or the stored version calls for an upgrade.
 * The thread's steps fill fontFolder, versionFile, upgradeVersion and fontFile in that order, and
 * each later step relies on the fields set before it.
 */
package com.zendavel.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SubTitleFontUtils {

    /**
     * Holds the single instance. The Context passed on the first getInstance call is the one kept
     * until deInitialize clears it.
     */
    private static SubTitleFontUtils sInstance;

    private Context context;
    /**
     * Captured when the instance is constructed; the font folder path is built under this
     * directory.
     */
    private File externalStoragePath = Environment.getExternalStorageDirectory();
    private File fontFolder;
    private File fontFile;
    private File versionFile;
    /**
     * Set only by initializeFontVersionFile from the stored version. It stays false when the
     * version file is being created for the first time.
     */
    private boolean upgradeVersion = false;

    private final static String TAG = "[SubTitleFontUtils] ";
    private final static String FONT_VERSION = "1.0.0";
    /**
     * Relative path that is joined onto externalStoragePath; the leading dot marks the last
     * segment as a hidden folder.
     */
    private final static String FONT_FOLDER_PATH = "/Android/data/.com.zendavel";
    private final static String FONT_STYLE_NAME = "unifont-7.0.06.ttf";
    private final static String FONT_VERION_NOTES_NAME = "version.txt";
    private final static String ASSETS_FONT_PATH = "fonts/"+FONT_STYLE_NAME;

    private SubTitleFontUtils(Context context){
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their argument.
     */
    public static synchronized SubTitleFontUtils getInstance(Context mContext) {
        if (sInstance == null) {
            sInstance = new SubTitleFontUtils(mContext);
        }
        return sInstance;
    }

    /**
     * After this runs, the next getInstance call builds a new instance that resolves the storage
     * path again.
     */
    public static synchronized void deInitialize() {
        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }

    /**
     * Synchronized on the instance, so it waits for a running initialize thread, which holds the
     * same lock, before clearing the file references.
     */
    private synchronized void release() {
        externalStoragePath = null;
        fontFile = null;
        fontFolder = null;
        versionFile = null;
    }


    /**
     * Returns at once and does the work on a new thread. Each call starts its own thread, and
     * overlapping calls are serialized by the instance lock.
     */
    public void initialize(){
        DebugLog.log(TAG+ "initialize");

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SubTitleFontUtils.this) {
                // Must run first, because every later step builds its paths from fontFolder.
                initializeFontFolder();

                // Runs before the existence check so that upgradeVersion is already set for
                // isUpgrade below.
                initializeFontVersionFile();

                // Besides answering, isSubTitleFileExisted assigns fontFile, which the delete
                // below relies on.
                if(!isSubTitleFileExisted()){
                    setUpSubTitleFont();
                }else{
                    DebugLog.log(TAG+", The font file had been existed!");
                    if(isUpgrade()){
                        DebugLog.log(TAG+", The font version should be upgraded");
                        if(fontFolder != null){
                            // Removes the existing font before a new copy is written to the same
                            // path.
                            fontFile.delete();
                        }
                        DebugLog.log(TAG+", update new version font file.");
                        setUpSubTitleFont();
                    }
                }
                }
            }
        }).start();

    }

    private void setUpSubTitleFont() {
        DebugLog.log(TAG+ "setUpSubTitleFont");
        // A null stream means the asset could not be opened, and nothing is copied in that case.
        InputStream mStream = getFontFromAsset(context);
        if (mStream != null) {
            copyFileToStorage(mStream);
        } else {
            DebugLog.logE(TAG + " Can't find the font file in project.");
        }
    }

    /**
     * An IOException is only printed and comes back as a null stream, which setUpSubTitleFont
     * checks for.
     */
    private InputStream getFontFromAsset(Context context) {
        InputStream inputStream = null;
        AssetManager assetManager = context.getAssets();

        try {
            inputStream = assetManager.open(ASSETS_FONT_PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }


    /**
     * Returns the written file, or null when a read or write fails; in that case the partly
     * written file is deleted.
     */
    private File copyFileToStorage(InputStream input) {
        File dest = null;
        OutputStream output = null;

        try {
            String destName = fontFolder.getAbsolutePath() +"/"+ FONT_STYLE_NAME;
            dest = new File(destName);
            output = new FileOutputStream(dest);

            // Copies in 1 KB chunks until read reports no more bytes.
            byte[] buf = new byte[1024];
            int len;

            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            output.close();
            input.close();

        } catch (IOException ex) {
            closeQuietly(output);
            if (dest != null) {
                dest.delete();
            }
            dest = null;
        } finally {
            closeQuietly(output);
            closeQuietly(input);
        }
        return dest;
    }

    /**
     * Accepts null and ignores close failures, so it can run in finally blocks without replacing
     * the outcome already decided.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }



    /**
     * Returns true when the folder already exists or was just created. Either way fontFolder is
     * assigned before the return.
     */
    private boolean initializeFontFolder() {
        fontFolder  = new File(externalStoragePath, FONT_FOLDER_PATH);

        if(fontFolder.exists())
        {
            return true;
        }

        return fontFolder.mkdirs();
    }

    /**
     * Stores fontFile as a side effect, and initialize later deletes through that reference.
     */
    private boolean isSubTitleFileExisted(){
        fontFile = new File(fontFolder.getAbsolutePath()+"/"+FONT_STYLE_NAME);
        if (fontFile.exists()) {
            return true;
        } else {

            return false;
        }
    }

    /**
     * Sets versionFile even when the file is absent, so the caller can then create the file at
     * that path.
     */
    private boolean isVersionFileExisted(){
        versionFile = new File(fontFolder.getAbsolutePath() + "/" + FONT_VERION_NOTES_NAME);
        if (versionFile.exists()) {
            return true;
        } else {

            return false;
        }
    }

    /**
     * A missing version file is created holding FONT_VERSION and leaves upgradeVersion false. An
     * existing one is rewritten only when isFontVersonUpdate returns true. Write failures are only
     * printed.
     */
    private void initializeFontVersionFile(){

        if(isVersionFileExisted()){
            upgradeVersion = isFontVersonUpdate(versionFile);
            DebugLog.log(TAG + ", upgradeVersion:"+upgradeVersion);
            if(upgradeVersion){
                try {
                    writeVersionToFile(versionFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }else {
            try {
                writeVersionToFile(versionFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If reading fails, the empty string is compared instead. The result is true when the
     * comparison utility returns a positive value for the stored version against FONT_VERSION.
     */
    private boolean isFontVersonUpdate(File file) {
        String version = "";
        try {
            version = readVersionFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return QCL_FirmwareParserUtil.compareNASFWversion(version, FONT_VERSION) > 0;
    }


    /**
     * Overwrites the file, because append is false, with FONT_VERSION and a line separator.
     * Closing the buffered writer also closes the FileWriter beneath it.
     */
    private void writeVersionToFile(File file) throws IOException {

        FileWriter fw = new FileWriter(file, false);
        BufferedWriter bw = new BufferedWriter(fw);
        try {
            bw.write(FONT_VERSION);
            bw.newLine();
        } finally {
            bw.close();
        }

    }

    /**
     * Returns only the first line, or null when the file is empty.
     */
    private String readVersionFromFile(File file) throws IOException {
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        try {
            String readData = br.readLine();
            DebugLog.log(TAG +"----readData:"+readData);
            return readData;
        } finally {
            br.close();
        }
    }



    private boolean isUpgrade() {
        return upgradeVersion;
    }

}
