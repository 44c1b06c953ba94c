/*
 * Keeps one set of audio entries in two orders: insertion order in mOrgList and a shuffled order
 * in mRandomList. Size, get, indexOf and remove go through whichever list setMode made active.
 * Adds, sets, removes and clear touch both lists. In shuffle mode, call
 * resetRandomListWithFirstItem after setMode to rebuild the shuffled order around the current
 * entry.
 */
package com.zendavel.qmusic.audioplayer;

import com.lanmetro.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioPlayList {

	private int listMode = MODE_NORMAL;
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SHUFFLE = 1;

	private int playIndex = 0;
	/**
	 * Always points at mOrgList or mRandomList and is never a separate list, so reads see the
	 * active order directly.
	 */
	private List<QCL_AudioEntry> mAudioList;
	private ArrayList<QCL_AudioEntry> mOrgList = new ArrayList<QCL_AudioEntry>();
	private ArrayList<QCL_AudioEntry> mRandomList = new ArrayList<QCL_AudioEntry>();
	public AudioPlayList(){
		setMode(MODE_NORMAL);
	}
	public void setMode(int type){
		listMode = type;
		switch (type) {
			case MODE_NORMAL:{
				mAudioList = mOrgList;
				break;
			}
			case MODE_SHUFFLE:{
				//This method need to call resetRandomListWithFirstItem once calling setMode
				mAudioList = mRandomList;
				break;
			}
		}
	}

	public void clear(){
		mOrgList.clear();
		mRandomList.clear();
	}

	public void addAll(List<QCL_AudioEntry> list){
		// This appends after the current last entry. With 3 entries the new ones go
		// to index 3, and an empty list uses 0.
		int index = this.size();
		addAll(index,list);
	}
	public void addAll(int index,List<QCL_AudioEntry> list){
		if (list == null || list.size() == 0) {
			return;
		}
		mOrgList.addAll(index,list);

		//Make random list
		List<QCL_AudioEntry> tempList = new ArrayList<QCL_AudioEntry>(list.size());
		// size() reads the active list, and in normal mode mOrgList already holds the new entries
		// at this point. So this branch runs only in shuffle mode with an empty shuffled list, and
		// it keeps the first given entry in front.
		if( size() == 0 ){
			//When empty list, firsts file must same as selected file.
			mRandomList.add(list.get(0));
			index++;
			for(int i=1;i<list.size();i++){
				tempList.add(list.get(i));
			}
		}else{
			//Random order of file list.
			tempList.addAll(list);
		}
		Collections.shuffle(tempList);
		mRandomList.addAll(index,tempList);
	}
	/**
	 * Inserts at the same position in both orders, so in the shuffled order the entry lands at
	 * that index rather than a random one.
	 */
	public void add(int index,QCL_AudioEntry entry){
		mOrgList.add(index, entry);
		mRandomList.add(index,entry);
	}
	public int size(){
		return mAudioList.size();
	}
	public boolean isEmpty(){
		return mAudioList.isEmpty();
	}
	public QCL_AudioEntry get(int index) {
		return mAudioList.get(index);
	}
	public void set(int index,QCL_AudioEntry entry){
		QCL_AudioEntry ori = mOrgList.get(index);
		mOrgList.set(index, entry);
		// Finds the replaced entry in the shuffled order by equals, so both lists swap the same
		// item.
		index = mRandomList.indexOf(ori);
		mRandomList.set(index,entry);
	}
	public void ensureCapacity(int num){
		mOrgList.ensureCapacity(num);
		mRandomList.ensureCapacity(num);
	}
	public int indexOf(QCL_AudioEntry entry){
		return mAudioList.indexOf(entry);
	}



	/**
	 * Reset random list with the given entry as its first item.
	 * @param first
	 */
	public void resetRandomListWithFirstItem(QCL_AudioEntry first){
		// Does nothing outside shuffle mode or when first is not in the list, which leaves the
		// previous shuffled order. Example: entries A, B, C with first B give B, then A and C in
		// random order.
		if(listMode == MODE_SHUFFLE){
			if(!mOrgList.contains(first)){
				return;
			}
			mRandomList.clear();
			ArrayList<QCL_AudioEntry> tempList = new ArrayList<QCL_AudioEntry>(mOrgList.size());
			tempList.addAll(mOrgList);
			tempList.remove(first);
			Collections.shuffle(tempList);
			mRandomList.add(first);
			mRandomList.addAll(tempList);
		}
	}

	public ArrayList<QCL_AudioEntry> getCurrentPlaylist(){

		// Returns the backing list itself rather than a copy, so changing it changes this
		// playlist.
		return listMode == MODE_SHUFFLE ? mRandomList : mOrgList;
	}

	public void remove(int index) {
		// Removes by position from the active order, then removes the same entry by equals from
		// the other order, where its position may differ.
		QCL_AudioEntry audioEntry = mAudioList.remove(index);
		if(audioEntry!= null){
			switch (listMode) {
				case MODE_NORMAL: {
					mRandomList.remove(audioEntry);
					break;
				}
				case MODE_SHUFFLE:{
					mOrgList.remove(audioEntry);
					break;
				}
			}
		}
	}
}
