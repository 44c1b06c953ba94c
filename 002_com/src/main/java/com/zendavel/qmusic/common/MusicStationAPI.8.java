package com.zendavel.qmusic.common;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayersList;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class wraps the music station HTTP controller. Every call returns an int code: 0 on
 * success, -1 on a failed or rejected response, -5 when checkNetworkAvailable fails, -6 on a null
 * or empty argument, and -9 when mController is null. List results are appended to the caller's
 * list and never replace its contents.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
    private ResultController mController;
    private QCL_Session mSession;
    private QBW_CommandResultController mCommandResultController;
    /**
     * This holds the last result of getNasAudioOutputList, which returns the same value.
     */
    private int mRet;
    
    /**
     * Render devices are appended to renderDeviceList only when the reply is consistent. The list
     * is left untouched on any failure.
     */
    public int getDmcRenderList(ArrayList<QCL_RenderDeviceInfo> renderDeviceList){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !this.checkNetworkAvailable(false) ){
    		return -5;
    	}
    	
    	if( renderDeviceList == null )
    		return -6;
    	
    	// Timing starts after the argument checks, so early -5 and -6 returns are never logged.
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getDmcRenderList(mSession, mCommandResultController, 120000);
    		if( apiResult != null ){
    			String strRenderCount = apiResult.getRenderDeviceCount();
    			// The result is accepted only when the reported count is non-empty, equals the
    			// list size, and the error code is 81. Any mismatch, such as a count of "3" with 2
    			// entries, adds nothing and returns -1.
    			if( strRenderCount != null && !strRenderCount.equals("")
    					&& Integer.parseInt(strRenderCount) == apiResult.getRenderDeviceList().size()
    					&& mCommandResultController.getErrorCode() == 81 ){
    				renderDeviceList.addAll(apiResult.getRenderDeviceList());
    			}
    			else {
    				DebugLog.log("getDmcRenderList() device count: " + apiResult.getRenderDeviceCount() + " != render device list: " + apiResult.getRenderDeviceList().size());
    				ret = -1;
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDmcRenderList() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * This returns the audio outputs and hides some of them when a USB or analog device is
     * present. It also records the result in mRet, except on the -6 path, which leaves mRet at -1.
     */
    public int getNasAudioOutputList(ArrayList<QCL_RenderDeviceInfo> renderDeviceList){
    	boolean enableLog = true;
    	long startTime, endTime;
    	mRet = -1;
    	
    	if( !checkNetworkAvailable(false) ){
    		mRet = -5;
    		return -5;
    	}
    	
    	if( renderDeviceList == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getNasAudioOutputList(mSession, mCommandResultController);
    		if( apiResult != null ){
    			String strRenderCount = apiResult.getRenderDeviceCount();
    			// This uses the same acceptance rule as getDmcRenderList. On a mismatch, mRet
    			// keeps the -1 set at entry.
    			if( strRenderCount != null && !strRenderCount.equals("")
    					&& Integer.parseInt(strRenderCount) == apiResult.getRenderDeviceList().size()
    					&& mCommandResultController.getErrorCode() == 81 ){
    				ArrayList<QCL_RenderDeviceInfo> tempRenderDeviceList = new ArrayList<QCL_RenderDeviceInfo>();
    				//Begin hide dmc output while usb or analog device is connected
    				Iterator<QCL_RenderDeviceInfo> iterator = apiResult.getRenderDeviceList().iterator(); 
    		 		boolean usbOrAnalog = false;
    		 		while (iterator.hasNext()) {
    					QCL_RenderDeviceInfo deviceInfo = iterator.next();
    					// Any output whose base type is "Nas usb device" or "Nas analog device"
    					// sets the flag, and one match is enough to stop the scan.
    					if( deviceInfo.getBaseDeviceType() == "Nas usb device" || deviceInfo.getBaseDeviceType() == "Nas analog device" ){
    						usbOrAnalog = true;
    						break;
    					}
    				}
    				// When the flag is set, the "Nas alsa usb", "Nas alsa analog" and "Nas alsa
    				// hdmi" outputs are dropped and everything else is kept in order. For example,
    				// [usb device, alsa hdmi, other] becomes [usb device, other]. Without the flag
    				// the list is copied unchanged.
    				for( QCL_RenderDeviceInfo tempDeviceInfo : apiResult.getRenderDeviceList() ){
    					if( usbOrAnalog ){
    						if( tempDeviceInfo.getBaseDeviceType() == "Nas alsa usb device" || tempDeviceInfo.getBaseDeviceType() == "Nas alsa analog device" || tempDeviceInfo.getBaseDeviceType() == "Nas alsa hdmi device" ){
    							continue;
    						}
    						tempRenderDeviceList.add(tempDeviceInfo);
    					}
    					else{
    						tempRenderDeviceList.add(tempDeviceInfo);
    					}
    				}
    				//End hide dmc output while usb or analog device is connected
    				renderDeviceList.addAll(tempRenderDeviceList);
    				// This is the only place mRet becomes 0. A null apiResult also leaves it at
    				// -1.
    				mRet = 0;
    			}
    			else {
    				DebugLog.log("getNasAudioOutputList() device count: " + apiResult.getRenderDeviceCount() + " != render device list: " + apiResult.getRenderDeviceList().size());
    			}
    		}
    	}
    	else {
    		mRet = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getNasAudioOutputList() time: " + (endTime-startTime) + "ms ,result: " + mRet);
    	}
    	return mRet;
    }
    
    public int setDmcPlaylist(String deviceId, ArrayList<QCL_AudioEntry> playlist){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playlist == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		// The playlist argument comes before deviceId in this call.
    		if( mController.setDmcPlaybackList(mSession, mCommandResultController, playlist, deviceId) ){
    			ret = 0;
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("setDmcPlaylist() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * This fetches a playlist through the DLNA or AirPlay call chosen by profileName and appends
     * its entries to playlist.
     */
    public int getDmcPlaylist(String deviceId, String profileName, ArrayList<QCL_AudioEntry> playlist){
    	boolean enableLog = false;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playlist == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult;
    		// "DLNA" in any letter case selects the DLNA list, and every other profile name
    		// selects the AirPlay list.
    		if (profileName.equalsIgnoreCase("DLNA"))
    			apiResult = mController.getDlnaPlaybackList(mSession, mCommandResultController, deviceId);
    		else 
    			apiResult = mController.getAirplayPlaybackList(mSession, mCommandResultController, deviceId);

			// The error code is only logged here. Success below depends solely on the returned
			// data being non-null.
			if( mCommandResultController.getErrorCode() != 81 ){
				DebugLog.log("EmptyListCheck - errorCode isn't RESULT_OK");
			}

    		// Non-null result data gives 0 even when its entry list is null, in which case nothing
    		// is appended.
    		if( apiResult != null && apiResult.getResultData() != null ){
				QCL_AudioListInfo audioListInfo = (QCL_AudioListInfo) apiResult.getResultData();
    			if( audioListInfo != null && playlist != null && audioListInfo.getAudioEntryList() != null ){
    				playlist.addAll(audioListInfo.getAudioEntryList());
    			}
				ret = 0;
    		}
    		else {
				ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDmcPlaybackList() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }

    /**
     * The DLNA playlist entries are appended as maps taken from the reply.
     */
    public int getDlnaPlaylist(String deviceId, ArrayList<HashMap<String,Object>> playlist){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playlist == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getDlnaPlaybackList(mSession, mCommandResultController, deviceId);
    		if( apiResult != null && apiResult.getResultData() != null ){
    			HashMap<String,Object> data = (HashMap<String,Object>)apiResult.getResultData();
    			// The entries are read from the "GetFileList" key. If that key is missing, nothing
    			// is added and the result is still 0.
    			HashMap<String,Object> list[] = (HashMap<String,Object>[])data.get("GetFileList");
    			if( list != null ){
    				for( int i=0 ; i<list.length ; i++ ){
    					// Each entry goes through fillInfoToList before it is appended to the
    					// caller's list.
    					fillInfoToList(list[i]);
    					playlist.add(list[i]);
    				}
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDlnaPlaylist() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    public int getAirplayPlaylist(String deviceId, ArrayList<HashMap<String,Object>> playlist){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playlist == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getAirplayPlaybackList(mSession, mCommandResultController, deviceId);
    		if( apiResult != null && apiResult.getResultData() != null ){
    			HashMap<String,Object> data = (HashMap<String,Object>)apiResult.getResultData();
    			HashMap<String,Object> list[] = (HashMap<String,Object>[])data.get("GetFileList");
    			if( list != null ){
    				for( int i=0 ; i<list.length ; i++ ){
    					fillInfoToList(list[i]);
    					playlist.add(list[i]);
    				}
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getAirplayPlaylist() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;    	
    }
    
    /**
     * On success, the device's status is copied into playerStatus, which the caller supplies and
     * which must be non-null.
     */
    public int getDmcPlaybackStatus(String deviceId, QCL_DmcPlayerStatus playerStatus){
    	boolean enableLog = false;
    	long startTime, endTime;
    	int ret = 0;
    	if( !checkNetworkAvailable(false) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || playerStatus == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		// A fresh result controller is used here, so the status poll never changes the error
    		// code held in mCommandResultController for other calls.
    		QBW_CommandResultController cmdController = new QBW_CommandResultController();
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getDmcPlayerStatus(mSession, cmdController, deviceId);
			if( apiResult != null && cmdController.getErrorCode() == 81 ){
				// A status is copied only when its app type is "MusicStation", compared
				// case-insensitively. Any other player status counts as -1.
				if( apiResult.getDmcPlayerStatus() != null && apiResult.getDmcPlayerStatus().getAppType().equalsIgnoreCase("MusicStation") ){
    				playerStatus.setDmcPlayerStatus(apiResult.getDmcPlayerStatus());
    			}
    			else {
    				DebugLog.log("getDmcPlaybackStatus - null || not 'MusicStation'");
    				ret = -1;
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDmcPlaybackStatus() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * The now-playing list is started on the device with a bounded page of entries.
     */
    public int dmcPlayNowPlaying(String deviceId, String nowPlayingId, QtsMusicStationDefineValue.PlayMode playmode, int start, int limit){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( (deviceId == null || deviceId.equals("")) || (nowPlayingId == null || nowPlayingId.equals("")) )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		// A negative start becomes 0. A limit outside 1..100 becomes 50, so 0 or 150 gives 50
    		// while 100 is kept.
    		int tmpStart = Math.max(start, 0);
    		int tmpLimit = (limit > 0 && limit <= 100) ? limit : 50;
    		checkSession();
    		if( !mController.setDmcPlayNowPlaying(mSession, mCommandResultController, deviceId, nowPlayingId, playmode, tmpStart, tmpLimit) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcPlay() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    public int dmcPlay(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcPlay(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcPlay() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    public int dmcStop(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcStop(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcStop() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    public int dmcPause(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcPause(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcPause() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    public int dmcNext(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcNext(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcNext() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    public int dmcPrevious(String deviceId){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		if( !mController.setDmcPrevious(mSession, mCommandResultController, deviceId) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcPrevious() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }

    public int dmcSeek(String deviceId, int msec){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		// A negative seek position is sent as 0.
    		int tempMsec = Math.max(msec, 0);
    		checkSession();
    		if( !mController.setDmcSeek(mSession, mCommandResultController, deviceId, tempMsec) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcSeek() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    public int dmcJump(String deviceId, int index){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		// The index is passed through unchecked, unlike the seek and volume values.
    		if( !mController.setDmcJump(mSession, mCommandResultController, deviceId, index) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcJump() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    public int dmcRepeatMode(String deviceId, int repeat){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		// A repeat value of 0 or less is sent as 1, and larger values pass unchanged.
    		int tempRepeat = (repeat > 0) ? repeat : 1;
    		checkSession();
    		if( !mController.setDmcRepeatMode(mSession, mCommandResultController, deviceId, tempRepeat) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcRepeatMode() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }

    public int dmcPlayMode(String deviceId, QtsMusicStationDefineValue.PlayMode playmode){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		// This call takes deviceId and playmode before the result controller, an order that
    		// differs from the other set calls.
    		if( !mController.setDmcPlayMode(mSession, deviceId, playmode, mCommandResultController) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcRepeatMode() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    public int dmcVolume(String deviceId, int volume){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(true) )
    		return -5;
    	
    	if( deviceId == null || deviceId.equals("") )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		// Volume is clamped to 0..100, so -5 is sent as 0 and 130 as 100.
    		int tempVolume = Math.max(volume, 0);
    		tempVolume = Math.min(tempVolume, 100);
    		checkSession();
    		if( !mController.setDmcVolume(mSession, mCommandResultController, deviceId, tempVolume) ){
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("dmcVolume() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
    
    /**
     * The players are appended to dmcPlayerList only when the reported count matches the list
     * size.
     */
    public int getDmcPlayersList(ArrayList<QCL_DmcPlayersList> dmcPlayerList){
    	boolean enableLog = true;
    	long startTime, endTime;
    	int ret = 0;
    	
    	if( !checkNetworkAvailable(false) )
    		return -5;
    	
    	if( dmcPlayerList == null )
    		return -6;
    	
    	startTime = System.currentTimeMillis();
    	if( mController != null ){
    		checkSession();
    		QTSHttpMusicAPIResult apiResult = mController.getDmcPlayersList(mSession, mCommandResultController);
    		if( apiResult != null ){
    			String strPlayerCount = apiResult.getDmcPlayerCount();
    			// Unlike the render lists, no error-code check is made here. Only the count must
    			// match the list size.
    			if( strPlayerCount != null && !strPlayerCount.equals("")
    					&& Integer.parseInt(strPlayerCount) == apiResult.getDmcPlayersList().size() ){
    				dmcPlayerList.addAll(apiResult.getDmcPlayersList());
    				ret = 0;
    			}
    			else {
    				DebugLog.log("getDmcPlayersList() player count: " + apiResult.getDmcPlayerCount() + " != players list count: " + apiResult.getDmcPlayersList().size());
    				ret = -1;
    			}
    		}
    		else {
    			ret = -1;
    		}
    	}
    	else {
    		ret = -9;
    	}
    	endTime = System.currentTimeMillis();
    	
    	if( enableLog ){
    		DebugLog.log("getDmcPlayersList() time: " + (endTime-startTime) + "ms ,result: " + ret);
    	}
    	return ret;
    }
}
