/*
 * Deletes and measures the app's cache data. It covers the internal cache directory, the external
 * cache directory, the per-package cache folder under each storage root that QCL_StorageHelper
 * reports, and, for deletion only, a ".cache" folder under the download path. Directory deletion
 * goes through the recursive deleteDir, which removes children depth-first before their parent.
 * Both storage-root passes call determineStorageOptions before reading getPaths. Each step catches
 * its own exceptions, so a failure in one location still leaves the earlier results in place and
 * the caller gets a partial result rather than an error.
 */
package com.zendavel.qmusic.mediacenter.cachefile;

import android.content.Context;

import com.zendavel.qmusic.common.CommonResource;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;

public class CacheParse {

    /**
     * Returns true when the path existed and delete was called, whatever delete itself returned.
     * It returns false when the path is missing or an exception is thrown.
     */
    public static boolean deleteCache(Context context, String path) {
        try{
            QCL_File dir=new QCL_File(context,path);
            if (dir.exists()) {
                dir.delete();
                return true;
            }
        }catch (Exception e){

        }
        return false;
    }

    public static void deleteCache(Context context) {
        try {
            // The internal cache directory must be a directory here, but the external one below
            // only needs to exist, because deleteDir also deletes plain files.
            File dir=context.getCacheDir();
            if ((dir!=null)&&(dir.isDirectory()) ) {
                deleteDir(dir);
            }
            dir=context.getExternalCacheDir();
            if ((dir!=null)&&(dir.exists())) {
                deleteDir(dir);
            }

            // Also clear the app cache folder on every known storage volume
            QCL_StorageHelper.determineStorageOptions(context);
            if( QCL_StorageHelper.getPaths()!=null) {
                String[] storage_paths = QCL_StorageHelper.getPaths();
                for (String storage_path : storage_paths) {
                    // Builds "<storage root>/Android/data/<package name>/cache" for each root, so
                    // the same app cache folder is found on every reported volume.
                    String external_cache_path = storage_path + "/Android/data/" + context.getApplicationContext().getPackageName() + "/cache";
                    QCL_File external_cache_dir= new QCL_File(context, external_cache_path);
                    if (external_cache_dir.exists()) {
                        deleteDir(external_cache_dir);
                    }
                }
            }
            // This folder is cleared only by deleteCache; getCacheSize does not count it.
            QCL_File download_cache_dir = new QCL_File(context,CommonResource.getDownloadPath(context) + "/.cache");
            if (download_cache_dir.exists()) {
                deleteDir(download_cache_dir);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Works depth-first: each child is deleted first, recursing into subdirectories, and then the
     * directory itself. A plain file skips the loop and goes straight to delete. The first child
     * that fails stops the walk and returns false, so later siblings and the parent are left in
     * place. Example: dir/a/b.txt deletes b.txt, then a, then dir.
     */
    public static boolean deleteDir(File dir) {
        if ((dir!=null)&&dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Sums File.length of the direct children of each cache directory only; nested directories are
     * not walked. The three locations are summed in separate try blocks, so an exception in one
     * keeps the bytes counted so far.
     */
    public static long getCacheSize(Context context) {
        long cacheSize = 0;
        try{
            File cacheDir=context.getCacheDir();
            if ((cacheDir!=null)&&cacheDir.exists() && cacheDir.isDirectory()) {
                File[] files =cacheDir.listFiles();
                if(files !=null){
                for (File file : files) {
                    if ((file!=null)&&file.exists()) {
                        cacheSize += file.length();
                    }
                }
                }
            }
        }catch (Exception e){
            DebugLog.log(e);
        }

        try{
            File dir=context.getExternalCacheDir();
            if ((dir!=null)&&(dir.exists()) && dir.isDirectory()) {
                File[] files =dir.listFiles();
                if(files !=null){
                for (File file : files) {
                    if ((file!=null)&&file.exists()) {
                        cacheSize += file.length();
                    }
                }
                }
            }
        }catch (Exception e){
            DebugLog.log(e);
        }

        try {
            // Refreshes the storage root list before getPaths reads it.
            QCL_StorageHelper.determineStorageOptions(context);
            if (QCL_StorageHelper.getPaths() != null) {
                String[] storage_paths = QCL_StorageHelper.getPaths();
                for (String storage_path : storage_paths) {
                    String dir_path = storage_path + "/Android/data/" + context.getApplicationContext().getPackageName() + "/cache";
                    QCL_File dir = new QCL_File(context , dir_path);
                    if (dir.exists() && dir.isDirectory()) {
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if ((file != null) && file.exists()) {
                                    cacheSize += file.length();
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            DebugLog.log(e);
        }
        return cacheSize;
    }
}
