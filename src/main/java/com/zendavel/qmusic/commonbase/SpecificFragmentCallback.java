/*
 * Lets a fragment be told to drop one audio entry from its list.
 */
package com.zendavel.qmusic.commonbase;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

public interface SpecificFragmentCallback 
{
    public void removeItemFromList(QCL_AudioEntry audioEntry);
}
