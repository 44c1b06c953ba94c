/*
 * Converts between the music station sort enums and the small integers that index per-screen sort
 * option lists. cvtMusicSortingTypeToInt maps a sort type to a fixed index and then narrows it for
 * screens that offer fewer options. cvtSortTypeIntToMusicSortingType goes the other way: it picks
 * a string-array resource by screen, reads the tag at the index, and matches that tag to a sort
 * type. The two direction methods convert ASC and DESC to 0 and 1 and back.
 */
package com.zendavel.qmusic.common;

import android.content.Context;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;

public class SortValueConverter {
	public static final String PREF_SORT_TYPE_PREFIX = "SortTypePref-fragment-case:";
	public static final String PREF_SORT_ORDER_PREFIX = "SortOrderPref-fragment-case:";
	
	public static int cvtMusicSortingTypeToInt(MusicSortingType music_sorting_type, FragmentCase fragmentCase){
		// Any type without a case below, such as DEFAULT, keeps -1. The screen-specific narrowing
		// below never raises -1.
		int ret = -1;
		switch(music_sorting_type){			
			case TITLE:
				ret = 0;
				break;
			case ALBUM:
				ret = 1;
				break;
			case ARTIST:
				ret = 2;
				break;
			case ALBUM_ARTIST:
				ret = 3;
				break;
			case DURATION:
				ret = 4;
				break;
			case GENRE:
				ret = 5;
				break;
			case DISC:
				ret = 6;
				break;
			case TRACK:
				ret = 7;
				break;
			case YEAR:
				ret = 8;
				break;
			case FILE_TYPE:
				ret = 9;
				break;
			case RATING:
				ret = 10;
				break;
			case FILE_NAME:
				ret = 11;
				break;
		}
		
		// A null screen is treated as NONE, which falls to default and leaves the index as mapped.
		if(fragmentCase == null)
			fragmentCase = FragmentCase.NONE;
		
		switch (fragmentCase) {
		case HOME_ALBUM:
		case HOME_ARTIST_SPECIFIC_ALBUM:
		case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
			// Album screens offer two choices, so TITLE stays 0 and every other listed type, from
			// ALBUM (1) to FILE_NAME (11), becomes 1.
			if(ret > 0)
				ret = 1;
			break;
		case HOME_ARTIST:
		case HOME_GENRE:
		case PLAYLIST:
		case SMART_PLAYLIST:
		case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
			// These screens keep only index 0; for example, ARTIST (2) becomes 0.
			if(ret > 0)
				ret = 0;
			break;
		case LOCAL_ALBUM:
			// Only ALBUM_ARTIST (3) maps to 1 here; everything else, including the -1 for unlisted
			// types, becomes 0.
			if(ret == 3)
				ret = 1;
			else
				ret = 0;
			break;
		default:
			break;
		}
		return ret;
	}
	
	public static int cvtSortDirectionToInt(SortingDirection sorting_direction){
		// A null or unknown direction gives -1.
		int ret = -1;
		if(sorting_direction == SortingDirection.ASC)
			ret = 0;
		else if(sorting_direction == SortingDirection.DESC)
			ret = 1;

		return ret;
	}
	
	/**
	 * Any integer other than 1 yields ASC, including the -1 that cvtSortDirectionToInt returns for
	 * an unknown direction.
	 */
	public static SortingDirection cvtSortDirectionIntToEmunValue(int sortDirection){
		SortingDirection sorting_direction = SortingDirection.ASC;
		if(sortDirection == 0)
			sorting_direction = SortingDirection.ASC;
		else if(sortDirection == 1)
			sorting_direction = SortingDirection.DESC;
		return sorting_direction;
	}
	
	public static MusicSortingType cvtSortTypeIntToMusicSortingType(Context context, int sortType, FragmentCase fragmentCase){
		MusicSortingType ret = MusicSortingType.DEFAULT;
		String[] sort_tag = null;
		// A negative index returns DEFAULT without reading any resources.
		if(sortType < 0)
			return ret;
		
		switch (fragmentCase) {
			case HOME_ARTIST:
			case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
			case LOCAL_ARTIST:
				sort_tag = context.getResources().getStringArray(R.array.artist_sorting_type_name_tag_lists);
				break;
			case HOME_GENRE:
			case LOCAL_GENRE:
				sort_tag = context.getResources().getStringArray(R.array.genre_sorting_type_name_tag_lists);
				break;
			case HOME_ALBUM:
			case HOME_ARTIST_SPECIFIC_ALBUM:
			case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
			case LOCAL_ALBUM:
				sort_tag = context.getResources().getStringArray(R.array.album_sorting_type_name_tag_lists);
				break;
			case PLAYLIST:
			case SMART_PLAYLIST:
			case LOCAL_PLAYLIST:
				sort_tag = context.getResources().getStringArray(R.array.playlist_sorting_type_name_tag_lists);
				break;
			default:
				sort_tag = context.getResources().getStringArray(R.array.music_sorting_type_name_tag_lists);
				break;
		}
		// out-of-range index falls back to the first tag
		String sortTag = "";
		// When the array is empty and the index is 0, neither branch runs, the tag stays empty and
		// the result is DEFAULT.
		if(sort_tag != null && sortType<sort_tag.length) {
			sortTag = sort_tag[sortType];
		} else if (sortType>0 && sort_tag!=null && sort_tag.length>0) {
			sortTag = sort_tag[0];
		}

		// On local album, artist and genre screens, the Title option sorts by that screen's own
		// item, so index 0 on LOCAL_ALBUM gives ALBUM. Tags are compared case-sensitively, and any
		// tag not listed leaves DEFAULT.
		if(sortTag.equals("Title")){
			if (fragmentCase==FragmentCase.LOCAL_ALBUM)
				ret = MusicSortingType.ALBUM;
			else if (fragmentCase==FragmentCase.LOCAL_ARTIST)
				ret = MusicSortingType.ARTIST;
			else if (fragmentCase==FragmentCase.LOCAL_GENRE)
				ret = MusicSortingType.GENRE;
			else
				ret = MusicSortingType.TITLE;
		}else if(sortTag.equals("Album")){
			ret = MusicSortingType.ALBUM;
		}else if(sortTag.equals("Artist")){
			ret = MusicSortingType.ARTIST;
		}else if(sortTag.equals("Albumartist")){
			ret = MusicSortingType.ALBUM_ARTIST;
		}else if(sortTag.equals("audio_playtime")){
			ret =MusicSortingType.DURATION;
		}else if(sortTag.equals("Genre")){
			ret = MusicSortingType.GENRE;
		}else if(sortTag.equals("Disc")){
			ret = MusicSortingType.DISC;
		}else if(sortTag.equals("Tracknumber")){
			ret = MusicSortingType.TRACK;
		}else if(sortTag.equals("Year")){
			ret = MusicSortingType.YEAR;
		}else if(sortTag.equals("Extension")){
			ret = MusicSortingType.FILE_TYPE;
		}else if(sortTag.equals("Rating")){
			ret = MusicSortingType.RATING;
		}else if(sortTag.equals("FileName")){
			ret = MusicSortingType.FILE_NAME;
		}
		
		return ret;
	}
}
