/*
 * Genre category page of the home section, giving the base class list type mode 3 and the stored
 * genre detail sort setting for its track lookups; unlike the album and artist pages, it
 * implements no removal callback for sub-pages.
 */
package com.zendavel.qmusic.home;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;

public class GenreFragment extends BaseHomeFragment {
    public GenreFragment(){
        init(CommonDefineValue.FragmentCase.HOME_GENRE);
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_genre);
    }

    @Override
    protected SortSetting getDetailSortSetting() {
        return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_GENRE_SPECIFIC_DETAIL);
    }

    @Override
    protected int getListTypeMode() {
        return 3;
    }
}
