/*
 * Maps an audio entry and a display mode to a drawable resource id, and loads that drawable.
 * getIconFilterDrawableResId lowercases the entry's file type and picks a category icon per type
 * for the list and grid-style modes. It uses a fixed icon for the player and Android Auto modes,
 * and falls back to MultiIconUtil.iconfilter for unknown types or unknown view types.
 * getIconFilterDrawable resolves that id through the context's resources.
 */
package com.zendavel.qmusic.commonbase;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.downloadfoldermanager.MultiIconUtil;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

public class IconUtil extends MultiIconUtil {

    /**
     * LIST, GRID, GRID_BIG and BIG currently produce identical icons; only NONE, PLAYER and
     * ANDROID_AUTO give different results.
     */
    public static final int VIEW_TYPE_NONE = 0;
    public static final int VIEW_TYPE_LIST = 1;
    public static final int VIEW_TYPE_GRID = 2;
    public static final int VIEW_TYPE_GRID_BIG = 3;
    public static final int VIEW_TYPE_BIG = 4;
	public static final int VIEW_TYPE_PLAYER = 5;
	public static final int VIEW_TYPE_ANDROID_AUTO = 6;

    public static int getIconFilterDrawableResId(QCL_AudioEntry audioEntry, int viewType) {
        // Lowercasing makes matching case-insensitive, so "Album" and "ALBUM" both reach the album
        // branch; a null file type throws NullPointerException here, before any view type is
        // checked.
        String type = audioEntry.getFileType().toLowerCase();
        int rid = 0;
        switch (viewType) {
            case VIEW_TYPE_NONE:
                rid = 0;
                break;
	        case VIEW_TYPE_LIST:
		        // These three types share the music icon, and "smartlist" below reuses the
		        // playlist icon.
		        if (type.equals("music") || type.equals("audio") || type.equals("radio")) {
			        rid = R.drawable.ic_icon_catagory_music;
		        } else if (type.equals("playlist")) {
			        rid = R.drawable.ic_icon_catagory_playlist;
		        } else if (type.equals("smartlist")) {
			        rid = R.drawable.ic_icon_catagory_playlist;
		        } else if (type.equals("artist")) {
			        rid = R.drawable.ic_icon_catagory_artist;
		        } else if (type.equals("album")) {
			        rid = R.drawable.ic_icon_catagory_album;
		        } else if (type.equals("genre")) {
			        rid = R.drawable.ic_icon_catagory_genre;
		        } else if (type.equals("folder")) {
			        rid = R.drawable.ic_icon_button_nav_folder_focus;
		        } else if (type.equals("button")) {
			        rid = R.drawable.ic_icon_catagory_action_create;
		        } else {
			        // Types not named above, including the empty string, go to
			        // MultiIconUtil.iconfilter, which receives the whole entry rather than the
			        // type string.
			        rid = MultiIconUtil.iconfilter(audioEntry);
		        }
		        break;
            // Fall-through groups the three grid-style modes, and their branch body matches the
            // list case line for line, so a change to one icon mapping has to be made in both
            // places.
            case VIEW_TYPE_GRID:
            case VIEW_TYPE_GRID_BIG:
            case VIEW_TYPE_BIG:
		        if (type.equals("music") || type.equals("audio") || type.equals("radio")) {
			        rid = R.drawable.ic_icon_catagory_music;
		        } else if (type.equals("playlist")) {
			        rid = R.drawable.ic_icon_catagory_playlist;
		        } else if (type.equals("smartlist")) {
			        rid = R.drawable.ic_icon_catagory_playlist;
		        } else if (type.equals("artist")) {
			        rid = R.drawable.ic_icon_catagory_artist;
		        } else if (type.equals("album")) {
			        rid = R.drawable.ic_icon_catagory_album;
		        } else if (type.equals("genre")) {
			        rid = R.drawable.ic_icon_catagory_genre;
		        } else if (type.equals("folder")) {
			        rid = R.drawable.ic_icon_button_nav_folder_focus;
		        } else if (type.equals("button")) {
			        rid = R.drawable.ic_icon_catagory_action_create;
		        } else {
			        rid = MultiIconUtil.iconfilter(audioEntry);
		        }
		        break;
	        case VIEW_TYPE_PLAYER: {
		        rid = R.drawable.ic_icon_catagory_music;
		        break;
	        }
	        case VIEW_TYPE_ANDROID_AUTO: {
		        rid = R.drawable.android_auto_bg;
		        break;
	        }
	        // Any int outside 0 to 6, for example -1 or 7, skips the type checks entirely and uses
	        // MultiIconUtil.iconfilter.
	        default:
		        rid = MultiIconUtil.iconfilter(audioEntry);
		        break;
        }
        return rid;
    }

    /**
     * For VIEW_TYPE_NONE the id is 0, and Resources.getDrawable rejects 0 with
     * Resources.NotFoundException, so that view type yields an exception here rather than an empty
     * drawable.
     */
    public static Drawable getIconFilterDrawable(QCL_AudioEntry audioEntry, Context context, int viewType) {
        int rid = getIconFilterDrawableResId(audioEntry, viewType);
        return context.getResources().getDrawable(rid);
    }
}
