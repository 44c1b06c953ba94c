/*
 * Artist category page of the home section: it gives the base class list type mode 1 and an
 * album-ordered sort for its track lookups, and drops an artist entry when an artist sub-page
 * reports that it came back empty.
 */
package com.zendavel.qmusic.home;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.SpecificFragmentCallback;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

public class ArtistFragment extends BaseHomeFragment implements SpecificFragmentCallback{
    public ArtistFragment(){
        init(CommonDefineValue.FragmentCase.HOME_ARTIST);
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_artist);
    }

    @Override
    protected SortSetting getDetailSortSetting() {
        // A fresh setting is built on each call with only the type set; the direction keeps
        // SortSetting's default.
        SortSetting returnVal = new SortSetting();
        returnVal.type = QtsMusicStationDefineValue.MusicSortingType.ALBUM;
        return returnVal;
    }

    @Override
    public void removeItemFromList(QCL_AudioEntry entry) {
        if(entry != null && mFileList.contains(entry))
            mFileList.remove(entry);
    }

    @Override
    protected int getListTypeMode() {
        return 1;
    }
}
