/*
 * Defines the schema strings for the downloaded audio, audio image and local playlist tables, and
 * migrates the audio table across database versions. beforeUpgradeVersion copies every row of the
 * audio table, newest time_used first, into a list of column-name maps, keeping only the columns
 * the old schema has, then drops the table. afterUpgradeVersion recreates the table with the
 * current schema and inserts each saved map, filling missing values with defaults so the not-null
 * columns accept the row. The two methods share data only through the saveDataList the caller
 * passes, so the same list must go through beforeUpgradeVersion first. The image and playlist
 * tables are not touched by either method.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;

import com.zendavel.qmusic.UILApplication;
import com.lanmetro.common.library.database.QCL_IDatabaseInterface;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadedAudioDatabase implements QCL_IDatabaseInterface
{
    /**
     * Several column names are shared between tables: ImagePath, Artist and Album are reused by
     * the image table, and FilePath and Title by the playlist table.
     */
    public static final String TABLENAME_DOWNLOADED_AUDIO = "downloaded_audio";
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_SERVER_MAC0 = "server_mac0";
    public static final String COLUMNNAME_FILE_NAME = "FileName";
    public static final String COLUMNNAME_FILE_PATH = "FilePath";
    public static final String COLUMNNAME_FILE_TYPE = "FileType";
    public static final String COLUMNNAME_EXTENSION = "Extension";
    public static final String COLUMNNAME_LINK_ID = "LinkID";
    public static final String COLUMNNAME_SONG_ID = "SongID";
    public static final String COLUMNNAME_IMAGE_PATH = "ImagePath";
    public static final String COLUMNNAME_AUDIO_PLAYTIME = "audio_playtime";
    public static final String COLUMNNAME_TITLE = "Title";
    public static final String COLUMNNAME_ARTIST = "Artist";
    public static final String COLUMNNAME_ALBUM = "Album";
    public static final String COLUMNNAME_TRACK_NUMBER = "Tracknumber";
    public static final String COLUMNNAME_GENRE = "Genre";
    public static final String COLUMNNAME_YEAR = "Year";
    public static final String COLUMNNAME_TIMEUSED = "time_used";
    public static final String COLUMNNAME_ALBUM_ARTIST = "album_artist";
    public static final String COLUMNNAME_DISC = "Disc";
    public static final String COLUMNNAME_FILE_SIZE = "FileSize";
    public static final String COLUMNNAME_RATING = "Rating";
    /**
     * server_mac0, FileName, FilePath, FileType, Extension, time_used, album_artist, Disc and
     * Rating are not null, so afterUpgradeVersion must supply a value for each; file size and
     * rating are stored as text, and time_used is declared DATETIME.
     */
    public static final String CREATE_AUDIO_TABLE_SQL = "CREATE TABLE if not exists "+TABLENAME_DOWNLOADED_AUDIO+" (_id INTEGER primary key autoincrement, "+COLUMNNAME_SERVER_MAC0+" text not null, "+COLUMNNAME_FILE_NAME+" text not null, "+
                                                        COLUMNNAME_FILE_PATH+" text not null, "+COLUMNNAME_FILE_TYPE+" text not null, "+COLUMNNAME_EXTENSION+" text not null, "+COLUMNNAME_LINK_ID+" text, "+
                                                        COLUMNNAME_SONG_ID+" text, "+COLUMNNAME_IMAGE_PATH+" text, "+COLUMNNAME_AUDIO_PLAYTIME+" text, "+COLUMNNAME_TITLE+" text, "+
                                                        COLUMNNAME_ARTIST+" text, "+COLUMNNAME_ALBUM+" text, "+COLUMNNAME_TRACK_NUMBER+" text, "+COLUMNNAME_GENRE+" text,"+COLUMNNAME_YEAR+" text,"+
                                                        COLUMNNAME_TIMEUSED+" DATETIME not null, "+COLUMNNAME_ALBUM_ARTIST+" text not null, "+COLUMNNAME_DISC+" text not null, "+COLUMNNAME_FILE_SIZE+" text, "+
                                                        COLUMNNAME_RATING+" text not null);";

    public static final String TABLENAME_DOWNLOADED_AUDIO_IMAGE = "downloaded_audio_image";
    public static final String COLUMNNAME_IMAGE_BYTES = "Image_bytes";
    /**
     * The image table holds image bytes alongside an image path, artist and album, with no
     * not-null constraints.
     */
    public static final String CREATE_IMAGE_TABLE_SQL = "CREATE TABLE if not exists "+TABLENAME_DOWNLOADED_AUDIO_IMAGE+" (_id INTEGER primary key autoincrement, "+COLUMNNAME_IMAGE_PATH+" text, "+COLUMNNAME_ARTIST+" text, "+COLUMNNAME_ALBUM+
                                                        " text, "+COLUMNNAME_IMAGE_BYTES+" BLOB );";

    public static final String TABLENAME_LOCAL_PLAYLIST = "local_playlist";
    //use COLUMNNAME_FILE_PATH & COLUMNNAME_TITLE
    public static final String COLUMNNAME_PLAYLIST_AUDIO_ID = "playlist_audio_id";
    public static final String COLUMNNAME_PLAYLIST_AUDIO_ORDER = "playlist_audio_order";
    public static final String CREATE_PLAYLIST_TABLE_SQL = "CREATE TABLE if not exists "+TABLENAME_LOCAL_PLAYLIST+" (_id INTEGER primary key autoincrement, "+COLUMNNAME_FILE_PATH+" text, "+
                                                        COLUMNNAME_TITLE+" text, "+COLUMNNAME_PLAYLIST_AUDIO_ID+" INTEGER, "+COLUMNNAME_PLAYLIST_AUDIO_ORDER+" INTEGER);";

    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> saveDataList, int oldVersion, int newVersion)
    {
        if(db!=null && saveDataList!=null)
        {
            //save old audio data and drop old audio table
            Cursor cursor = null;
            try{
                // Because the rows are reinserted in list order into an autoincrement table,
                // sorting by time_used descending gives the newest rows the lowest new _id values.
                cursor = db.query(TABLENAME_DOWNLOADED_AUDIO,null,null,null,null,null,COLUMNNAME_TIMEUSED+" DESC");
                // On an empty table moveToFirst is false, so nothing is saved, but the table is
                // still dropped and true is returned.
                if(cursor!=null && cursor.moveToFirst())
                {
                    do{
                        HashMap<String, Object> oneAudioData = new HashMap<>();
                        // Name and path default to empty so the file size fallback below can test
                        // them even when the old table lacks those columns.
                        String fileName = "";
                        String filePath = "";
                        // Each column is copied only if the old table has it (getColumnIndex
                        // returns -1 otherwise); missing keys are replaced by defaults in
                        // afterUpgradeVersion.
                        if(cursor.getColumnIndex(COLUMNNAME_SERVER_MAC0)!=-1)
                            oneAudioData.put(COLUMNNAME_SERVER_MAC0,cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MAC0)));
                        if(cursor.getColumnIndex(COLUMNNAME_FILE_NAME)!=-1) {
                            fileName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_NAME));
                            oneAudioData.put(COLUMNNAME_FILE_NAME,fileName);
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_FILE_PATH)!=-1) {
                            filePath = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_PATH));
                            oneAudioData.put(COLUMNNAME_FILE_PATH,filePath);
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_FILE_TYPE)!=-1)
                            oneAudioData.put(COLUMNNAME_FILE_TYPE,cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TYPE)));
                        if(cursor.getColumnIndex(COLUMNNAME_EXTENSION)!=-1)
                            oneAudioData.put(COLUMNNAME_EXTENSION,cursor.getString(cursor.getColumnIndex(COLUMNNAME_EXTENSION)));
                        if(cursor.getColumnIndex(COLUMNNAME_LINK_ID)!=-1)
                            oneAudioData.put(COLUMNNAME_LINK_ID,cursor.getString(cursor.getColumnIndex(COLUMNNAME_LINK_ID)));
                        if(cursor.getColumnIndex(COLUMNNAME_SONG_ID)!=-1)
                            oneAudioData.put(COLUMNNAME_SONG_ID,cursor.getString(cursor.getColumnIndex(COLUMNNAME_SONG_ID)));
                        if(cursor.getColumnIndex(COLUMNNAME_IMAGE_PATH)!=-1)
                            oneAudioData.put(COLUMNNAME_IMAGE_PATH,cursor.getString(cursor.getColumnIndex(COLUMNNAME_IMAGE_PATH)));
                        if(cursor.getColumnIndex(COLUMNNAME_AUDIO_PLAYTIME)!=-1)
                            oneAudioData.put(COLUMNNAME_AUDIO_PLAYTIME,cursor.getString(cursor.getColumnIndex(COLUMNNAME_AUDIO_PLAYTIME)));
                        if(cursor.getColumnIndex(COLUMNNAME_TITLE)!=-1)
                            oneAudioData.put(COLUMNNAME_TITLE,cursor.getString(cursor.getColumnIndex(COLUMNNAME_TITLE)));
                        if(cursor.getColumnIndex(COLUMNNAME_ARTIST)!=-1)
                            oneAudioData.put(COLUMNNAME_ARTIST,cursor.getString(cursor.getColumnIndex(COLUMNNAME_ARTIST)));
                        if(cursor.getColumnIndex(COLUMNNAME_ALBUM)!=-1)
                            oneAudioData.put(COLUMNNAME_ALBUM,cursor.getString(cursor.getColumnIndex(COLUMNNAME_ALBUM)));
                        if(cursor.getColumnIndex(COLUMNNAME_TRACK_NUMBER)!=-1)
                            oneAudioData.put(COLUMNNAME_TRACK_NUMBER,cursor.getString(cursor.getColumnIndex(COLUMNNAME_TRACK_NUMBER)));
                        if(cursor.getColumnIndex(COLUMNNAME_GENRE)!=-1)
                            oneAudioData.put(COLUMNNAME_GENRE,cursor.getString(cursor.getColumnIndex(COLUMNNAME_GENRE)));
                        if(cursor.getColumnIndex(COLUMNNAME_YEAR)!=-1)
                            oneAudioData.put(COLUMNNAME_YEAR,cursor.getString(cursor.getColumnIndex(COLUMNNAME_YEAR)));
                        if(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)!=-1)
                            oneAudioData.put(COLUMNNAME_TIMEUSED,cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
                        if(cursor.getColumnIndex(COLUMNNAME_ALBUM_ARTIST)!=-1)
                            oneAudioData.put(COLUMNNAME_ALBUM_ARTIST,cursor.getString(cursor.getColumnIndex(COLUMNNAME_ALBUM_ARTIST)));
                        if(cursor.getColumnIndex(COLUMNNAME_DISC)!=-1)
                            oneAudioData.put(COLUMNNAME_DISC,cursor.getString(cursor.getColumnIndex(COLUMNNAME_DISC)));
                        if(cursor.getColumnIndex(COLUMNNAME_FILE_SIZE)!=-1)
                            oneAudioData.put(COLUMNNAME_FILE_SIZE,cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_SIZE)));
                        //no file size column: take the size from the file itself
                        else if(!filePath.isEmpty() && !fileName.isEmpty()){
                            QCL_File fileNow = new QCL_File(UILApplication.mAppContext,filePath+"/"+fileName);
                            String fileSize = null;
                            if(fileNow.exists()){
                                fileSize = Long.toString(fileNow.length());
                            } else {
                                fileSize = "0";
                            }
                            oneAudioData.put(COLUMNNAME_FILE_SIZE,fileSize);
                        }
                        // The rating index is looked up once and reused for the read.
                        int ratingColumnIndex = cursor.getColumnIndex(COLUMNNAME_RATING);
                        if( ratingColumnIndex != -1){
                            oneAudioData.put(COLUMNNAME_RATING,cursor.getString(ratingColumnIndex));
                        }
                        saveDataList.add(oneAudioData);
                        // Since moveToFirst succeeded, at least one row is saved; the loop ends
                        // when moveToNext passes the last row.
                        cursor.moveToNext();
                    }while(!cursor.isAfterLast());
                }
                // The drop runs only after every row has been read into the list;
                // afterUpgradeVersion recreates the table.
                db.execSQL("DROP TABLE IF EXISTS "+TABLENAME_DOWNLOADED_AUDIO);
                if(cursor!=null){
                    cursor.close();
                }
                return true;
            }catch (Exception e){
                DebugLog.log(e);
            }finally {
                if(cursor!=null){
                    cursor.close();
                }
            }
        }
        return false;
    }

    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> saveDataList, int oldVersion, int newVersion)
    {
        if(db!=null && saveDataList!=null)
        {
            //resume old audio data
            db.execSQL(CREATE_AUDIO_TABLE_SQL);
            if(saveDataList!=null)
            {
                try{
                    // An empty list leaves the freshly created empty table and returns true.
                    if(saveDataList.size()>0)
                    {
                        for(int i=0;i<saveDataList.size();i++)
                        {
                            HashMap<String, Object> oneAudioData = saveDataList.get(i);
                            ContentValues values = new ContentValues();
                            // Each missing value becomes "" so the not-null text columns accept
                            // it; nullable columns also get "" rather than NULL.
                            String server_mac0 = (String) oneAudioData.get(COLUMNNAME_SERVER_MAC0);
                            if(server_mac0 == null)server_mac0="";
                            values.put(COLUMNNAME_SERVER_MAC0, server_mac0);
                            String fileName = (String) oneAudioData.get(COLUMNNAME_FILE_NAME);
                            if(fileName == null)fileName="";
                            values.put(COLUMNNAME_FILE_NAME,fileName);
                            String filePath = (String) oneAudioData.get(COLUMNNAME_FILE_PATH);
                            if(filePath == null)filePath="";
                            values.put(COLUMNNAME_FILE_PATH,filePath);
                            String fileType = (String) oneAudioData.get(COLUMNNAME_FILE_TYPE);
                            if(fileType == null)fileType="";
                            values.put(COLUMNNAME_FILE_TYPE,fileType);
                            String extension = (String) oneAudioData.get(COLUMNNAME_EXTENSION);
                            if(extension == null)extension="";
                            values.put(COLUMNNAME_EXTENSION,extension);
                            String linkIDStr = (String) oneAudioData.get(COLUMNNAME_LINK_ID);
                            if(linkIDStr == null)linkIDStr="";
                            values.put(COLUMNNAME_LINK_ID,linkIDStr);
                            String songIDStr = (String) oneAudioData.get(COLUMNNAME_SONG_ID);
                            if(songIDStr == null)songIDStr="";
                            values.put(COLUMNNAME_SONG_ID,songIDStr);
                            String imagePath = (String) oneAudioData.get(COLUMNNAME_IMAGE_PATH);
                            if(imagePath == null)imagePath="";
                            values.put(COLUMNNAME_IMAGE_PATH,imagePath);
                            String audioPlaytime = (String) oneAudioData.get(COLUMNNAME_AUDIO_PLAYTIME);
                            if(audioPlaytime == null)audioPlaytime="";
                            values.put(COLUMNNAME_AUDIO_PLAYTIME,audioPlaytime);
                            String title = (String) oneAudioData.get(COLUMNNAME_TITLE);
                            if(title == null)title="";
                            values.put(COLUMNNAME_TITLE,title);
                            String artist = (String) oneAudioData.get(COLUMNNAME_ARTIST);
                            if(artist == null)artist="";
                            values.put(COLUMNNAME_ARTIST,artist);
                            String album = (String) oneAudioData.get(COLUMNNAME_ALBUM);
                            if(album == null)album="";
                            values.put(COLUMNNAME_ALBUM,album);
                            String trackNumber = (String) oneAudioData.get(COLUMNNAME_TRACK_NUMBER);
                            if(trackNumber == null)trackNumber="";
                            values.put(COLUMNNAME_TRACK_NUMBER,trackNumber);
                            String genre = (String) oneAudioData.get(COLUMNNAME_GENRE);
                            if(genre == null)genre="";
                            values.put(COLUMNNAME_GENRE,genre);
                            String year = (String) oneAudioData.get(COLUMNNAME_YEAR);
                            if(year == null)year="";
                            values.put(COLUMNNAME_YEAR,year);
                            String timeUsed = (String) oneAudioData.get(COLUMNNAME_TIMEUSED);
                            if(timeUsed == null)timeUsed="";
                            values.put(COLUMNNAME_TIMEUSED,timeUsed);
                            String album_artist = (String) oneAudioData.get(COLUMNNAME_ALBUM_ARTIST);
                            // A missing album artist takes the artist value, which is already ""
                            // if absent: artist "X" with no saved album artist stores "X" in both
                            // columns.
                            if(album_artist == null) {
                                if(artist.isEmpty()){
                                    artist = "";
                                }
                                album_artist = artist;
                            }
                            values.put(COLUMNNAME_ALBUM_ARTIST,album_artist);
                            //when upgrading from version 1, read the disc number from the file itself
                            String disc="";
                            // When upgrading from version 1, the disc number is read from the
                            // file's metadata at filePath + "/" + fileName, and the retriever is
                            // released in finally even if reading fails; a failure is logged and
                            // leaves disc as "". From other versions the saved value is used, and
                            // a null from either source becomes "" below.
                            if(oldVersion==1){
                                try {
                                    MediaMetadataRetriever describer = new MediaMetadataRetriever();
                                    try {
                                        describer.setDataSource(filePath+"/"+fileName);
                                        disc = describer.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
                                    } finally {
                                        describer.release();
                                    }
                                } catch (Exception e) {
                                    DebugLog.log("When upgrade from version 1, MediaMetadataRetriever error");
                                }
                            } else {
                                disc = (String) oneAudioData.get(COLUMNNAME_DISC);
                            }
                            if(disc == null)disc="";
                            values.put(COLUMNNAME_DISC,disc);
                            String fileSize = (String) oneAudioData.get(COLUMNNAME_FILE_SIZE);
                            // File size becomes "0" when neither the old column nor the measured
                            // size provided one.
                            if(fileSize == null){
                                fileSize="0";
                            }
                            values.put(COLUMNNAME_FILE_SIZE,fileSize);
                            String rating = (String) oneAudioData.get(COLUMNNAME_RATING);
                            // Unlike the other columns, an empty rating is also replaced, so every
                            // row gets at least "0".
                            if(rating == null || rating.isEmpty()){
                                rating="0";
                            }
                            values.put(COLUMNNAME_RATING,rating);

                            // SQLiteDatabase.insert returns -1 instead of throwing when a row is
                            // rejected, so such a row is skipped and the loop goes on to the next
                            // one.
                            db.insert(TABLENAME_DOWNLOADED_AUDIO,null,values);
                            if(i+1 >= saveDataList.size()){
                                break;
                            }
                        }
                    }
                    // True is returned after the loop whether or not each individual insert
                    // succeeded.
                    return true;
                }catch (Exception e){
                    DebugLog.log(e);
                }
            }
            else
            {
                return true;
            }
        }
        return false;
    }

}
