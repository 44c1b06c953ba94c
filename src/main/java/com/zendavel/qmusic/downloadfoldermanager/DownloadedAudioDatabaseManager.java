/*
 * Records downloaded audio in a local SQLite database: song rows with tags and file locations,
 * cover image bytes, and local playlists. A download first gets a placeholder row with an empty
 * FilePath, which writeAudioInfo later fills with the server and folder; the list queries filter
 * by folder, so only filled rows appear. Playlists share local_playlist: a header row with
 * playlist_audio_id -1 names each one, and song rows with the same Title point at
 * downloaded_audio._id. Write helpers open and close the database on each call, while query
 * helpers return cursors that the public getters turn into QCL_AudioEntry lists and close.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.zendavel.qmusic.transferstatus.DownloadedFile;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each instance opens the downloaded_audio_db file through SQLiteOpenHelper. The first
 * getReadableDatabase or getWritableDatabase call runs onCreate or onUpgrade as needed, then
 * onOpen, before any query in this class reaches the tables.
 */
public class DownloadedAudioDatabaseManager extends SQLiteOpenHelper {
    /**
     * Backslash, used both as the ESCAPE character in every LIKE clause below and by
     * replaceSpecialCharForSql to escape wildcards in keywords. The two uses must stay the same
     * character, or escaped keywords would no longer match literally.
     */
    private final String ESCAPE_CHAR = "\\";

    /**
     * Held only while the schema statements in onCreate and onOpen run.
     */
    protected static volatile Object mDatabaseLock = new Object();
    static public final String DATABASENAME_DOWNLOADED_AUDIO = "downloaded_audio_db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade with the stored value as oldVersion. The switch in onUpgrade handles old versions
     * 0 to 3, so raising this number also needs a matching case there.
     */
    static public final int DATABASEVERSION_DOWNLOADED_AUDIO = 4;


    /**
     * Opens the default database file at the current schema version with the default cursor
     * factory; all callers that use this constructor share one file on disk.
     */
    public DownloadedAudioDatabaseManager(Context context) {
        super(context, DATABASENAME_DOWNLOADED_AUDIO, null, DATABASEVERSION_DOWNLOADED_AUDIO);
    }

    /**
     * Lets a caller pick the file name, cursor factory and version; onCreate and onOpen still
     * build the same three tables whatever name is given.
     */
    public DownloadedAudioDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // mDatabaseLock is static, so the schema statements of every instance of this helper run
        // one at a time even when several instances open the file.
        synchronized (mDatabaseLock) {
            // downloaded_audio holds one row per downloaded file. server_mac0, FileName, FilePath,
            // FileType, Extension, time_used, album_artist, Disc and Rating are NOT NULL, so every
            // insert must supply them or SQLite refuses the row.
            sqLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio (_id INTEGER primary key autoincrement, server_mac0 text not null, FileName text not null, FilePath text not null, FileType text not null, Extension text not null, LinkID text, SongID text, ImagePath text, audio_playtime text, Title text, Artist text, Album text, Tracknumber text, Genre text," +
                    "Year text,time_used DATETIME not null, album_artist text not null, Disc text not null, FileSize text, Rating text not null" +
                    ");");
            // Cover art store: Image_bytes holds encoded image data, found later either by Artist
            // and Album together or by ImagePath. Rows are only ever added, and readers take the
            // one with the highest _id.
            sqLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio_image (_id INTEGER primary key autoincrement, ImagePath text, Artist text, Album text, Image_bytes BLOB " +
                    ");");


            // Playlist rows are scoped by FilePath and linked by Title. A playlist_audio_id of -1
            // marks the header row that names the playlist; any other value is a
            // downloaded_audio._id, and playlist_audio_order gives the song's place in the list.
            sqLiteDatabase.execSQL("CREATE TABLE if not exists local_playlist (_id INTEGER primary key autoincrement, FilePath text, Title text, playlist_audio_id INTEGER, playlist_audio_order INTEGER" +
                    ");");
        }
    }

    /**
     * Tables are recreated with IF NOT EXISTS on every open, so a missing table comes back. This
     * DDL must stay identical to onCreate.
     */
    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        synchronized (mDatabaseLock) {
            // The parent onOpen runs first, inside the same lock, so the CREATE statements below
            // see a fully opened database before they touch the schema.
            super.onOpen(sqLiteDatabase);
            sqLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio (_id INTEGER primary key autoincrement, server_mac0 text not null, FileName text not null, FilePath text not null, FileType text not null, Extension text not null, LinkID text, SongID text, ImagePath text, audio_playtime text, Title text, Artist text, Album text, Tracknumber text, Genre text," +
                    "Year text,time_used DATETIME not null, album_artist text not null, Disc text not null, FileSize text, Rating text not null" +
                    ");");
            sqLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio_image (_id INTEGER primary key autoincrement, ImagePath text, Artist text, Album text, Image_bytes BLOB " +
                    ");");

            sqLiteDatabase.execSQL("CREATE TABLE if not exists local_playlist (_id INTEGER primary key autoincrement, FilePath text, Title text, playlist_audio_id INTEGER, playlist_audio_order INTEGER" +
                    ");");
        }
    }

    /**
     * The separate migration runs first, and afterUpgradeVersion only runs if beforeUpgradeVersion
     * returns true; sourceData carries rows between the two. The switch then runs afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than the
        // requested one, so this branch runs on every real upgrade, ahead of the version switch
        // below.
        if (oldVersion  < newVersion){
            DownloadedAudioDatabase sDownloadedAudioDatabase=new DownloadedAudioDatabase();
            ArrayList<HashMap<String,Object>> sourceData=new ArrayList<HashMap<String, Object>>();
            boolean bContinue=true;

            bContinue=sDownloadedAudioDatabase.beforeUpgradeVersion(sqLiteDatabase,sourceData,oldVersion,newVersion);
            if(bContinue){
                sDownloadedAudioDatabase.afterUpgradeVersion(sqLiteDatabase,sourceData,oldVersion,newVersion);
            }
        }
        // Cases fall through: version 1 also gets the playlist rebuild. Versions 1 to 3 lose all
        // stored playlists because local_playlist is dropped and recreated. Version 0 needs
        // nothing here.
        switch (oldVersion) {
            case 0:
                break;
            case 1:
                // Version 1 lacks the image table; then falls through to rebuild the playlist table
                sqLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio_image (_id INTEGER primary key autoincrement, ImagePath text, Artist text, Album text, Image_bytes BLOB " +
                        ");");
            case 2:
            case 3:
                // Dropping first makes the table take the current column set. CREATE TABLE IF NOT
                // EXISTS on its own leaves an existing table exactly as it is, so an older layout
                // would survive without this step.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS local_playlist");

                sqLiteDatabase.execSQL("CREATE TABLE if not exists local_playlist (_id INTEGER primary key autoincrement, FilePath text, Title text, playlist_audio_id INTEGER, playlist_audio_order INTEGER" +
                        ");");
                break;
        }
    }

    /**
     * Deletes the row for one file in one folder. renameAudioFile calls it to clear the target
     * name before renaming. Playlist rows that point at the deleted _id are left in place and fall
     * out of the joined playlist query.
     */
    public void deleteSongByFileName(String filePath, String fileName)
    {
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getWritableDatabase();
        // Both values are bound as arguments, so quotes or wildcards in the path or name are
        // matched literally.
        sqliteDB.delete("downloaded_audio", "FilePath=? AND FileName=?", new String[]{filePath, fileName});
        sqliteDB.close();
    }

    /**
     * Matches on FileName alone, so rows under every path are deleted.
     */
    @Deprecated
    public void deleteSongByFileName(String fileName)
    {
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getWritableDatabase();
        sqliteDB.delete("downloaded_audio", "FileName=?", new String[]{fileName});
        sqliteDB.close();
    }

    /**
     * Deletes downloaded_audio rows by _id; the playlist rows pointing to them stay and drop out
     * of the joined song query.
     */
    public boolean deleteSongByIds(ArrayList<QCL_AudioEntry> songEntryList)
    {
        // Item ids become decimal strings so deleteMultiItem can join them into an unquoted IN
        // list, for example 12 and 40 giving _id IN (12,40). An empty list gives a zero-length
        // array and a false result; a null list throws before any database access.
        String[] ids = new String[songEntryList.size()];
        for(int i =0;i<songEntryList.size();i++)
        {
            ids[i] = Integer.toString(songEntryList.get(i).getItemId());
        }

        String tableName = "downloaded_audio";
        String parameter = "_id";
        return deleteMultiItem(tableName,parameter,ids);
    }

    /**
     * Removes whole playlists. Header and song rows share the Title, so one DELETE clears both for
     * every listed title under this folder. The result follows deleteMultiItem, so true can also
     * mean nothing matched.
     */
    public boolean deletePlaylist(String filePath,ArrayList<String> songEntryList)
    {
        // Values are embedded as quoted literals with single quotes doubled. The title O'Neil
        // becomes 'O''Neil'.
        filePath = filePath.replace("'","''");
        String deleteKeywords[] = new String[songEntryList.size()];

        for(int i = 0;i < songEntryList.size();i++)
        {
            // Each title is quoted after its single quotes are doubled, so a title can hold a
            // quote without ending the literal early.
            String key = songEntryList.get(i).replace("'","''");
            deleteKeywords[i] = "'"+ key + "'";
        }

        // With folder /music/ and titles A and B the clause reads FilePath = '/music/' and Title
        // IN ('A','B').
        String whereClause = "FilePath = '" + filePath + "' and Title IN ("+ TextUtils.join(",", deleteKeywords)+")";
        return deleteMultiItem("local_playlist",whereClause);
    }

    /**
     * Matches on server and SongID only, so rows under every FilePath are removed.
     */
    private void delete(String Servermac, String SongID)
    {
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getWritableDatabase();
        // getDownloadedFile calls this when the stored file is gone from disk; every row for that
        // server and song is removed, whatever its folder.
        sqliteDB.delete("downloaded_audio", "server_mac0=? and SongID=?", new String[]{Servermac,SongID});
        sqliteDB.close();
    }

    /**
     * Elements are joined unquoted into an IN list, so they must be numeric. Ids 3 and 8 give "_id
     * IN (3,8)". An empty table name, column or list returns false without opening the database.
     */
    private boolean deleteMultiItem(String tableName, String column, String[] deleteElements)
    {
        String whereClause = "";

        // Rejecting an empty array keeps the join below from building an IN list with nothing in
        // it; the database is not opened for such a call.
        if(tableName.isEmpty() || column.isEmpty() || deleteElements == null || deleteElements.length==0)
            return false;

        whereClause = column+" IN (" + TextUtils.join(",", deleteElements)+")";

        return deleteMultiItem(tableName,whereClause);
    }

    /**
     * The clause is passed with no arguments, so it must be complete SQL. The result is true
     * whenever the delete ran, even if it removed 0 rows, and false on empty input or an
     * exception. An exception from getWritableDatabase is not caught.
     */
    private boolean deleteMultiItem(String tableName, String whereClause)
    {
        if(tableName.isEmpty() || whereClause == null || whereClause.isEmpty())
            return false;

        int delCount = 0;
        boolean result = false;
        SQLiteDatabase sqliteDB = this.getWritableDatabase();

        try {
            if (null != sqliteDB) {
                delCount = sqliteDB.delete(tableName, whereClause, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // delete never reports a negative count itself, so -1 set here is the only value that
            // makes the check below return false.
            delCount = -1;
        } finally {
            if (null != sqliteDB) {
                sqliteDB.close();
            }
        }



        if(delCount >= 0)
            result = true;

        return result;
    }

    /**
     * SQLiteDatabase.insert returns -1 rather than throwing on a constraint failure. A NOT NULL
     * column such as album_artist or Rating left null therefore drops the row without raising an
     * exception. time_used is stamped on every insert.
     */
    private void insert(ContentValues values)
    {
        SQLiteDatabase sqliteDB;

        String datetime =getDateTimeNow();
        values.put("time_used", datetime);
        sqliteDB=this.getWritableDatabase();
        // The new row id that insert returns is not kept; callers find the row again by FilePath
        // and FileName, or by server and SongID.
        sqliteDB.insert("downloaded_audio", null, values);
        sqliteDB.close();
    }

    /**
     * Adds a new image row on every call and replaces nothing. Repeated writes for one album leave
     * several rows, and queryImageByPath and queryImageByInfo order by _id DESC so the newest
     * comes first.
     */
    private void insertImage(ContentValues values)
    {
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getWritableDatabase();
        sqliteDB.insert("downloaded_audio_image", null, values);
        sqliteDB.close();
    }

    /**
     * All rows go in one transaction, so a playlist is never left half-inserted. The database is
     * closed only after endTransaction.
     */
    private boolean insertPlaylistValues(ArrayList<ContentValues> playlistItems)
    {
        // result reflects exceptions only, while allInserted decides whether the transaction is
        // committed; the two are tracked apart for that reason.
        boolean result = true;
        boolean allInserted = true;
        SQLiteDatabase sqliteDB = this.getWritableDatabase();

        try {
            sqliteDB.beginTransaction();

            // An empty list commits an empty transaction and returns true without inserting
            // anything.
            for(ContentValues val:playlistItems)
            {
                long value = sqliteDB.insert("local_playlist", null, val);

                // insert returns -1 instead of throwing when a row is refused, so the id is
                // checked and the loop stops at the first refused row.
                if(value < 0)
                {
                    allInserted = false;
                    break;
                }
            }

            // A failed insert rolls the transaction back, but the call still reports success
            if(allInserted)
                sqliteDB.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }finally {
            if(sqliteDB != null) {
                try {
                    // endTransaction commits only when setTransactionSuccessful ran above;
                    // otherwise every insert made by this call is rolled back. Closing comes after
                    // it so the transaction is finished on an open connection.
                    sqliteDB.endTransaction();
                    sqliteDB.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Targets one playlist row by its own _id, not by the song id it points to; writePlaylistItem
     * uses it to renumber existing rows one by one.
     */
    private void updatePlaylistItem(ContentValues values,int id)
    {
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getWritableDatabase();
        sqliteDB.update("local_playlist", values, "_id=?", new String[]{Integer.toString(id)});
        sqliteDB.close();
    }

    /**
     * Matches every row of one playlist, header and songs alike, by folder and title.
     * renamePlaylistItem uses it so all rows move to the new Title together.
     */
    private void updatePlaylist(ContentValues values,String filePath,String title)
    {
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getWritableDatabase();
        sqliteDB.update("local_playlist", values, "FilePath=? AND Title=?", new String[]{filePath, title});
        sqliteDB.close();
    }

    /**
     * Matches by Title and song id with no FilePath condition, so playlists with the same title
     * under other folders are updated too, and a song listed twice in one playlist has both rows
     * changed.
     */
    private void updateSongOrder(ContentValues values,String title,String audioID)
    {
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getWritableDatabase();
        sqliteDB.update("local_playlist", values, "Title=? AND playlist_audio_id=?", new String[]{title, audioID});
        sqliteDB.close();
    }

    /**
     * Targets one row by folder and name and refreshes time_used, which moves the row to the front
     * of every time_used DESC ordering. Passing an empty filePath reaches the placeholder rows of
     * downloads that have not finished.
     */
    private void updateFileName(ContentValues values, String filePath, String fileName)
    {
        SQLiteDatabase sqliteDB;

        String datetime =getDateTimeNow();
        values.put("time_used", datetime);
        sqliteDB=this.getWritableDatabase();
        sqliteDB.update("downloaded_audio", values, "FilePath=? AND FileName=?", new String[]{filePath, fileName});
        sqliteDB.close();
    }

    /**
     * Matches on FileName alone, so rows under every path are updated.
     */
    @Deprecated
    private void update(ContentValues values, String fileName)
    {
        SQLiteDatabase sqliteDB;

        String datetime =getDateTimeNow();
        values.put("time_used", datetime);
        sqliteDB=this.getWritableDatabase();
        sqliteDB.update("downloaded_audio", values, "FileName=?", new String[]{fileName});
        sqliteDB.close();
    }

    /**
     * Matches every row for this server and song in any folder, and refreshes time_used on all of
     * them.
     */
    private void update(ContentValues values, String Servermac, String SongID)
    {
        SQLiteDatabase sqliteDB;

        String datetime =getDateTimeNow();
        values.put("time_used", datetime);
        sqliteDB=this.getWritableDatabase();
        sqliteDB.update("downloaded_audio", values, "server_mac0=? and SongID=?", new String[]{Servermac,SongID});
        sqliteDB.close();
    }

    /**
     * With updateTimes false, time_used is kept, so the row's place in the newest-first orderings
     * does not change.
     */
    private void update(ContentValues values, String Servermac, String SongID,boolean updateTimes)
    {
        SQLiteDatabase sqliteDB;

        if(updateTimes) {
            String datetime = getDateTimeNow();
            values.put("time_used", datetime);
        }
        sqliteDB=this.getWritableDatabase();
        sqliteDB.update("downloaded_audio", values, "server_mac0=? and SongID=?", new String[]{Servermac,SongID});
        sqliteDB.close();
    }

    /**
     * A null mac or songId drops that condition and widens the match. Newest row first; the caller
     * closes the cursor.
     */
    private Cursor querySong(final String path, final String mac, final String songId){
        SQLiteDatabase sqliteDB;
        sqliteDB = this.getReadableDatabase();
        String selectString = "FilePath=?";
        List<String> args = new ArrayList<>();
        args.add(path);

        // Conditions are appended in a fixed order, and each one adds its argument in the same
        // order. With a mac and a song id the selection reads FilePath=? AND server_mac0=? AND
        // SongID=?, bound to path, mac and song id.
        if(mac != null){
            selectString = selectString + " AND server_mac0=?";
            args.add(mac);
        }

        if(songId != null){
            selectString = selectString + " AND SongID=?";
            args.add(songId);
        }

        return sqliteDB.query("downloaded_audio",null,selectString, args.toArray(new String[0]),null,null,"time_used DESC");

    }

    /**
     * A null linkId matches on SongID alone.
     */
    private Cursor querySongWithLinkAndSongId(final String songId, final String linkId){
        SQLiteDatabase sqliteDB;
        sqliteDB = this.getReadableDatabase();
        String selectString = "SongID=?";
        List<String> args = new ArrayList<>();
        args.add(songId);

        if(linkId != null){
            selectString = selectString + " AND LinkID=?";
            args.add(linkId);
        }

        return sqliteDB.query("downloaded_audio",null,selectString, args.toArray(new String[0]),null,null,"time_used DESC");
    }

    /**
     * Lists the external songs of one folder, those whose LinkID is the empty string, optionally
     * narrowed to file names containing the keyword. The caller closes the returned cursor.
     */
    private Cursor queryExternalSongList(String filePath,String keyword,String sortColumn,String sortDire){
        SQLiteDatabase sqliteDB;
        
        sqliteDB=this.getReadableDatabase();

        // A null or empty folder yields null instead of a cursor; getExternalSongList turns that
        // into an empty list.
        if(filePath == null || filePath.isEmpty())
            return null;

        List<String> filter = new ArrayList<>();
        filter.add(filePath);
        String select = "FilePath=?";

        // Rows with an empty LinkID are the external songs. The other list queries use LinkID!=''
        // to exclude them, and that comparison also excludes rows whose LinkID is NULL.
        String value = "";
        select = select+" AND LinkID=?";
        filter.add(value);

        if(keyword != null) {
            // SQLite's LIKE ignores ASCII case by default, so the keyword match is
            // case-insensitive for ASCII letters. The keyword is escaped first, so a_b is bound as
            // %a\_b% and the underscore matches only an underscore.
            select = select + " AND FileName LIKE ? ESCAPE '"+ESCAPE_CHAR+"'";
            filter.add("%" + replaceSpecialCharForSql(keyword) + "%");
        }

        // sortColumn and sortDire are pasted into ORDER BY without binding; callers pass the
        // strings produced by cvtSortingTypeToColumnName and cvtSortingDirectionToString.
        return sqliteDB.query("downloaded_audio", null, select, filter.toArray(new String[0]), null, null, sortColumn+" "+sortDire);
    }

    /**
     * Keyword search over file names within one folder, excluding external songs. The keyword is
     * required here: a null keyword throws in replaceSpecialCharForSql, and getSongList only picks
     * this overload when its keyword is not null.
     */
    private Cursor querySongList(String filePath,String keyword,String sortColumn,String sortDire){
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getReadableDatabase();

        if(filePath == null || filePath.isEmpty())
            return null;

        List<String> filter = new ArrayList<>();
        filter.add(filePath);
        filter.add("%" + replaceSpecialCharForSql(keyword) + "%");
        String select = "FilePath=? and FileName LIKE ? ESCAPE '"+ESCAPE_CHAR+"'";

        String value = "";
        select = select+" AND LinkID!=?";
        filter.add(value);

        return sqliteDB.query("downloaded_audio", null, select, filter.toArray(new String[0]), null, null, sortColumn+" "+sortDire);
    }
    /**
     * With nonCaseSensitive, COLLATE NOCASE makes Album "abc" match "ABC". Each null filter is
     * left out entirely rather than matched against NULL.
     */
    private Cursor querySongList(String filePath,String album,String artist,String genre,String sortColumn,String sortDire,boolean nonCaseSensitive){
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getReadableDatabase();

        if(filePath == null || filePath.isEmpty())
            return null;

        List<String> filter = new ArrayList<>();
        filter.add(filePath);
        String select = "FilePath=?";

        // With album X, no artist and genre Rock, the selection reads FilePath=? and Album=?
        // COLLATE NOCASE and Genre=? COLLATE NOCASE AND LinkID!=?, bound to the folder, X, Rock
        // and the empty string.
        if(album != null) {
            if(nonCaseSensitive)
                select = select+" and Album=?" + " COLLATE NOCASE";
            else select = select +" and Album=?";

            filter.add(album);
        }

        if(artist != null) {
            if(nonCaseSensitive)
                select = select+" and Artist=?" + " COLLATE NOCASE";
            else select = select +" and Artist=?";

            filter.add(artist);
        }

        if(genre != null) {
            if(nonCaseSensitive)
                select = select+" and Genre=?" + " COLLATE NOCASE";
            else select = select +" and Genre=?";

            filter.add(genre);
        }

        String value = "";
        select = select+" AND LinkID!=?";
        filter.add(value);

        return sqliteDB.query("downloaded_audio", null, select, filter.toArray(new String[0]), null, null, sortColumn+" "+sortDire);
    }

    /**
     * Grouped by Album, one row per distinct album; the artist match is case-sensitive.
     */
    private Cursor queryGroupByAlbum(String filePath, String artist, String keyword, String sortColumn, String sortDire)
    {
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getReadableDatabase();

        if(filePath == null || filePath.isEmpty()) {
            return null;
        }

        ArrayList<String> filter = new ArrayList<>();
        filter.add(filePath);
        String select = "FilePath=?";

        if(artist != null) {
            filter.add(artist);
            select +=" and Artist=?";
        }

        if(keyword != null) {
            select += " and Album LIKE ? ESCAPE '"+ESCAPE_CHAR+"'";
            filter.add("%" + replaceSpecialCharForSql(keyword)+ "%");
        }

        String value = "";
        select = select+" AND LinkID!=?";
        filter.add(value);

        // With SELECT * and GROUP BY Album, SQLite takes the other columns of each group, such as
        // Artist, Year and ImagePath, from one of the album's rows. The ORDER BY column is read
        // from that same row, so the sort works on one song's values per album.
        return sqliteDB.query("downloaded_audio", null, select, filter.toArray(new String[0]), "Album", null, sortColumn+" "+sortDire);
    }

    /**
     * One row per distinct Artist text in the folder, optionally filtered by an escaped keyword.
     * Order is always by Artist with the default binary collation, so in ascending order C comes
     * before b; only the direction comes from the caller.
     */
    private Cursor  queryGroupByArtist(String filePath, String keyword, String sort){
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getReadableDatabase();

        if(filePath == null || filePath.isEmpty())
            return null;

        List<String> filter = new ArrayList<>();
        filter.add(filePath);
        String select = "FilePath=?";

        if(keyword != null) {
            select = select+" and Artist LIKE ? ESCAPE '"+ESCAPE_CHAR+"'";
            filter.add("%" + replaceSpecialCharForSql(keyword)+ "%");
        }

        String value = "";
        select = select+" AND LinkID!=?";
        filter.add(value);

        return sqliteDB.query("downloaded_audio", null, select, filter.toArray(new String[0]), "Artist", null, "Artist "+sort);
    }

    /**
     * Same shape as queryGroupByArtist but grouped and ordered by Genre, with the keyword matched
     * against Genre. Genre names that differ only in case come back as separate groups.
     */
    private Cursor  queryGroupByGenre(String filePath, String keyword, String sort){
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getReadableDatabase();

        if(filePath == null || filePath.isEmpty())
            return null;

        List<String> filter = new ArrayList<>();
        filter.add(filePath);
        String select = "FilePath=?";

        if(keyword != null) {
            select = select+" and Genre LIKE ? ESCAPE '"+ESCAPE_CHAR+"'";
            filter.add("%" + replaceSpecialCharForSql(keyword)+ "%");
        }

        String value = "";
        select = select+" AND LinkID!=?";
        filter.add(value);

        return sqliteDB.query("downloaded_audio", null, select, filter.toArray(new String[0]), "Genre", null, "Genre "+sort);
    }

    /**
     * Matches on FileName under any FilePath; the newest row wins.
     */
    private Cursor queryID3tag(String fileName)
    {
        SQLiteDatabase sqliteDB = null;

        try {
            sqliteDB=this.getReadableDatabase();

            return sqliteDB.query("downloaded_audio",null,"FileName=?", new String[]{fileName},null,null,"time_used DESC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Newest image row first by _id. An exception is printed and returned as null, which
     * getImageBitmap and getImageCount treat as no image.
     */
    public Cursor queryImageByPath(String imagePath)
    {
        SQLiteDatabase sqliteDB = null;

        try {
            sqliteDB=this.getReadableDatabase();

            return sqliteDB.query("downloaded_audio_image",null,"ImagePath=?", new String[]{imagePath},null, null,"_id DESC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Artist and Album must both match exactly, with case, since neither condition uses COLLATE
     * NOCASE.
     */
    public Cursor queryImageByInfo(String artist, String album)
    {
        SQLiteDatabase sqliteDB = null;

        try {
            sqliteDB=this.getReadableDatabase();

            return sqliteDB.query("downloaded_audio_image",null,"Artist=? and Album=?", new String[]{artist,album},null, null,"_id DESC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Lists playlist header rows under one folder, optionally filtered by title keyword. The sort
     * column is placed in ORDER BY as given, so it must name a local_playlist column; a column
     * such as Album raises an SQL error that the catch turns into null, and getPlaylistList then
     * returns an empty list.
     */
    public Cursor queryPlaylist(String filePath,String keyword,String sortColumn,String sortDire)
    {
        SQLiteDatabase sqliteDB;

        try {
            sqliteDB=this.getReadableDatabase();

            List<String> filter = new ArrayList<>();
            filter.add(filePath);
            String select = "FilePath=?";

            // Only header rows (playlist_audio_id -1) are playlists; the rows holding songs share
            // the Title but carry a real song id.
            select = select+" AND playlist_audio_id=?";
            filter.add("-1");

            if(keyword != null) {
                select = select+" and Title LIKE ? ESCAPE '"+ESCAPE_CHAR+"'";
                filter.add("%" + replaceSpecialCharForSql(keyword)+ "%");
            }

            return sqliteDB.query("local_playlist", null, select, filter.toArray(new String[0]), null, null, sortColumn+" "+sortDire);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With audioId -1 this finds a playlist's header row, which hasPlaylistItem relies on; with a
     * song id it finds every row for that song in the playlist, which writePlaylistItem renumbers.
     */
    public Cursor queryPlaylistItem(String filePath,String title,int audioId)
    {
        SQLiteDatabase sqliteDB = null;

        try {
            sqliteDB=this.getReadableDatabase();

            return sqliteDB.query("local_playlist",null,"FilePath=? and Title=? and playlist_audio_id=?", new String[]{filePath,title, Integer.toString(audioId)},null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns every row of the playlist, header included, so a non-empty result means the title is
     * already taken under this folder. createPlaylistItems and renamePlaylistItem use it for that
     * check.
     */
    public Cursor queryPlaylistItemByTitle(String filePath,String title)
    {
        SQLiteDatabase sqliteDB = null;

        try {
            sqliteDB=this.getReadableDatabase();

            return sqliteDB.query("local_playlist",null,"FilePath=? AND Title=?", new String[]{filePath,title},null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists the songs of one playlist as rows that carry the columns of both tables, so
     * cvtCursor2AudioEntry can read tags from downloaded_audio and playlist_audio_order from
     * local_playlist. The caller closes the cursor.
     */
    public Cursor querySongListFromPlaylist(String filePath,String selectTitle,String sortColumn, String sortDire)
    {
        SQLiteDatabase sqliteDB;

        sqliteDB=this.getReadableDatabase();

        try
        {
            // A null filePath or selectTitle throws inside the try and comes back as null, which
            // the list getters treat as an empty playlist.
            String playListPlayListFilePath = filePath.replaceAll("'","''");

            // Titles and paths go into the SQL as quoted literals, so every single quote is
            // doubled first. The -1 check drops the header row, and the inner join drops items
            // whose downloaded_audio row no longer exists. The FilePath check drops placeholder
            // rows whose download has not finished.
            String query = "SELECT * FROM local_playlist" +
                    " INNER JOIN downloaded_audio ON playlist_audio_id = downloaded_audio._id" +
                    " WHERE local_playlist.Title = '"+selectTitle.replaceAll("'","''") + "' and playlist_audio_id != -1 and downloaded_audio.FilePath != ''" +
                    " and local_playlist.FilePath = '"+playListPlayListFilePath+"'" +
                    " ORDER BY "+ sortColumn +" " + sortDire;
            return sqliteDB.rawQuery(query,null);
        }catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns 0 when nothing matches and -1 only on an exception.
     */
    public int getFileCountByFileName(String path, String fileName)
    {
        int count = -1;
        Cursor cursor = null;
        try
        {
            cursor = getReadableDatabase().query("downloaded_audio",null,"FilePath=? AND FileName=?", new String[]{path, fileName},null,null,"time_used DESC");
            // getCount is never negative, so this check only guards against a null cursor; an
            // empty result gives 0.
            if(cursor != null && cursor.getCount() >=0)
                count = cursor.getCount();
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Unlike getFileCountByFileName, returns -1 both when nothing matches and on an exception.
     */
    public int getFileCountBySongId(final String path, final String mac, final String songId)
    {
        int count = -1;
        Cursor cursor = null;
        try
        {
            cursor = querySong(path, mac, songId);
            if(cursor != null && cursor.getCount() > 0){
                count = cursor.getCount();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Uses the newest matching row. If its file is gone from disk, every row with that server and
     * SongID is deleted, on any path, and null is returned. An empty SongID returns null before
     * any query.
     */
    public DownloadedFile getDownloadedFile(final Context context, final String path, final QCL_Server server, QCL_AudioEntry audioEntry){
        if(server == null || audioEntry==null || audioEntry.getSongID().isEmpty())
            return null;

        DownloadedFile outputFile = null;
        Cursor cursor = null;
        try {
            // mac and song id are both non-null here, so querySong narrows by folder, server and
            // song together.
            cursor = querySong(path, server.getMAC0(), audioEntry.getSongID());

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                int columnId = cursor.getColumnIndex("_id");
                int columnPath = cursor.getColumnIndex("FilePath");
                int columnName = cursor.getColumnIndex("FileName");

                int id =  cursor.getInt(columnId);
                String dbPath = cursor.getString(columnPath);
                String dbFileName = cursor.getString(columnName);

                if(dbPath!=null && dbFileName!=null) {
                    // The full path is the stored folder plus the stored name, so the folder must
                    // end with a separator for the file to be found.
                    DownloadedFile file = new DownloadedFile(context,dbPath+dbFileName);

                    if(file.isFile() && file.exists()) {
                        file.setId(id);
                        // The entry takes the stored file name, so callers see the name on disk
                        // even when renameAudioFile changed it after download.
                        audioEntry.setDestFileName(dbFileName);
                        outputFile = file;

                    }else{
                        delete(server.getMAC0(),audioEntry.getSongID());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return outputFile;
    }


    /**
     * Returns the _id of the newest matching row, or -1 when there is none.
     */
    public int getItemId(final String songId, final String linkId){
        int itemId = -1;
        Cursor cursor = null;

        try {
            cursor = querySongWithLinkAndSongId(songId, linkId);

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                itemId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return itemId;
    }

    /**
     * Returns an empty list rather than null when the folder is empty, nothing matches or the
     * query fails; errors are only printed.
     */
    public ArrayList<QCL_AudioEntry> getExternalSongList(String filePath,String keyword,
                                                 String sortColumn, String sortDire)
    {
        ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryExternalSongList(filePath, keyword, sortColumn, sortDire);
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // moveToFirst followed by the do-while reads every row exactly once; the count
                // check above keeps the loop from reading a cursor with no rows.
                do{
                    QCL_AudioEntry audioEntry = cvtCursor2AudioEntry(cursor);
                    audioEntryList.add(audioEntry);
                }
                while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return  audioEntryList;
    }

    /**
     * Unfiltered listing of one folder: keyword, album, artist and genre are all null, so only the
     * folder and the LinkID condition apply.
     */
    public ArrayList<QCL_AudioEntry> getSongList(String filePath, MusicSortingType sortingType,
                                                 SortingDirection sortingDirection)
    {
        return getSongList(filePath,null,null,null,null,sortingType,sortingDirection);
    }

    /**
     * Attribute filter; the private overload passes nonCaseSensitive as true, so album, artist and
     * genre match without regard to case.
     */
    public ArrayList<QCL_AudioEntry> getSongList(String filePath, String album, String artist, String genre, MusicSortingType sortingType,
                                                 SortingDirection sortingDirection)
    {
        return getSongList(filePath,null,album,artist,genre,sortingType,sortingDirection);
    }

    /**
     * Keyword search by file name. A null keyword does not search at all: the private overload
     * then takes the attribute route with no filters and returns the whole folder.
     */
    public ArrayList<QCL_AudioEntry> getSongList(String filePath, String keyword, MusicSortingType sortingType,
                                                 SortingDirection sortingDirection){
        return getSongList(filePath,keyword,null,null,null,sortingType,sortingDirection);
    }

    /**
     * The keyword route and the attribute route exclude each other: a non-null keyword selects the
     * file name search and album, artist and genre are ignored.
     */
    private ArrayList<QCL_AudioEntry> getSongList(String filePath,String keyword,String album,String artist,String genre,MusicSortingType sortingType,
                                                  SortingDirection sortingDirection){
        String sortColumn = cvtSortingTypeToColumnName(sortingType);
        String sortDire = cvtSortingDirectionToString(sortingDirection);

        ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
        Cursor cursor = null;
        try {
            if(keyword != null)
                cursor = querySongList(filePath,keyword,sortColumn,sortDire);
            else cursor = querySongList(filePath,album,artist,genre,sortColumn,sortDire,true);

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    QCL_AudioEntry audioEntry = cvtCursor2AudioEntry(cursor);
                    audioEntryList.add(audioEntry);
                }
                while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }


        return  audioEntryList;
    }

    /**
     * Builds one entry per album group, typed album and marked local, filled from the song row
     * SQLite picked for that group. isDistinct folds albums that differ only in case into the
     * first one met in sort order.
     */
    public ArrayList<QCL_AudioEntry> getAlbumList(String filePath, String artist, String keyword,MusicSortingType sortingType,
                                                  SortingDirection sortingDirection, boolean isDistinct)
    {
        Map<String, String> hash = null;
        ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
        Cursor cursor = null;
        try {
            if(isDistinct) {
                hash = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            }
            cursor = queryGroupByAlbum(filePath,artist,keyword,cvtSortingTypeToColumnName(sortingType),cvtSortingDirectionToString(sortingDirection));
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    QCL_AudioEntry audioEntry = new QCL_AudioEntry();
                    audioEntry.setFileType("album");
                    audioEntry.setLocalFile(true);
                    int columnAlbum = cursor.getColumnIndex("Album");
                    int columnAlbumArtist = cursor.getColumnIndex("album_artist");
                    int columnArtist = cursor.getColumnIndex("Artist");
                    int columnYear = cursor.getColumnIndex("Year");
                    String strAlbum = cursor.getString(columnAlbum);
                    String strAlbumArtist = cursor.getString(columnAlbumArtist);
                    String strArtist = cursor.getString(columnArtist);
                    String strYear = cursor.getString(columnYear);
                    String strLinkID = cursor.getString(cursor.getColumnIndex("LinkID"));
                    String strSongID = cursor.getString(cursor.getColumnIndex("SongID"));
                    String strImagePath = cursor.getString(cursor.getColumnIndex("ImagePath"));

                    // Entries without an album get blank album details
                    if(strAlbum==null || strAlbum.isEmpty()) {
                        strAlbumArtist = "";
                        strArtist = "";
                        strYear = "";
                        strImagePath = "";
                    }

                    if(strAlbum!=null) {
                        audioEntry.setTitle(strAlbum);
                        audioEntry.setAlbum(strAlbum);
                    }
                    if(strYear!=null) {
                        audioEntry.setYear(strYear);
                    }
                    if(strAlbumArtist!=null)
                        audioEntry.setAlbumArtist(strAlbumArtist);
                    if(strArtist!=null)
                        audioEntry.setArtist(strArtist);
                    if(strLinkID!=null)
                        audioEntry.setLinkID(strLinkID);
                    if(strSongID!=null)
                        audioEntry.setSongID(strSongID);
                    if(strImagePath!=null)
                        audioEntry.setImagePath(strImagePath);

                    // SQL grouping is case-sensitive, so albums that differ only in case come back
                    // as separate rows. The case-insensitive map keeps only the first of them, and
                    // the order follows the SQL sort.
                    if(isDistinct) {
                        if(hash != null && hash.get(strAlbum)==null) {
                            hash.put(strAlbum, strAlbum);
                            audioEntryList.add(audioEntry);
                        }
                    }else{
                        audioEntryList.add(audioEntry);
                    }
                }
                while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return  audioEntryList;
    }
    /**
     * Every artist group in the folder, with no keyword and no folding of names that differ only
     * in case.
     */
    public ArrayList<QCL_AudioEntry> getArtistList(String filePath,
                                                   SortingDirection sortingDirection)
    {
        return getArtistList(filePath,null,sortingDirection,false);
    }

    /**
     * With isDistinctTag, artist names that differ only in case collapse to the first one in sort
     * order, so Adele and ADELE give a single entry. A keyword narrows the groups by Artist text.
     */
    public ArrayList<QCL_AudioEntry> getArtistList(String filePath, String keyword,
                                                   SortingDirection sortingDirection,boolean isDistinctTag)
    {
        ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
        Cursor cursor = null;
        Map<String, String> hash = null;
        if(isDistinctTag) {
            hash = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        try{
            cursor = queryGroupByArtist(filePath,keyword,cvtSortingDirectionToString(sortingDirection));
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    QCL_AudioEntry audioEntry = new QCL_AudioEntry();
                    audioEntry.setFileType("artist");
                    audioEntry.setLocalFile(true);
                    int columnArtist = cursor.getColumnIndex("Artist");
                    String strArtist = cursor.getString(columnArtist);
                    String strLinkID = cursor.getString(cursor.getColumnIndex("LinkID"));
                    String strSongID = cursor.getString(cursor.getColumnIndex("SongID"));

                    if(strArtist!=null) {
                        audioEntry.setTitle(strArtist);
                        audioEntry.setArtist(strArtist);
                    }
                    if(strLinkID!=null)
                        audioEntry.setLinkID(strLinkID);
                    if(strSongID!=null)
                        audioEntry.setSongID(strSongID);

                    // Only the presence of a key matters; the stored value is never read.
                    if(isDistinctTag){
                        if(hash != null && hash.get(strArtist)==null) {
                            hash.put(strArtist, strSongID);
                            audioEntryList.add(audioEntry);
                        }
                    }else{
                        audioEntryList.add(audioEntry);
                    }

                }
                while(cursor.moveToNext());
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();
        }
        return  audioEntryList;
    }

    /**
     * Same flow as getArtistList over Genre groups: each entry is typed genre, and with
     * isDistinctTag Rock and rock become one entry.
     */
    public ArrayList<QCL_AudioEntry> getGenreList(String filePath, String keyword,
                                                  SortingDirection sortingDirection,boolean isDistinctTag)
    {
        ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
        Cursor cursor = null;
        Map<String, String> hash = null;
        if(isDistinctTag) {
            hash = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        try{
            cursor = queryGroupByGenre(filePath,keyword,cvtSortingDirectionToString(sortingDirection));
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    QCL_AudioEntry audioEntry = new QCL_AudioEntry();
                    audioEntry.setFileType("genre");
                    audioEntry.setLocalFile(true);
                    int columnGenre = cursor.getColumnIndex("Genre");
                    String strGenre = cursor.getString(columnGenre);
                    String strLinkID = cursor.getString(cursor.getColumnIndex("LinkID"));
                    String strSongID = cursor.getString(cursor.getColumnIndex("SongID"));

                    if(strGenre!=null) {
                        audioEntry.setTitle(strGenre);
                        audioEntry.setGenre(strGenre);
                    }
                    if(strLinkID!=null)
                        audioEntry.setLinkID(strLinkID);
                    if(strSongID!=null)
                        audioEntry.setSongID(strSongID);

                    if(isDistinctTag){
                        if(hash != null && hash.get(strGenre)==null) {
                            hash.put(strGenre, strSongID);
                            audioEntryList.add(audioEntry);
                        }
                    }else{
                        audioEntryList.add(audioEntry);
                    }

                }
                while(cursor.moveToNext());
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();
        }
        return  audioEntryList;
    }

    /**
     * One entry per playlist header row under the folder. The Title fills both title and name, and
     * the header's _id becomes the item id.
     */
    public ArrayList<QCL_AudioEntry> getPlaylistList(String filePath,String keyword,MusicSortingType sortingType,
                                            SortingDirection sortingDirection)
    {

        ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryPlaylist(filePath,keyword,cvtSortingTypeToColumnName(sortingType),cvtSortingDirectionToString(sortingDirection));
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    QCL_AudioEntry audioEntry = new QCL_AudioEntry();
                    audioEntry.setFileType("playlist");
                    audioEntry.setLocalFile(true);
                    String strTitle = cursor.getString(cursor.getColumnIndex("Title"));
                    if(strTitle!=null) {
                        audioEntry.setTitle(strTitle);
                        audioEntry.setName(strTitle);
                    }

                    // The item id here is the header row's own _id, not a song id.
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    audioEntry.setItemId(id);

                    audioEntryList.add(audioEntry);
                }
                while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return  audioEntryList;
    }

    /**
     * Stored playlist order, ascending; getSongListFromPlaylist then renumbers the orders by
     * position.
     */
    public ArrayList<QCL_AudioEntry> getSongListFromPlaylistByDefault(String filePath,String selectTitle)
    {
        return getSongListFromPlaylist(filePath,selectTitle,MusicSortingType.DEFAULT,SortingDirection.ASC);
    }

    public ArrayList<QCL_AudioEntry> getSongListFromPlaylist(String filePath,String selectTitle,MusicSortingType sortingType,
                                                             SortingDirection sortingDirection)
    {
        ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
        Cursor cursor = null;

        try {
            String column = cvtSortingTypeToColumnName(sortingType);
            String direction = cvtSortingDirectionToString(sortingDirection);
            // Default order is the stored playlist order, always ascending.
            if(sortingType==MusicSortingType.DEFAULT){
                column = "playlist_audio_order";
                direction = "ASC";
            }
            // Title exists in both joined tables, and an unqualified Title in ORDER BY would be
            // ambiguous to SQLite. Title COLLATE NOCASE becomes downloaded_audio.Title COLLATE
            // NOCASE, so songs sort by their own title.
            if(column.startsWith("Title "))
                column = "downloaded_audio."+column;
            cursor = querySongListFromPlaylist(filePath,selectTitle,column,direction);
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    QCL_AudioEntry audioEntry = cvtCursor2AudioEntry(cursor);
                    // This column exists only in the joined playlist cursor.
                    int columnOrder = cursor.getColumnIndex("playlist_audio_order");

                    if(columnOrder != -1) {
                        // The stored order is copied first; in default order it is replaced by the
                        // entry's position further down.
                        int powerOrder = cursor.getInt(columnOrder);
                        audioEntry.setOrder(Integer.toString(powerOrder));
                    }
                    audioEntryList.add(audioEntry);
                }
                while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }

        // The stored playlist_audio_order values can have gaps after removals, so in default order
        // each entry's order is replaced by its position in the list. Stored orders 3, 7 and 9
        // come back as 0, 1 and 2.
        if(sortingType==MusicSortingType.DEFAULT){
            int count = 0;
            if(audioEntryList.size()>0){
                for(QCL_AudioEntry audioEntry:audioEntryList){
                    audioEntry.setOrder(Integer.toString(count));
                    count++;
                }
            }
        }
        return  audioEntryList;
    }

    /**
     * Writes each entry's getOrder value into playlist_audio_order, skipping entries whose item id
     * is below 0. The method returns true whatever the updates did; an empty or null list changes
     * nothing.
     */
    public boolean changeSongOrderInPlaylist(String filePath, ArrayList<QCL_AudioEntry> songList)
    {
        if(songList!=null && songList.size()>0){
            for(QCL_AudioEntry audioEntry:songList){
                if(audioEntry.getItemId()>-1){
                    String itemid = String.valueOf(audioEntry.getItemId());
                    ContentValues values = new ContentValues();
                    values.put("playlist_audio_order", audioEntry.getOrder());
                    updateSongOrder(values,filePath,itemid);
                }
            }
        }
        return true;
    }

    public ArrayList<QCL_AudioEntry> getSongByFileName(final String filePath, final String fileName)
    {
        ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Exact folder and name. An empty filePath finds placeholder rows of pending
            // downloads, which writeAudioInfoForExternal uses to choose between update and insert.
            cursor = getReadableDatabase().query("downloaded_audio",null,"FilePath=? AND FileName=?", new String[]{filePath, fileName},null,null,"time_used DESC");
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    QCL_AudioEntry audioEntry = cvtCursor2AudioEntry(cursor);
                    audioEntryList.add(audioEntry);
                }
                while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return  audioEntryList;
    }

    /**
     * Returns the highest playlist_audio_order among the songs of a playlist, or -1 when it has
     * none. The join skips the header row (id -1), rows whose song is gone and songs whose
     * FilePath is still empty. The first song added after -1 therefore gets order 0.
     */
    public int getPlaylistItemMaxOrder(String filePath,String selectTitle)
    {
        int order = -1;
        Cursor cursor = null;

        try {
            String column = "playlist_audio_order";
            String direction = "DESC";

            cursor = querySongListFromPlaylist(filePath,selectTitle,column,direction);

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnOrder = cursor.getColumnIndex("playlist_audio_order");

                if(columnOrder != -1) {
                    int max = cursor.getInt(columnOrder);
                    order = max;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return  order;
    }

    /**
     * Copies tags from the newest row with the same file name onto the entry; null columns keep
     * the entry's values. Returns whether such a row existed.
     */
    public boolean updateFileItemFromDB(QCL_AudioEntry audioEntry)
    {
        Cursor cursor = null;
        boolean bDataInDatabase = false;
        try {
            // The entry's name is matched against FileName in any folder, and the newest such row
            // supplies the tags.
            cursor = queryID3tag(audioEntry.getName());

            if(cursor != null && cursor.getCount() > 0) {
                // Set before any column is read, so a failure while copying still returns true;
                // the return inside finally hands this flag back in every case.
                bDataInDatabase = true;
                cursor.moveToFirst();

                String Title = cursor.getString(cursor.getColumnIndex("Title"));
                String Artist = cursor.getString(cursor.getColumnIndex("Artist"));
                String Album = cursor.getString(cursor.getColumnIndex("Album"));
                String album_artist = cursor.getString(cursor.getColumnIndex("album_artist"));
                String Year = cursor.getString(cursor.getColumnIndex("Year"));
                String Genre = cursor.getString(cursor.getColumnIndex("Genre"));
                String Disc = cursor.getString(cursor.getColumnIndex("Disc"));
                String Tracknumber = cursor.getString(cursor.getColumnIndex("Tracknumber"));
                String audio_playtime = cursor.getString(cursor.getColumnIndex("audio_playtime"));
                String ImagePath = cursor.getString(cursor.getColumnIndex("ImagePath"));
                String rating = cursor.getString(cursor.getColumnIndex("Rating"));

                if(Title!=null)
                    audioEntry.setTitle(Title);
                if(Artist!=null)
                    audioEntry.setArtist(Artist);
                if(Album!=null)
                    audioEntry.setAlbum(Album);
                if(album_artist!=null)
                    audioEntry.setAlbumArtist(album_artist);
                if(Year!=null)
                    audioEntry.setYear(Year);
                if(Genre!=null)
                    audioEntry.setGenre(Genre);
                if(Disc!=null)
                    audioEntry.setDisc(Disc);
                if(Tracknumber!=null)
                    audioEntry.setTrackNumber(Tracknumber);
                if(audio_playtime!=null)
                    audioEntry.setAudioPlayTime(audio_playtime);
                if(ImagePath!=null)
                    audioEntry.setImagePath(ImagePath);
                if(rating!=null)
                    audioEntry.setRating(rating);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
            return bDataInDatabase;
        }
    }

    /**
     * Fills in the server and final path on the placeholder row. That row is found by its empty
     * FilePath and its FileName. time_used is refreshed too.
     */
    public void writeAudioInfo(String serverMac, QCL_AudioEntry audioEntry)
    {
        if(audioEntry == null) {
            DebugLog.logE("audioEntry is null");
            return;
        }

        ContentValues values;
        values = new ContentValues();
        values.put("server_mac0", serverMac);
        values.put("FilePath", audioEntry.getDownloadDestPath());

        try
        {
            // The placeholder stored getDestFileName as FileName, while this lookup uses
            // getFileName, so both must name the same file for the row to be found. If none
            // matches, the update changes nothing and no error is raised.
            updateFileName(values,"", audioEntry.getFileName());
        }
        catch (Exception e)
        {
            DebugLog.log(e.toString());
        }
    }

    /**
     * Update or insert, keyed on an empty FilePath and the file name. The update then writes the
     * real path into FilePath.
     */
    public void writeAudioInfoForExternal(String serverMac, QCL_AudioEntry audioEntry)
    {
        if(audioEntry == null) {
            DebugLog.logE("audioEntry is null");
            return;
        }

        ContentValues values;
        values = new ContentValues();
        values.put("server_mac0", serverMac);
        values.put("FileName", audioEntry.getDestFileName());
        values.put("FilePath", audioEntry.getDownloadDestPath());
        values.put("FileType", audioEntry.getFileType());
        values.put("FileSize", audioEntry.getFileSize());
        values.put("Extension", audioEntry.getExtension());
        // An empty LinkID makes the row appear in queryExternalSongList and keeps it out of the
        // other list queries, which require LinkID!=''.
        values.put("LinkID", audioEntry.getLinkID());
        values.put("SongID", audioEntry.getSongID());
        values.put("ImagePath", audioEntry.getImagePath());
        values.put("audio_playtime", audioEntry.getAudioPlayTime());
        values.put("Title", audioEntry.getTitle());
        values.put("Artist", audioEntry.getArtist());
        values.put("Album", audioEntry.getAlbum());
        values.put("Tracknumber", audioEntry.getTrackNumber());
        values.put("Genre", audioEntry.getGenre());
        values.put("Year", audioEntry.getYear());
        values.put("album_artist", audioEntry.getAlbumArtist());
        values.put("Disc",  audioEntry.getDisc());
        values.put("Rating", audioEntry.getRating());

        try
        {
            // The lookup is by empty folder and getFileName, while the stored name is
            // getDestFileName; an existing placeholder with that name decides the branch.
            ArrayList<QCL_AudioEntry> dbEntryList = getSongByFileName("",
                    audioEntry.getFileName());
            if (dbEntryList != null && !dbEntryList.isEmpty()) {
                // Updating keeps the placeholder's _id, so playlist rows already pointing at it
                // stay valid once the real path is written.
                updateFileName(values,"", audioEntry.getFileName());
            } else {
                insert(values);
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e.toString());
        }
    }

    /**
     * Stores the image under the entry's ImagePath, Artist and Album, the same keys getImageBitmap
     * and getImageCount look up by. Each call adds a row; a null entry is logged and nothing is
     * stored.
     */
    public void writeImage(QCL_AudioEntry audioEntry, byte[] bytes)
    {
        if(audioEntry == null) {
            DebugLog.logE("audioEntry is null");
            return;
        }

        ContentValues values;
        values = new ContentValues();
        values.put("ImagePath", audioEntry.getImagePath());
        values.put("Artist", audioEntry.getArtist());
        values.put("Album", audioEntry.getAlbum());
        values.put("Image_bytes", bytes);

        insertImage(values);

    }

    /**
     * True when the playlist header row exists.
     */
    public boolean hasPlaylistItem(String filePath,String title)
    {
        return hasRowsAndClose(queryPlaylistItem(filePath,title,-1));
    }

    /**
     * True when the cursor holds a row; the cursor is closed.
     */
    private static boolean hasRowsAndClose(Cursor cursor)
    {
        boolean result = (cursor != null && cursor.getCount() > 0);
        if(cursor != null)
            cursor.close();
        return result;
    }

    /**
     * The stored order starts at the current maximum. Every existing row for the same song in this
     * playlist gets the next order in turn: with a maximum of 4 and two such rows, they become 5
     * and 6.
     */
    public void writePlaylistItem(String filePath,String title,int id)
    {

        int order = getPlaylistItemMaxOrder(filePath,title);
        ContentValues values = new ContentValues();

        values.put("Title", title);
        values.put("FilePath", filePath);
        values.put("playlist_audio_id",id);
        values.put("playlist_audio_order",order);

        Cursor cursor = null;
        try
        {
            // Rows already linking this song to the playlist are renumbered in place instead of
            // adding a duplicate; only when there are none is a new row inserted.
            cursor = queryPlaylistItem(filePath,title,id);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do{
                    order+=1;
                    int mId = cursor.getInt(cursor.getColumnIndex("_id"));
                    values.put("playlist_audio_order",order);
                    updatePlaylistItem(values,mId);
                }
                while(cursor.moveToNext());
            } else {
                // An empty playlist reports a maximum of -1, so the first inserted song gets order
                // 0.
                values.put("playlist_audio_order",order+1);
                ArrayList<ContentValues> playlistItems = new ArrayList<>();
                playlistItems.add(values);

                insertPlaylistValues(playlistItems);
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e.toString());


        }finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Adds a placeholder row before the file exists. server_mac0 and FilePath are NOT NULL, so
     * they hold empty strings until writeAudioInfo fills them in. Because FilePath is empty, the
     * row stays out of the path-filtered lists.
     */
    public void createAudioInfoBeforeDownload(QCL_AudioEntry audioEntry)
    {
        if(audioEntry == null) {
            DebugLog.logE("audioEntry is null");
            return;
        }

        ContentValues values;
        values = new ContentValues();
        values.put("server_mac0", "");
        // FileName is the destination name; writeAudioInfo later finds this row by it together
        // with the empty FilePath.
        values.put("FileName", audioEntry.getDestFileName());
        values.put("FilePath", "");
        values.put("FileType", audioEntry.getFileType());
        values.put("FileSize", audioEntry.getFileSize());
        values.put("Extension", audioEntry.getExtension());
        values.put("LinkID", audioEntry.getLinkID());
        values.put("SongID", audioEntry.getSongID());
        values.put("ImagePath", audioEntry.getImagePath());
        values.put("audio_playtime", audioEntry.getAudioPlayTime());
        values.put("Title", audioEntry.getTitle());
        values.put("Artist", audioEntry.getArtist());
        values.put("Album", audioEntry.getAlbum());
        values.put("Tracknumber", audioEntry.getTrackNumber());
        values.put("Genre", audioEntry.getGenre());
        values.put("Year", audioEntry.getYear());
        values.put("album_artist", audioEntry.getAlbumArtist());
        values.put("Disc",  audioEntry.getDisc());
        values.put("Rating", audioEntry.getRating());

        try
        {
            // insert adds time_used, which is NOT NULL, so the row can be stored even though no
            // time is set here.
            insert(values);
        }
        catch (Exception e)
        {
            DebugLog.log(e.toString());
        }
    }

    /**
     * Wraps one id in a list: -1 creates the playlist header and goes through the duplicate-title
     * check, any other id adds one song row.
     */
    public boolean createPlaylistItems(String filePath,String title,int id)
    {
        QCL_AudioEntry entry = new QCL_AudioEntry();
        entry.setItemId(id);

        ArrayList<QCL_AudioEntry> entryList = new ArrayList<>();
        entryList.add(entry);

        return createPlaylistItems(filePath,title,entryList);
    }

    /**
     * Every row goes in through one insertPlaylistValues transaction. The header row also draws a
     * value from the order counter, so a new playlist's header gets order 0.
     */
    public boolean createPlaylistItems(String filePath,String title,ArrayList<QCL_AudioEntry> audioEntries)
    {
        Cursor cursor = null;
        boolean result = true;

        if(audioEntries==null || audioEntries.isEmpty())
            return false;

        // An item id of -1 marks the playlist's own header row. Creating a playlist fails when any
        // row already carries that title under the same FilePath, so titles stay unique per path.
        if(audioEntries.get(0).getItemId()==-1) {
            if (hasRowsAndClose(queryPlaylistItemByTitle(filePath,title))) {
                result = false;
                return result;
            }
        }

        ArrayList<ContentValues> playlistItems = new ArrayList<>();
        // Each new item takes the next order after the current maximum. With a maximum of 4, three
        // entries get 5, 6 and 7; with no songs yet they get 0, 1 and 2.
        int maxOrder = getPlaylistItemMaxOrder(filePath,title);
        for(QCL_AudioEntry adEntry: audioEntries)
        {
            maxOrder++;
            ContentValues values = new ContentValues();

            values.put("FilePath", filePath);
            values.put("Title", title);
            values.put("playlist_audio_id",adEntry.getItemId());
            values.put("playlist_audio_order",maxOrder);

            playlistItems.add(values);
        }

        result = insertPlaylistValues(playlistItems);

        return result;
    }

    /**
     * Removes every playlist row that references these songs, across all playlists. An empty list
     * returns false.
     */
    public boolean removePlaylistItemsByIds(ArrayList<QCL_AudioEntry> songEntryList)
    {
        String[] ids = new String[songEntryList.size()];
        for(int i =0;i<songEntryList.size();i++)
        {
            ids[i] = Integer.toString(songEntryList.get(i).getItemId());
        }

        String tableName = "local_playlist";
        String parameter = "playlist_audio_id";
        return deleteMultiItem(tableName,parameter,ids);
    }

    public boolean removePlaylistItems(String title,ArrayList<QCL_AudioEntry> audioEntries)
    {
        if( audioEntries == null || audioEntries.isEmpty())
            return false;

        // The title is embedded as a quoted literal, so single quotes are doubled. The delete has
        // no FilePath condition, so matching rows under any path are removed.
        title = title.replaceAll("'","''");

        String[] ids = new String[audioEntries.size()];
        String[] orders = new String[audioEntries.size()];

        for(int i = 0;i <  audioEntries.size();i++)
        {
            // The orders are joined unquoted, so each getOrder value must be numeric text. The two
            // IN lists are matched separately: ids 4 and 9 with orders 1 and 2 remove any row
            // whose id is 4 or 9 and whose order is 1 or 2.
            ids[i] = ""+audioEntries.get(i).getItemId();
            orders[i] = audioEntries.get(i).getOrder();
        }

        String whereClause = "Title = '" + title +"' and playlist_audio_id IN (" + TextUtils.join(",", ids)+")"
                +" and playlist_audio_order IN (" + TextUtils.join(",", orders)+")";
        return deleteMultiItem("local_playlist",whereClause);
    }

    /**
     * Fails when newTitle already exists under filePath. The update renames the header row and
     * every song row of the playlist together, because they are linked only by Title.
     */
    public boolean renamePlaylistItem(String filePath,String oldTitle,String newTitle)
    {
        // Renaming to the current title returns false, because the check finds the playlist's own
        // rows under that title.
        if (hasRowsAndClose(queryPlaylistItemByTitle(filePath,newTitle)))
        {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("Title",newTitle);
        updatePlaylist(values,filePath,oldTitle);

        return true;
    }

    /**
     * The row already holding the new name is removed first. Otherwise the rename would leave two
     * rows with the same FilePath and FileName. The new name can match a deleted row only if it is
     * a different file.
     */
    public boolean renameAudioFile(String filePath,String oldFileName,String newFileName)
    {
        boolean result;
        ContentValues values;

        try
        {
            values = new ContentValues();
            values.put("FileName", newFileName);

            // Neither step throws when nothing matches, so an unknown old name still returns true;
            // false comes only from an exception.
            deleteSongByFileName(filePath, newFileName);
            updateFileName(values, filePath, oldFileName);

            result = true;
        }
        catch (Exception e)
        {
            DebugLog.log(e.toString());
            result = false;
        }

        return result;
    }

    /**
     * The fixed-width pattern makes string order match time order in the local zone. This is what
     * makes the "time_used DESC" sorts put the newest row first.
     */
    private String getDateTimeNow()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

        return dateFormat.format(date);
    }

    /**
     * Artist plus album is tried before the image path, and the newest image row is used. With
     * both keys empty, no query runs and null is returned.
     */
    public Bitmap getImageBitmap(QCL_AudioEntry audioEntry)
    {
        Bitmap bitmap = null;
        Cursor cursor = null;

        if(audioEntry == null)
            return bitmap;

        try
        {
            // isEmpty is called on the three values directly, so a null artist, album or image
            // path throws inside the try and the method returns null.
            if(!audioEntry.getArtist().isEmpty() && !audioEntry.getAlbum().isEmpty()) {
                cursor = queryImageByInfo(audioEntry.getArtist(), audioEntry.getAlbum());
            }else if(!audioEntry.getImagePath().isEmpty()){
                cursor = queryImageByPath(audioEntry.getImagePath());
            }else{
                return null;
            }
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnAlbum = cursor.getColumnIndex("Image_bytes");

                byte[] imageBytes = cursor.getBlob(columnAlbum);

                if(imageBytes != null) {
                    // decodeByteArray returns null for bytes it cannot decode, so a stored row can
                    // still yield no bitmap.
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return bitmap;
    }

    /**
     * Returns -1 when nothing matches, when no key is set and on an exception.
     */
    public  int getImageCount(QCL_AudioEntry audioEntry)
    {
        int count = -1;
        Cursor cursor = null;

        try
        {
            // Same key choice as getImageBitmap, so the count covers the rows it would pick from.
            // A null entry throws inside the try and gives -1.
            if(!audioEntry.getArtist().isEmpty() && !audioEntry.getAlbum().isEmpty()) {
                cursor = queryImageByInfo(audioEntry.getArtist(), audioEntry.getAlbum());
            }else if(!audioEntry.getImagePath().isEmpty()){
                cursor = queryImageByPath(audioEntry.getImagePath());
            }else{
                return count;
            }
            if(cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Expects every downloaded_audio column in the cursor. Null columns leave the entry's
     * defaults. FilePath and FileName are concatenated directly, so FilePath is expected to end
     * with a separator.
     */
    private QCL_AudioEntry cvtCursor2AudioEntry(Cursor cursor)
    {
        QCL_AudioEntry audioEntry = new QCL_AudioEntry();

        int columnId = cursor.getColumnIndex("_id");
        int columnFileName = cursor.getColumnIndex("FileName");
        int columnFilePath = cursor.getColumnIndex("FilePath");
        int columnFileType = cursor.getColumnIndex("FileType");
        int columnFileSize = cursor.getColumnIndex("FileSize");
        int columnExtension = cursor.getColumnIndex("Extension");
        int columnLinkID = cursor.getColumnIndex("LinkID");
        int columnSongID = cursor.getColumnIndex("SongID");
        int columnTitle = cursor.getColumnIndex("Title");
        int columnArtist = cursor.getColumnIndex("Artist");
        int columnAlbum = cursor.getColumnIndex("Album");
        int columnAlbumArtist = cursor.getColumnIndex("album_artist");
        int columnYear = cursor.getColumnIndex("Year");
        int columnGenre = cursor.getColumnIndex("Genre");
        int columnDisc = cursor.getColumnIndex("Disc");
        int columnTracknumber = cursor.getColumnIndex("Tracknumber");
        int columnAudioPlayTime = cursor.getColumnIndex("audio_playtime");
        int columnImagePath = cursor.getColumnIndex("ImagePath");
        int columnTimeUsed = cursor.getColumnIndex("time_used");
        int columnRating = cursor.getColumnIndex("Rating");

        int id =  cursor.getInt(columnId);
        String fileName = cursor.getString(columnFileName);
        String filePath = cursor.getString(columnFilePath);
        String fileType = cursor.getString(columnFileType);
        String fileSize = cursor.getString(columnFileSize);
        String extension = cursor.getString(columnExtension);
        String linkID = cursor.getString(columnLinkID);
        String songID = cursor.getString(columnSongID);
        String title = cursor.getString(columnTitle);
        String artist = cursor.getString(columnArtist);
        String album = cursor.getString(columnAlbum);
        String albumArtist = cursor.getString(columnAlbumArtist);
        String year = cursor.getString(columnYear);
        String genre = cursor.getString(columnGenre);
        String disc = cursor.getString(columnDisc);
        String tracknumber = cursor.getString(columnTracknumber);
        String audioPlayTime = cursor.getString(columnAudioPlayTime);
        String imagePath = cursor.getString(columnImagePath);
        String timeUsed = cursor.getString(columnTimeUsed);
        String rating = cursor.getString(columnRating);

        // The item id is the row's _id, which deleteSongByIds, getItemId callers and
        // createPlaylistItems use as the song key.
        audioEntry.setItemId(id);
        audioEntry.setLocalFile(true);
        if(title!=null)
            audioEntry.setTitle(title);
        if(artist!=null)
            audioEntry.setArtist(artist);
        if(album!=null)
            audioEntry.setAlbum(album);
        if(albumArtist!=null)
            audioEntry.setAlbumArtist(albumArtist);
        if(year!=null)
            audioEntry.setYear(year);
        if(genre!=null)
            audioEntry.setGenre(genre);
        if(disc!=null)
            audioEntry.setDisc(disc);
        if(tracknumber!=null)
            audioEntry.setTrackNumber(tracknumber);
        if(audioPlayTime!=null)
            audioEntry.setAudioPlayTime(audioPlayTime);
        if(imagePath!=null)
            audioEntry.setImagePath(imagePath);
        if(fileType!=null)
            audioEntry.setFileType(fileType);
        if(fileSize!=null)
            audioEntry.setFileSize(fileSize);
        if(extension!=null)
            audioEntry.setExtension(extension);
        if(linkID!=null)
            audioEntry.setLinkID(linkID);
        if(songID!=null)
            audioEntry.setSongID(songID);
        if(timeUsed!=null)
            audioEntry.setTime(timeUsed);
        if(rating!=null)
            audioEntry.setRating(rating);
        if(fileName!=null) {
            audioEntry.setDestFileName(fileName);
            audioEntry.setFileName(fileName);
        }
        if(filePath!=null) {
            audioEntry.setDownloadDestPath(filePath);
            audioEntry.setPath(filePath);
            audioEntry.setOriginalPath(filePath);
            // Path fields take the folder as stored; the full file path joins folder and name only
            // when both are present.
            if(fileName!=null)
                audioEntry.setFilePath(filePath+fileName);
        }

        return audioEntry;
    }

    /**
     * The result goes straight into an ORDER BY clause, so it carries its own collation or cast.
     * Numeric tags are stored as text: without the CAST, "10" would sort before "9". SQLite casts
     * non-numeric text such as an empty string to 0. Any type not listed, including DEFAULT, sorts
     * by title.
     */
    private String cvtSortingTypeToColumnName(MusicSortingType sortingType)
    {
        String columnName = "Title COLLATE NOCASE";
        switch (sortingType)
        {
            case ALBUM:
                columnName = "Album COLLATE NOCASE";
                break;

            case ALBUM_ARTIST:
                columnName = "album_artist COLLATE NOCASE";
                break;

            case ARTIST:
                columnName = "Artist COLLATE NOCASE";
                break;

            case GENRE:
                columnName = "Genre COLLATE NOCASE";
                break;

            case FILE_NAME:
                columnName = "FileName COLLATE NOCASE";
                break;

            case FILE_TYPE:
                columnName = "Extension COLLATE NOCASE";
                break;

            case DURATION:
                // The remaining types cast text tags to integers. SQLite reads the leading number,
                // so a track value 3/12 sorts as 3.
                columnName = "CAST(audio_playtime AS INTEGER)";
                break;

            case DISC:
                columnName = "CAST(Disc AS INTEGER)";
                break;

            case TRACK:
                columnName = "CAST(Tracknumber AS INTEGER)";
                break;

            case YEAR:
                columnName = "CAST(Year AS INTEGER)";
                break;

            case RATING:
                columnName = "CAST(Rating AS INTEGER)";
                break;
        }
        return columnName;
    }

    /**
     * Anything other than ASC, including null, sorts descending.
     */
    private String cvtSortingDirectionToString(SortingDirection sortingDirection)
    {
        String direction = "DESC";
        if(sortingDirection == SortingDirection.ASC)
        {
            direction = "ASC";
        }
        return direction;
    }

    /**
     * Escapes LIKE wildcards so a keyword matches literally. The escape character is doubled
     * first; otherwise the escapes added for % and _ would be doubled too. The keyword 50%_a\b
     * becomes 50\%\_a\\b. A null keyword throws, so callers check for null before calling.
     */
    private String replaceSpecialCharForSql(String keyword){
        String result = keyword;
        result = result.replace(ESCAPE_CHAR,ESCAPE_CHAR+ESCAPE_CHAR);
        result = result.replace("%",ESCAPE_CHAR+"%");
        result = result.replace("_",ESCAPE_CHAR+"_");
        return result;
    }

}
