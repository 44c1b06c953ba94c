/*
 * Maps a file item to the icon that represents it, either as a drawable resource id or as a loaded
 * Drawable. Each method decides in the same way: the lowercased extension is checked first against
 * fixed office, web, PDF and text extensions. Then the item's type string is checked for "image",
 * "audio" or "video". Then the extension is looked up in the shared subtitle extension map, and
 * anything else gets the unknown-file icon. The Drawable variant keeps one lazily loaded Drawable
 * per icon in static fields, shared by every caller for the life of the process.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zendavel.qmusic.R;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_FileListDefineValue;

public class MultiIconUtil {
    /**
     * Cache for getIconFilterDrawable, one field per icon. Each stays null until the first request
     * that resolves to that icon, and is then reused for every later call.
     */
    private static Drawable mAudioDrawable = null;
    private static Drawable mDocDrawable = null;
    private static Drawable mHtmlDrawable = null;
    private static Drawable mPdfDrawable = null;
    private static Drawable mPhotoDrawable = null;
    private static Drawable mPptDrawable = null;
    private static Drawable mSubtitleDrawable = null;
    private static Drawable mTxtDrawable = null;
    private static Drawable mUndefinedDrawable = null;
    private static Drawable mVideoDrawable = null;
    private static Drawable mXlsDrawable = null;


    /**
     * Returns the icon resource id for the file. For every input it gives the same id as
     * getIconFilterDrawableResId, because within the extension group and within the type group the
     * conditions exclude one another, so the branch order does not matter.
     */
    public static int iconfilter(QCL_FileItem mFile) {
        // Extensions are compared lowercased, so "DOCX" resolves to the doc icon. getExtention()
        // must not return null, or toLowerCase throws a NullPointerException before any branch is
        // tried.
        String extension = mFile.getExtention().toLowerCase();

        if (extension.toLowerCase().equals("doc") || extension.toLowerCase().equals("docx")) {
            return R.drawable.qbu_ic_filetype_doc;
        } else if (extension.toLowerCase().equals("xls") || extension.toLowerCase().equals("xlsx")) {
            return R.drawable.qbu_ic_filetype_excel;
        } else if (extension.toLowerCase().equals("pdf")) {
            return R.drawable.qbu_ic_filetype_pdf;
        } else if (extension.toLowerCase().equals("ppt") || extension.toLowerCase().equals("pptx")) {
            return R.drawable.qbu_ic_filetype_ppt;
        } else if (extension.toLowerCase().equals("html") || extension.toLowerCase().equals("htm")) {
            return R.drawable.qbu_ic_filetype_html;
        } else if (extension.toLowerCase().equals("txt")) {
            return R.drawable.qbu_ic_filetype_text;
        } else if ("audio".equals(mFile.getType())) {
            return R.drawable.qbu_ic_filetype_audio;
        } else if ("image".equals(mFile.getType())) {
            return R.drawable.qbu_ic_filetype_image;
        } else if ("video".equals(mFile.getType())) {
            return R.drawable.qbu_ic_filetype_video;
        } else if (QCL_FileListDefineValue.SUBTITLE_TYPE_LIST.get(extension) != null) {
            return R.drawable.ico_file_subtitle;
        } else {
            return R.drawable.qbu_ic_filetype_unknow;
        }
    }

    /**
     * Returns a Drawable for the file, loading it from mContext's resources on first use and
     * caching it. Later calls return that same instance whatever Context is passed, so callers
     * share one Drawable object per icon.
     */
    public static Drawable getIconFilterDrawable(QCL_FileItem mFile, Context mContext) {
        String extension = mFile.getExtention().toLowerCase();

        if (extension.toLowerCase().equals("doc") || extension.toLowerCase().equals("docx")) {
            // Loaded only when the cache is empty. After that, the Context argument is not read on
            // this branch.
            if (mDocDrawable == null) {
                mDocDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_doc);
            }
            return mDocDrawable;
        } else if (extension.toLowerCase().equals("xls") || extension.toLowerCase().equals("xlsx")) {
            if (mXlsDrawable == null) {
                mXlsDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_excel);
            }
            return mXlsDrawable;
        } else if (extension.toLowerCase().equals("htm") || extension.toLowerCase().equals("html")) {
            if (mHtmlDrawable == null) {
                mHtmlDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_html);
            }
            return mHtmlDrawable;
        } else if (extension.toLowerCase().equals("pdf")) {
            if (mPdfDrawable == null) {
                mPdfDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_pdf);
            }
            return mPdfDrawable;
        } else if (extension.toLowerCase().equals("ppt") || extension.toLowerCase().equals("pptx")) {
            if (mPptDrawable == null) {
                mPptDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_ppt);
            }
            return mPptDrawable;
        } else if (extension.toLowerCase().equals("txt")) {
            if (mTxtDrawable == null) {
                mTxtDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_text);
            }
            return mTxtDrawable;
        } else if ("image".equals(mFile.getType())) {
            if (mPhotoDrawable == null) {
                mPhotoDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_image);
            }
            return mPhotoDrawable;
        } else if ("audio".equals(mFile.getType())) {
            if (mAudioDrawable == null) {
                mAudioDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_audio);
            }
            return mAudioDrawable;
        } else if ("video".equals(mFile.getType())) {
            if (mVideoDrawable == null) {
                mVideoDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_video);
            }
            return mVideoDrawable;
        }else if (QCL_FileListDefineValue.SUBTITLE_TYPE_LIST.get(extension.toLowerCase()) != null) {
            if (mSubtitleDrawable == null) {
                mSubtitleDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_subtitle);
            }
            return mSubtitleDrawable;
        } else {
            if (mUndefinedDrawable == null) {
                mUndefinedDrawable = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_unknow);
            }
            return mUndefinedDrawable;
        }
    }

    /**
     * Returns the resource id without loading anything. The branch order matches
     * getIconFilterDrawable, so both always choose the same icon for the same file.
     */
    public static int getIconFilterDrawableResId(QCL_FileItem mFile) {
        String extension = mFile.getExtention().toLowerCase();

        if (extension.toLowerCase().equals("doc") || extension.toLowerCase().equals("docx")) {
            return R.drawable.qbu_ic_filetype_doc;
        } else if (extension.toLowerCase().equals("xls") || extension.toLowerCase().equals("xlsx")) {
            return R.drawable.qbu_ic_filetype_excel;
        } else if (extension.toLowerCase().equals("htm") || extension.toLowerCase().equals("html")) {
            return R.drawable.qbu_ic_filetype_html;
        } else if (extension.toLowerCase().equals("pdf")) {
            return R.drawable.qbu_ic_filetype_pdf;
        } else if (extension.toLowerCase().equals("ppt") || extension.toLowerCase().equals("pptx")) {
            return R.drawable.qbu_ic_filetype_ppt;
        } else if (extension.toLowerCase().equals("txt")) {
            return R.drawable.qbu_ic_filetype_text;
        } else if ("image".equals(mFile.getType())) {
            return R.drawable.qbu_ic_filetype_image;
        } else if ("audio".equals(mFile.getType())) {
            return R.drawable.qbu_ic_filetype_audio;
        } else if ("video".equals(mFile.getType())) {
            return R.drawable.qbu_ic_filetype_video;
        } else if (QCL_FileListDefineValue.SUBTITLE_TYPE_LIST.get(extension) != null) {
            return R.drawable.ico_file_subtitle;
        } else {
            return R.drawable.qbu_ic_filetype_unknow;
        }
    }
}
