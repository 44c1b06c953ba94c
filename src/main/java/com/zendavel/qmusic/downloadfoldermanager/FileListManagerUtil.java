/*
 * Static helpers for the local download folder and its file lists. They resolve and check the
 * configured download path, compare folder usage against a limit picked by index from the
 * limit_value resource array, and read and store that index under "folder_size" in the
 * "filelist_manager_preferences" store. They also list a folder's contents as QCL_AudioEntry
 * items, filled from the downloaded-audio database or from embedded metadata, and sort such lists
 * by a type and direction kept in the same preferences. State shared through static fields: a file
 * list and folder path held for other callers, and the MIME table parsed once from R.xml.mimetypes
 * and cached. In every limit comparison a configured limit of 0 switches the check off.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.setting.SystemConfig;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import lombok.SneakyThrows;

import org.openintent.filemanager.util.MimeTypeParser;
import org.openintent.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class FileListManagerUtil
{
    public static boolean SUPPORT_ACTION_HOME_KEY_TO_FINISH = true;
    /**
     * Held by reference as given to setFileList; nothing here copies or changes it.
     */
    private static ArrayList <QCL_AudioEntry> fileList = null;
    /**
     * Path segments joined by getCurrentFolderPath; setCurrentFolderPath must be called first.
     */
    private static LinkedList<String> currentFolderPath = null;
    private final static String TAG = "FileListManagerUtil - ";
    /**
     * Filled on the first getMimeTypes call and then reused for every context for the life of the
     * process.
     */
    private static MimeTypes mMimeTypes = null;

    public static void setFileList(ArrayList <QCL_AudioEntry> list)
    {
        fileList = list;
    }

    public static ArrayList <QCL_AudioEntry> getFileList()
    {
        return fileList;
    }

    public static void setCurrentFolderPath(LinkedList<String> folderPath)
    {
        currentFolderPath = folderPath;
    }

    /**
     * Segments are concatenated with no separator added, so each must carry its own slashes, e.g.
     * ["/sdcard/", "Music/"] gives "/sdcard/Music/". An empty list gives "", and a null list
     * throws NullPointerException.
     */
    public static String getCurrentFolderPath()
    {
        String path = "";
        for(Iterator<String> iter = currentFolderPath.iterator() ; iter.hasNext(); )
        {
            path += iter.next();
        }

        return path;
    }

    /**
     * A null file gives null rather than throwing; otherwise a file-scheme Uri for the file.
     */
    public static Uri getUri(QCL_File file) {
        if (file != null) {
            return Uri.fromFile(file);
        } else {
            return null;
        }
    }

    /**
     * Adds one slash only when curdir lacks a trailing one, so "/a" + "b" and "/a/" + "b" both
     * give "/a/b". A null curdir throws NullPointerException.
     */
    public static QCL_File getFile(Context context, String curdir, String file) {
        String separator = "/";
        if (curdir.endsWith("/")) {
            separator = "";
        }
        return new QCL_File(context, curdir + separator + file);
    }

    public static QCL_File getFile(Context context, QCL_File curdir, String file) {
        return getFile(context, curdir.getAbsolutePath(), file);
    }

    public static String getDefaultDownloadPath(Context context)
    {
        return QBW_ChooseFolderWithPermission.getDefaultDownloadPath(context, null);
    }

    public static String getDownloadPath(Context context)
    {
        return QBW_ChooseFolderWithPermission.getDownloadPath(context, null);
    }

    /**
     * When "download_folder_path" was never written, the fallback is the default itself, so the
     * result is true. The comparison is exact, so "/x" and "/x/" count as different.
     */
    public static boolean isSetToDefaultDownloadPath(Context context)
    {
        String default_sdcard_path = getDefaultDownloadPath(context);
        String usedPath = context.getSharedPreferences("filelist_manager_preferences", context.MODE_PRIVATE).getString("download_folder_path" , default_sdcard_path);
        return (usedPath.compareTo(default_sdcard_path) == 0);
    }

    /**
     * Returns false only when the folder exists, the limit at droplistItemIndex is nonzero, and
     * the current folder size plus downloadingFileSize exceeds it. Example: limit 1000, folder
     * 800, download 300 gives 1100 > 1000, so false. A missing folder or any exception, such as a
     * bad index or a non-numeric array entry, gives true.
     */
    public static boolean downloadFolderUsedSizeLessThanLimitedValue(Context context, long downloadingFileSize, int droplistItemIndex)
    {
        try
        {
            QCL_File path = new QCL_File(context, getDownloadPath(context));

            if(path.exists())
            {
                long configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[droplistItemIndex]);
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                long pathSize = QCL_FileSizeConvert.getFileListSize(path);
                if( ((downloadingFileSize + pathSize) > configavailable) && (configavailable != 0) )
                {
                    DebugLog.log("adjustSize: " + downloadingFileSize + ", pathSize: " + pathSize + ", configavailable: " + configavailable);
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        return true;
    }

    /**
     * Strips one trailing slash before the empty test, so a path of "/" becomes "" and is reported
     * unavailable. Only checks existence and never creates the folder. This method has no try
     * block, so a null path throws.
     */
    public static boolean checkDownloadFolderAvailable(Context context)
    {
        String downloadPath = getDownloadPath(context);
        if(downloadPath.length() > 0 && downloadPath.charAt(downloadPath.length()-1)=='/')
        {
            downloadPath = downloadPath.substring(0, downloadPath.length()-1);
        }

        if(TextUtils.isEmpty(downloadPath))
        {
            return false;
        }

        QCL_File downloadFile = new QCL_File(context.getApplicationContext(), downloadPath);
        if(!downloadFile.exists())
        {
            return false;
        }

        return true;
    }

    /**
     * Uses the same slash and empty handling as checkDownloadFolderAvailable, but creates a
     * missing folder and reports whether it exists afterwards. A folder that already existed gives
     * true, and any exception, including a null path, gives false.
     */
    public static boolean ensureDownloadFolderExist(Context context)
    {
        try
        {
            String downloadPath = getDownloadPath(context);
            if(downloadPath.length() > 0 && downloadPath.charAt(downloadPath.length()-1)=='/')
            {
                downloadPath = downloadPath.substring(0, downloadPath.length()-1);
            }

            if(TextUtils.isEmpty(downloadPath))
            {
                return false;
            }

            QCL_File downloadFile = new QCL_File(context.getApplicationContext(), downloadPath);
            if(!downloadFile.exists())
            {
                downloadFile.mkdirs();
                return downloadFile.exists();
            }
        }
        catch (Exception ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Same test as downloadFolderUsedSizeLessThanLimitedValue, but it measures the given file and
     * reads the limit index from "folder_size", defaulting to 0. A null or missing file, or any
     * outer exception, gives true.
     */
    public static boolean checkFolderUsedSizeLessThanLimitedValue(Context context, long downloadingFileSize, QCL_File file)
    {
        try
        {
            if(file != null && file.exists())
            {
                int droplistItemIndex = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("folder_size", 0);
                long configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[droplistItemIndex]);
                long pathSize = 0;

                // If measuring fails, pathSize stays 0, so only downloadingFileSize is compared
                // with the limit.
                try
                {
                    pathSize = QCL_FileSizeConvert.getFileListSize(file);
                }
                catch(Exception ex)
                {
                    DebugLog.log(ex);
                }

                if( ((downloadingFileSize + pathSize) > configavailable) && (configavailable != 0) )
                {
                    DebugLog.log("adjustSize: " + downloadingFileSize + ", pathSize: " + pathSize + ", configavailable: " + configavailable);
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        return true;
    }

    /**
     * Returns a status code: 4 when the folder cannot be created, 3 when the volume has no free
     * space, 2 when free space is below a nonzero limit, 1 when folder size plus the download
     * exceeds a nonzero limit, and 0 otherwise. Example: limit 1000, free 5000, folder 800,
     * download 300 gives 1.
     */
    public static int checkDownloadFolderAvailableSize(Context context, long downloadingFileSize)
    {
        // This method has no outer try, so a bad "folder_size" index or a non-numeric limit_value
        // entry throws to the caller. A missing folder is created as a side effect.
        QCL_File path = new QCL_File(context, getDownloadPath(context));
        if(!path.exists())
        {
            path.mkdirs();
        }

        if(path.exists())
        {
            int droplistItemIndex = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("folder_size", 0);
            long configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[droplistItemIndex]);

            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();

            // Free bytes on the volume are the block size times the available blocks, e.g. 4096 ×
            // 1000 = 4,096,000.
            long availableSize = blockSize*availableBlocks;
            long pathSize = 0;

            try
            {
                pathSize = QCL_FileSizeConvert.getFileListSize(path);
            }
            catch(Exception ex)
            {
                DebugLog.log(ex);
            }

            // The checks are tested in this order, so an empty volume reports 3 even when the
            // limit would also be exceeded.
            if(availableSize == 0)
            {
                return 3;
            }
            else if( (availableSize < configavailable) && (configavailable != 0) )
            {
                return 2;
            }
            else if( ((downloadingFileSize + pathSize) > configavailable) && (configavailable != 0) )
            {
                DebugLog.log("adjustSize: " + downloadingFileSize + ", pathSize: " + pathSize + ", configavailable: " + configavailable);
                return 1;
            }

            return 0;
        }
        else
        {
            return 4;
        }
    }

    /**
     * Joins the limit_droplist and limit_droplist_unit entries at the stored index with no
     * separator, so "A" and "B" give "AB". Any failure, such as an index outside either array,
     * gives "".
     */
    public static String getDownloadFolderLimitedValueString(Context context)
    {
        String limitedValueString = "";
        try
        {
            int itemIndex = FileListManagerUtil.getDownloadFolderLimitedValue(context, 0);
            String[] droplistSample = context.getResources().getStringArray(R.array.limit_droplist);
            String[] droplistSampleUnit = context.getResources().getStringArray(R.array.limit_droplist_unit);
            limitedValueString = droplistSample[itemIndex]+droplistSampleUnit[itemIndex];
        }
        catch(Exception ex)
        {
            DebugLog.log(ex);
        }
        return limitedValueString;
    }

    /**
     * Only type 0 is handled; any other type, or any exception, returns 0. The default index is
     * the position in SystemConfig.LIMIT_FOLDER_SIZE whose value is 500, or Integer.MAX_VALUE when
     * QCL_BoxServerUtil.isTASDevice() is true. If nothing matches, the default stays 0, and a
     * stored "folder_size" always overrides it.
     */
    public static int getDownloadFolderLimitedValue(Context context, int type)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
            if(type == 0)
            {
                int AUTO_FOLDER_LIMITED_SIZE = 500;
                if(QCL_BoxServerUtil.isTASDevice())
                {
                    AUTO_FOLDER_LIMITED_SIZE = Integer.MAX_VALUE;
                }
                int default_folder_size = 0;
                for(int i=0; i < SystemConfig.LIMIT_FOLDER_SIZE.length; i++)
                {
                    if(AUTO_FOLDER_LIMITED_SIZE == SystemConfig.LIMIT_FOLDER_SIZE[i])
                    {
                        default_folder_size = i;
                        break;
                    }
                }

                return prefs.getInt("folder_size", default_folder_size);
            }
        }
        catch(Exception ex)
        {
            DebugLog.log(ex);
        }

        return 0;
    }

    /**
     * An index outside limit_droplist is clamped to its last entry, e.g. -1 or 7 with 5 entries
     * gives 4. The readers index limit_value with the stored value, so both arrays must have the
     * same length. Only type 0 writes, and commit() writes synchronously.
     */
    public static void setDownloadFolderLimitedValue(Context context, int itemIndex, int type)
    {
        try
        {
            String[] droplistSample = context.getResources().getStringArray(R.array.limit_droplist);
            if(itemIndex < 0 || itemIndex >= droplistSample.length)
            {
                itemIndex = droplistSample.length -1;
            }

            SharedPreferences.Editor editor = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).edit();
            if(type == 0)
            {
                editor.putInt("folder_size", itemIndex).commit();
            }
        }
        catch(Exception ex)
        {
            DebugLog.log(ex);
        }
    }

    public static void setAsDownloadFolderPath(Context context, String post_download_path)
    {
        QBW_ChooseFolderWithPermission.setAsDownloadFolderPath(context, post_download_path);
    }

    @SneakyThrows
    public static void getID3Info(String dataSource, QCL_AudioEntry item) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {
            mmr.setDataSource(dataSource);

            String album = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artist = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String cdTrackNum = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            // date is read only for the log line below and is not stored on the entry.
            String date = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            String genre = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String title = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

            String aduioPlayTimeInMilliseconds = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            String year = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String values = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            String disc = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);

            if (cdTrackNum == null || cdTrackNum.isEmpty())
                cdTrackNum = "0";
            if (year == null || year.isEmpty())
                year = "0";
            if (disc == null || disc.isEmpty())
                disc = "0";
            item.setTrackNumber(cdTrackNum);
            item.setYear(year);
            item.setDisc(disc);
            if (album != null)
                item.setAlbum(album);
            if (artist != null)
                item.setArtist(artist);
            if (genre != null)
                item.setGenre(genre);
            if (title != null)
                item.setTitle(title);
            if (aduioPlayTimeInMilliseconds != null)
                item.setAudioPlayTime(aduioPlayTimeInMilliseconds);
            if (values != null)
                item.setAlbumArtist(values);
            item.setRating("0");
            DebugLog.log(TAG + "album: " + album + " artist: " + artist + " cdTrackNum: " + cdTrackNum);
            DebugLog.log(TAG + "date: " + date + " genre: " + genre + " title: " + title);

        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            mmr.release();
        }
    }

    /**
     * If parsing fails, the cache stays null so the next call parses again. Both parse errors are
     * rethrown unchecked, and the parser is closed in every case.
     */
    public static MimeTypes getMimeTypes(Context context) {
        if (mMimeTypes != null) {
            return mMimeTypes;
        }

        MimeTypeParser mtp = new MimeTypeParser();

        XmlResourceParser in = context.getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
            return mMimeTypes;
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException",
                    e);
            throw new RuntimeException(
                    "PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException(
                    "PreselectedChannelsActivity: IOException");
        } finally {
            in.close();
        }
    }

    /**
     * The result keeps the dot: "song.mp3" gives ".mp3", "a.tar.gz" gives ".gz", a name with no
     * dot gives "", and null gives null. The setExtention calls below store the extension without
     * the dot instead.
     */
    public static String getExtension(String media) {
        if (media == null) {
            return null;
        }
        int idx = media.lastIndexOf(".");
        return idx >= 0 ? media.substring(idx) : "";
    }

    /**
     * Returns null when path is not a directory, and also when the directory is empty or cannot be
     * listed. Each kept entry is first looked up through updateFileItemFromDB; embedded tags are
     * read only when that returns false. The type is set to "Folder" for directories and then
     * overridden when the file name maps to an audio, video or image MIME type.
     */
    public static ArrayList <QCL_AudioEntry> getFileListInFolder(String path, Context context, Handler handler, boolean enableshowHiddenFile)
    {
        QCL_File file = new QCL_File(context, path);
        if(!file.isDirectory())
        {
            return null;
        }

        File[] flist = file.listFiles();
        ArrayList<QCL_AudioEntry> fileListInFolder = null;

        if(flist != null && flist.length > 0)
        {
            fileListInFolder = new ArrayList<>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            DownloadedAudioDatabaseManager downloadAudioDatabaseManager = new DownloadedAudioDatabaseManager(context);
            for (File singleItem : flist)
            {
                if(!enableshowHiddenFile && singleItem.isHidden())
                {
                    continue;
                }
                QCL_AudioEntry item = new QCL_AudioEntry();
                item.setName(singleItem.getName());
                item.setLocalFile(true);
                item.setPath(path);
                // A "/" is inserted here, unlike getAudioListInFolder, which appends the name to
                // path directly.
                item.setFilePath(path + "/" +singleItem.getName());
                item.setOriginalPath(path);
                item.setTime(sdf.format(new Date(singleItem.lastModified())).toString());
                item.setSize(String.valueOf(singleItem.length()));
                item.setHasSubFolder(singleItem.isDirectory());

                if(singleItem.isDirectory())
                {
                    item.setType("Folder");
                }
                else
                {
                    // Stored without the dot, and a name with no dot stores the whole name, since
                    // lastIndexOf gives -1 and -1 + 1 = 0; "README" gives "README".
                    item.setExtention(singleItem.getName().substring(singleItem.getName().lastIndexOf(".") + 1));
                }

                if(!downloadAudioDatabaseManager.updateFileItemFromDB(item))
                {
                    getID3Info(path + "/" + singleItem.getName(), item);
                }

                // The table is cached after its first parse, so calling this for each item parses
                // only once.
                MimeTypes mimetypes = getMimeTypes(context);
                if(mimetypes.getMimeType(singleItem.getName()).startsWith("audio/"))
                {
                    item.setType("audio");
                }
                else if(mimetypes.getMimeType(singleItem.getName()).startsWith("video/"))
                {
                    item.setType("video");
                }
                else if(mimetypes.getMimeType(singleItem.getName()).startsWith("image/"))
                {
                    item.setType("image");
                }

                fileListInFolder.add(item);
            }
        }

        return fileListInFolder;
    }

    /**
     * Keeps only non-directory entries whose MIME type starts with "audio/", skipping hidden ones
     * unless enableshowHiddenFile is set. Returns null for a non-directory, an empty directory or
     * one that cannot be listed, and can return an empty list when no file is audio.
     */
    public static ArrayList <QCL_AudioEntry> getAudioListInFolder(String path, Context context, boolean enableshowHiddenFile)
    {
        QCL_File file = new QCL_File(context, path);
        if(!file.isDirectory())
        {
            return null;
        }

        File[] flist = file.listFiles();
        ArrayList<QCL_AudioEntry> audioListInFolder = null;

        if(flist != null && flist.length > 0)
        {
            audioListInFolder = new ArrayList<>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            DownloadedAudioDatabaseManager downloadAudioDatabaseManager = new DownloadedAudioDatabaseManager(context);
            MimeTypes mimetypes = getMimeTypes(context);
            for (File singleItem : flist)
            {
                if(!enableshowHiddenFile && singleItem.isHidden())
                {
                    continue;
                }

                if(!singleItem.isDirectory())
                {
                    QCL_AudioEntry item = new QCL_AudioEntry();
                    String name = singleItem.getName();
                    if(mimetypes.getMimeType(name).startsWith("audio/"))
                    {
                        item.setType("audio");
                    }
                    else
                    {
                        continue;
                    }

                    item.setName(name);
                    item.setFileName(name);
                    item.setDestFileName(name);
                    item.setLocalFile(true);
                    item.setPath(path);
                    item.setDownloadDestPath(path);
                    // Name is appended with no separator, so path must end in "/", e.g. "/music/"
                    // + "a.mp3".
                    item.setFilePath(path + name);
                    item.setOriginalPath(path);
                    item.setTime(sdf.format(new Date(singleItem.lastModified())).toString());
                    item.setSize(String.valueOf(singleItem.length()));
                    item.setHasSubFolder(singleItem.isDirectory());
                    item.setExtention(name.substring(name.lastIndexOf(".") + 1));

                    if(!downloadAudioDatabaseManager.updateFileItemFromDB(item))
                    {
                        getID3Info(path + name, item);
                    }

                    audioListInFolder.add(item);
                }
            }
        }

        return audioListInFolder;
    }

    /**
     * Sorts the list in place using "file_list_sorting_type" (1 time, 2 size, 3 extension,
     * anything else name only) and "file_list_sorting_direction" (nonzero reverses). A null list
     * or one with fewer than 2 items is left unchanged.
     */
    public static void sortingFile(final Context context, ArrayList<QCL_AudioEntry> fileList)
    {
        if(fileList == null || fileList.size() <= 1)
        {
            return;
        }

        final int orderingType    = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE ).getInt("file_list_sorting_type", 0);
        final int orderingDirection = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);

        Collections.sort(fileList, new Comparator<QCL_AudioEntry>()
        {

            @Override
            public int compare(QCL_AudioEntry lhs, QCL_AudioEntry rhs)
            {
                int result = 0;

                // "QSyncFolder" entries return before any reversal, so they sort after all others
                // in both directions and count as equal among themselves.
                if(lhs.getType().equals("QSyncFolder"))
                {
                    return rhs.getType().equals("QSyncFolder") ? 0 : 1;
                }
                else if(rhs.getType().equals("QSyncFolder"))
                {
                    return -1;
                }

                boolean lhsIsFolder = lhs.getType().equals("Folder");
                boolean rhsIsFolder = rhs.getType().equals("Folder");
                // Folders precede files, so "Folder" against "audio" gives -1 before the direction
                // is applied.
                if(lhsIsFolder != rhsIsFolder)
                {
                    if(lhsIsFolder == true)
                    {
                        result = -1;
                    }
                    else
                    {
                        result = 1;
                    }
                    // folder ordering also follows the sorting direction
                    return (orderingDirection != 0) ? -result : result;
                }

                switch (orderingType)
                {
                    case 1:
                        String lhsModifiedDate = lhs.getTime();
                        String rhsModifiedDate = rhs.getTime();
                        // Time strings compare correctly as text because "yyyy/MM/dd HH:mm:ss", as
                        // set by the listing methods, sorts lexically in time order.
                        result = lhsModifiedDate.compareToIgnoreCase(rhsModifiedDate);
                        break;
                    case 2:
                        // A null or empty size counts as 0, but a non-numeric size throws
                        // NumberFormatException out of the sort.
                        String lhsSize = lhs.getSize();
                        if (lhsSize == null || lhsSize.equals(""))
                            lhsSize = "0";
                        String rhsSize = rhs.getSize();
                        if (rhsSize == null || rhsSize.equals(""))
                            rhsSize = "0";
                        result = Long.valueOf(lhsSize).compareTo(Long.valueOf(rhsSize));
                        break;
                    case 3:
                        // Reaching here means both entries are folders or both are not, so
                        // extensions are compared only between two non-folders. If neither name
                        // has a dot, or both end in one, result stays 0 and the name decides. A
                        // name with no usable extension sorts first. Example: "a.mp3" against
                        // "b.flac" compares "mp3" with "flac", so "b.flac" comes first.
                        if(!(lhsIsFolder && rhsIsFolder))
                        {
                            String lhsName = lhs.getName();
                            String rhsName = rhs.getName();
                            int lhsDotPos = lhsName.lastIndexOf('.');
                            int rhsDotPos = rhsName.lastIndexOf('.');
                            if (lhsDotPos != -1 || rhsDotPos != -1)
                            {
                                if(!((lhsDotPos+1==lhsName.length()) && (rhsDotPos+1==rhsName.length())))
                                {
                                    if(lhsDotPos==-1 || (lhsDotPos+1==lhsName.length()))
                                    {
                                        result = -1;
                                        break;
                                    }
                                    else if(rhsDotPos==-1 || (rhsDotPos+1==rhsName.length()))
                                    {
                                        result = 1;
                                        break;
                                    }
                                    String lhsExtName = lhsName.substring(lhsDotPos+1);
                                    String rhsExtName = rhsName.substring(rhsDotPos+1);
                                    result = lhsExtName.compareToIgnoreCase(rhsExtName);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                // The name tie-break runs before the reversal, so a descending sort also flips the
                // name order.
                if(result == 0)
                {
                    String lhsfileName = lhs.getName();
                    String rhsfileName = rhs.getName();
                    result = lhsfileName.compareToIgnoreCase(rhsfileName);
                }

                if(orderingDirection!=0)
                {
                    result *= -1;
                }
                return result;
            }
        });
    }
}
