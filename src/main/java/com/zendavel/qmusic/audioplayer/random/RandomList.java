package com.zendavel.qmusic.audioplayer.random;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Shuffled queue of audios, consumed from the head. Each entry comes out once per pass unless the
 * input held duplicates.
 */
public class RandomList {
    final LinkedList<QCL_AudioEntry> mQueue = new LinkedList<>();


    /**
     * Creates a shuffled queue from the given list.
     *
     * @param currentAudio, playing audio, it may be null.
     * @param list,         the audios to shuffle.
     * @param removeFirst,  remove currentAudio from the created queue.
     * @param avoidSameFirst, swap the head away when it is currentAudio.
     */
    public void createList(QCL_AudioEntry currentAudio, List<QCL_AudioEntry> list, boolean removeFirst, boolean avoidSameFirst) {
        // Rebuilding discards any entries still waiting in the queue.
        mQueue.clear();
        mQueue.addAll(list);
        Collections.shuffle(mQueue);

        if(currentAudio != null) {
            if(removeFirst) {
                // Removes only the first entry equal to currentAudio.
                mQueue.remove(currentAudio);
            }
            else if(avoidSameFirst) {
                QCL_AudioEntry audioPeek = mQueue.peek();
                if(audioPeek.equals(currentAudio) && mQueue.size() > 1) {//avoid that first is same to queue
                    Random rand = new Random();
                    int swapIndex = 1 + rand.nextInt(mQueue.size() - 1);
                    Collections.swap(mQueue, 0, swapIndex);
                }
            }
        }

        log("create list");
        logContent();
    }

    public void createList(List<QCL_AudioEntry> list) {
        createList(null, list, false, false);
    }

    /**
     * Reshuffles the whole queue, so entries already in it lose their previous order too.
     */
    public void addAudio(List<QCL_AudioEntry> list) {
        mQueue.addAll(list);
        Collections.shuffle(mQueue);
        log("addAudio");
        logContent();
    }

    public void removeAudio(List<QCL_AudioEntry> list) {
        // removeAll drops every copy of each given audio.
        mQueue.removeAll(list);
    }

    public void removeAudio(QCL_AudioEntry rawAudio) {
        boolean isSuccess = mQueue.remove(rawAudio);
        log("removeAudio , isSuccess:" + isSuccess);
        logContent();
    }

    /**
     * Removes and returns the head of the shuffled queue.
     *
     * @return The random element, or null if the queue is empty.
     */
    public QCL_AudioEntry popRandomAudio() {
        try{
            QCL_AudioEntry result = null;

            if(mQueue.size() > 0) {
                // Guarded because pop on an empty LinkedList throws.
                result = mQueue.pop();
            }
            return result;
        } finally {
            log("after popRandomAudio()");
            logContent();
        }
    }

    public int size() {
        return mQueue.size();
    }

    public void reset() {
        mQueue.clear();
        log("reset");
        logContent();
    }

    private void log(String message) {
    }

    private void logContent() {
    }

}
