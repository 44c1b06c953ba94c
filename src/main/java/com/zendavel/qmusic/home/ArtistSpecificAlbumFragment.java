/*
 * Album grid scoped to one artist, reusing AlbumFragment's list behaviour under its own page case
 * and optional search keyword. On back press, a null or empty list makes it ask the artist page,
 * found at key 3 of the activity's child fragment map, to remove the artist entry.
 */
package com.zendavel.qmusic.home;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.SpecificFragmentCallback;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

public class ArtistSpecificAlbumFragment extends AlbumFragment {
    private SpecificFragmentCallback specificFragmentCallback;
    public ArtistSpecificAlbumFragment(){
        initData("");
    }
    public ArtistSpecificAlbumFragment(String reformatStr){
        initData(reformatStr);
    }
    private void initData(String reformatStr){
        // Runs after AlbumFragment's constructor has already called init with HOME_ALBUM, so this
        // page case is applied second.
        init(CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM);
        mAdvancedTextSearchKeyword = reformatStr;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if(activity instanceof MainNavigationDrawerActivity){
            specificFragmentCallback = (ArtistFragment) ((MainNavigationDrawerActivity)activity).mChildFragmentMap.get(3);
        }
    }
    @Override
    public boolean processBackPressed() {
        super.processBackPressed();
        if(specificFragmentCallback != null && (mFileList == null || mFileList.isEmpty()))
            specificFragmentCallback.removeItemFromList(mSpecificDetailFileItem);
        return false;
    }
}
