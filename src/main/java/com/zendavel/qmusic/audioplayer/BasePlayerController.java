/*
 * Playback-order logic for player controllers. An AudioPlayList holds the queue, and the repeat
 * value, shuffle value and mCurrentAudioFile decide which entry getNextFile or getPreviousFile
 * returns. mCurrentAudioFile is read here but never assigned, so it must be set before shuffling
 * or stepping. Both lookups walk the active order, so shuffle mode changes what next and previous
 * mean.
 */
package com.zendavel.qmusic.audioplayer;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.debugtools.DebugLog;

public abstract class BasePlayerController implements MusicPlayerInterface{

    protected QCL_AudioEntry mCurrentAudioFile = null;
    /**
     * Stores the raw value; only AudioPlayList.MODE_SHUFFLE turns shuffling on, and any other
     * value means normal order.
     */
    protected int mCurrentShuffleStatus = 0;
    protected int mCurrentLoopStatus = 0;

    protected AudioPlayList mAudioList;
    public BasePlayerController(){
        mAudioList = new AudioPlayList();
    }

    public void setRepeatMode(int loopStatus) {
        this.mCurrentLoopStatus = loopStatus;
    }

    public int getRepeatMode() {
        return this.mCurrentLoopStatus;
    }

    public void setShuffleMode(int status) {
        mCurrentShuffleStatus = status;
        if(status == AudioPlayList.MODE_SHUFFLE) {
            mAudioList.setMode(status);
            // Rebuilds the shuffled order starting at the current file, so turning shuffle on
            // keeps that file in place. If the file is not in the list, the previous shuffled
            // order stays.
            mAudioList.resetRandomListWithFirstItem(mCurrentAudioFile);
        } else {
            mAudioList.setMode(AudioPlayList.MODE_NORMAL);
        }
    }

    public int getShuffleMode() {
        return this.mCurrentShuffleStatus;
    }

    @Override
    public boolean hasPrevious() {
        // Any non-empty queue counts, whatever the current position or repeat mode; hasNext uses
        // the same rule.
        return mAudioList.size() == 0 ? false : true;
    }

    @Override
    public boolean hasNext() {
        return mAudioList.size() == 0 ? false : true;
    }

    protected void resetRandomAudioList(QCL_AudioEntry first){
        mAudioList.resetRandomListWithFirstItem(first);
    }

    protected QCL_AudioEntry getNextFile(boolean manual){
        int nextIndex = 0;
        // Matches by reference, not equals. If the current file is absent, the index stays 0 and
        // stepping starts from the first entry.
        for(int i=0;i<mAudioList.size();i++){
            if(mCurrentAudioFile == mAudioList.get(i)){
                nextIndex = i;
                break;
            }
        }
        if(mAudioList.size() > 0 && nextIndex == mAudioList.size()){
            DebugLog.log("cannot find correct index");
        }
        DebugLog.log("Current Audio Index: "+ nextIndex+" ,Title:"+
                ((mCurrentAudioFile != null && mCurrentAudioFile.getTitle() != null)
                        ? mCurrentAudioFile.getTitle() : "") );
        if (mAudioList != null && !mAudioList.isEmpty()) {
            QCL_AudioEntry nextFile;
            // Repeat mode 1 replays the current file, 2 wraps around to the first file
            if (mCurrentLoopStatus == 1 && !manual) {
                nextFile = mAudioList.get(nextIndex);
                return nextFile;
            } else {
                if( nextIndex < mAudioList.size() - 1 ) {
                    nextFile = mAudioList.get(nextIndex+1);
                    return nextFile;
                }else{
                    if( mCurrentLoopStatus == 2 || manual ) {
                        nextFile = mAudioList.get(0);
                        return nextFile;
                    }else{
                        return null;
                    }
                }
            }
        }

        return null;
    }
    protected QCL_AudioEntry getPreviousFile(){
        if (mAudioList != null && !mAudioList.isEmpty()) {
            int previousIndex = 0;
            for (int i = 0; i < mAudioList.size(); i++) {
                if (mCurrentAudioFile == mAudioList.get(i)) {
                    previousIndex = i;
                    break;
                }
            }
            if (mAudioList.size() > 0 && previousIndex == mAudioList.size()) {
                DebugLog.log("cannot find correct index");
            }
            DebugLog.log("Current Audio Index: " + previousIndex + " ,Title:" +
                    ((mCurrentAudioFile != null && mCurrentAudioFile.getTitle() != null)
                            ? mCurrentAudioFile.getTitle() : ""));
            QCL_AudioEntry previousFile;
            // Stepping back from index 0, or from a file that was not found, wraps to the last
            // entry; with four entries that is index 3.
            if (--previousIndex < 0) {
                previousFile = mAudioList.get(mAudioList.size() - 1);
            } else {
                previousFile = mAudioList.get(previousIndex);
            }
            return previousFile;
        }

        return null;
    }
}
