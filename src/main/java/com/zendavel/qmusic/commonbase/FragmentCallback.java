/*
 * Contract that fragments use to report detail and file-item clicks, with the originating
 * FragmentCase and parent name, and to ask the host to refresh visible fragments, lists or one
 * entry.
 */
package com.zendavel.qmusic.commonbase;

import androidx.fragment.app.Fragment;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

public interface FragmentCallback {
    void onDetailClicked(Fragment categoryFragment);
    void onFileItemClicked(QCL_AudioEntry audioEntry, CommonDefineValue.FragmentCase fragmentCase, String parentName);
    void refreshVisiableFrament();
    void refreshVisiableListView();
    void refreshTargetItem(QCL_AudioEntry audioEntry);
}
