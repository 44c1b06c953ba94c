/*
 * Album category page of the home section, handing the base class list type mode 2 and the stored
 * album detail sort setting for its track lookups.
 */
package com.zendavel.qmusic.home;

import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.SpecificFragmentCallback;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

public class AlbumFragment extends BaseHomeFragment implements SpecificFragmentCallback{
    public AlbumFragment(){
        init(CommonDefineValue.FragmentCase.HOME_ALBUM);
    }

    @Override
    protected boolean init(ViewGroup rootView){
        super.init(rootView);
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_album);
    }

    @Override
    protected SortSetting getDetailSortSetting() {
        return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
    }

    @Override
    public void removeItemFromList(QCL_AudioEntry entry) {
        // Called by the album detail page on back press when that page's list is empty; a null
        // entry or one not in the list leaves mFileList unchanged.
        if(entry != null && mFileList.contains(entry))
            mFileList.remove(entry);
    }

    @Override
    protected int getListTypeMode() {
        return 2;
    }
}
