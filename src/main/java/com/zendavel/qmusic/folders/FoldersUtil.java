/*
 * Keeps the current folder path and folder entry in static fields shared across the app process.
 */
package com.zendavel.qmusic.folders;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.LinkedList;

public class FoldersUtil {
    private static LinkedList<String> currentFolderPath;
    private static QCL_AudioEntry currentFolderItem;

    public static void setCurrentFolderPath(LinkedList<String> path){
        currentFolderPath = path;
    }

    public static String getCurrentFolderPath(){
        String path = "";
        // Segments are joined with no separator, so "/Music" and "/Rock" give "/Music/Rock". A
        // path that was never set makes this loop throw NullPointerException.
        for (String folderName : currentFolderPath) {
            path += folderName;
        }
        return path;
    }

    public static QCL_AudioEntry getCurrentFolderItem(){
            return currentFolderItem;
    }

    public static void setCurrentFolderItem(QCL_AudioEntry item){
        currentFolderItem = item;
    }


}
