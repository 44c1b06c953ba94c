package com.zendavel.qmusic.common;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationUtil;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_AudioEntry;
import com.lanmetro.common.library.datastruct.QCL_AudioListInfo;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_PercentageListener;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Wraps ResultController calls and maps them to int codes: 0 success, -1 failure or unsupported
 * type, -5 no network (playlist detail and favorites only), -6 invalid ids, -9 no controller, -15
 * server error code 100. mRet and mTotalSize hold the outcome of whichever call ran last.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
	private QCL_Session					mSession;
	private ResultController            mController;
	private QBW_CommandResultController mGetFileResultController;
	private QBW_CommandResultController mCommandResultController;
	private int							mRet;
	private int							mTotalSize;
	private boolean						mIsMusicRemoteMode = false;

	public int getSpecificPlaylist(QCL_AudioListInfo infoList, String playlistID, int playlistType, int currentPage, int pageSize, boolean needFillterRadio, QtsMusicStationDefineValue.MusicSortingType sortingMode, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			mRet = -5;
			return -5;
		}
		long startTime = System.currentTimeMillis();
		// Reset before the request so that a failed call reports 0 rather than the previous
		// playlist's count.
		mTotalSize = 0;
		if (mController != null) {
			String sortingModeString = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortingMode);
			String sortingDirectionString = QtsMusicStationUtil.transferSortDirectionIntToString(sortingDirection);
			checkSession();
			QTSHttpMusicAPIResult result		= null;
			// Type 8 goes to the user playlist call, 9 to the public one and 10 to the plain
			// playlist call. Any other type leaves result null, so the method returns -1.
			switch (playlistType) {
				case 8:
					result = mController.getUserPlaylistDetail(mSession,mCommandResultController, playlistID, currentPage, pageSize, sortingModeString,sortingDirectionString);
					break;
				case 9:
					result = mController.getPublicPlaylistDetail(mSession,mCommandResultController, playlistID, currentPage, pageSize, sortingModeString,sortingDirectionString);
					break;
				case 10:
					result = mController.getPlaylistDetail(mSession,mCommandResultController, playlistID, currentPage, pageSize, sortingModeString,sortingDirectionString);
					break;
				default:
                    DebugLog.logE("Get specific play listinvalid type mode");
					break;
			}

			if (result != null && result.getResultData() != null) {
				QCL_AudioListInfo audioListInfo		= (QCL_AudioListInfo) result.getResultData();
				if (audioListInfo != null) {
					ArrayList<QCL_AudioEntry> tempList = new ArrayList<QCL_AudioEntry>();
					if (audioListInfo.getAudioEntryList() != null) {
						for (QCL_AudioEntry audioEntry : audioListInfo.getAudioEntryList()) {
							String type = audioEntry.getFileType();
							// Radio entries are dropped only when filtering is requested and
							// remote mode is off. In remote mode they are kept even with the
							// filter on.
							if (needFillterRadio && type != null && type.equals("radio")) {
								if (!mIsMusicRemoteMode) {
									continue;
								}
							}
							tempList.add(audioEntry);
						}
					}
					// The total comes from the server, not from tempList, so it still counts
					// filtered radio entries. If the server reports 20 and 3 are radio, the list
					// holds 17 but the total stays 20.
					mTotalSize = audioListInfo.getTotalCounts();
					if (infoList != null) {
						infoList.setCurPage(audioListInfo.getCurPage());
						infoList.setPageSize(audioListInfo.getPageSize());
						infoList.setTotalCounts(mTotalSize);
						infoList.setAudioEntryList(tempList);
					}
				}
				// Success is set whenever the server returned data, even if infoList is null and
				// nothing is copied out.
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("getSpecificPlaylist() time: " + ((System.currentTimeMillis() - startTime)) + "ms ,result: " + mRet);
		return mRet;
	}

	public int getMyFavorite(QCL_AudioListInfo infoList, QtsMusicStationDefineValue.MusicSortingType sortingMode, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			mRet = -5;
			return -5;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
            String sortingModeString = QtsMusicStationUtil.transferMusicSortTypeIntToString(sortingMode);
            String sortingDirectionString = QtsMusicStationUtil.transferSortDirectionIntToString(sortingDirection);
			checkSession();
			// Unlike getSpecificPlaylist, mTotalSize is not reset here, so a failed call keeps the
			// previous value.
			QTSHttpMusicAPIResult result		= mController.getMyFavorite(mSession, mCommandResultController, sortingModeString, sortingDirectionString);
            if (result != null && result.getResultData() != null) {
				QCL_AudioListInfo audioListInfo		= (QCL_AudioListInfo) result.getResultData();
				if (audioListInfo != null) {
                    if (infoList != null) {
                        // Radio entries are not filtered here; the list is passed through as the
                        // server returned it.
                        infoList.setAudioEntryList(audioListInfo.getAudioEntryList());
                        infoList.setTotalCounts(audioListInfo.getTotalCounts());
                        infoList.setCurPage(audioListInfo.getCurPage());
                        infoList.setPageSize(audioListInfo.getPageSize());
                    }
                    mTotalSize								= audioListInfo.getTotalCounts();
				}
                mRet										= 0;
			}
		} else {
			mRet									= -9;
		}
		DebugLog.log("getMyFavorite() time: " + ((System.currentTimeMillis() - startTime)) + "ms ,result: " + mRet);
		return mRet;
	}

	/**
	 * Returns null when there is no controller. Errors from the controller, including
	 * OutOfMemoryError, reach the caller.
	 */
	public byte[] getAudioCoverBytes(String pathInfo, boolean isLibRef) throws java.lang.OutOfMemoryError, Exception {
		long startTime = System.currentTimeMillis();
		byte[] bytes = null;
		if (mController != null) {
			checkSession();
			bytes = mController.getAudioCoverBytes(mSession, mCommandResultController, pathInfo, isLibRef);
		}
		DebugLog.log("getAudioCover() time: " + ((System.currentTimeMillis() - startTime)) + "ms");
		return bytes;
	}

	public String getImagePathUri(String pathInfo, boolean isLibRef) {
		// Returns an empty string, never null, when there is no controller or the session is still
		// null after checkSession.
		String uri = "";
		if (mController != null) {
			checkSession();
			if (mSession != null) {
				uri = mController.getImagePathUri(mSession, mCommandResultController, pathInfo, isLibRef);
			}
		}
		return uri;
	}

	public int addPlaylist(String targetPlaylistId, ArrayList<String> sourceObjectList, int playlistType) {
		mRet = -1;
		// No network returns -1 here, not the -5 used by the read methods.
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			int[] fileID = null;
			// A null or empty list leaves fileID null, and that null is still sent to the
			// controller.
			if (sourceObjectList != null && sourceObjectList.size() > 0) {
				fileID = new int[sourceObjectList.size()];
			}
			if (fileID != null) {
				for (int i = 0; i < sourceObjectList.size(); i++) {
					try {
						// A non-numeric id aborts with -6 before any request is sent.
						fileID[i] = Integer.parseInt(sourceObjectList.get(i));
					} catch (Exception e) {
						DebugLog.log(e);
						return -6;
					}
				}
			}
			boolean isComplete = false;
			switch (playlistType) {
				case 8:
					isComplete = mController.addToUserPlaylist(mSession, mCommandResultController, targetPlaylistId,fileID);
					break;
				case 9:
					isComplete = mController.addToPublicPlaylist(mSession,mCommandResultController,targetPlaylistId,fileID);
					break;
				default:
                    DebugLog.logE("Add play listinvalid type mode");
					break;
			}
			if (isComplete) {
				mRet = 0;
			}
		} else {
			mRet		 = -9;
		}

		DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	public int changeSongOrderInPlaylist(String playlistId, ArrayList<QCL_AudioEntry> arrlistSelectList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			boolean isComplete		= mController.changeSongOrderInPlaylist(mSession, mCommandResultController, playlistId, arrlistSelectList);
			if (isComplete == true) {
				mRet				= 0;
			}else{
				// Only error code 100 is mapped to -15; every other failure stays -1.
				if(mCommandResultController.getErrorCode() == 100){
					mRet				= -15;
				}
			}
		} else {
			mRet						= -9;
		}
		DebugLog.log("changeSongOrderInPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	public int addPlaylist(String playlistName, int targetPlaylistType, String targetPlaylistId, ArrayList<QCL_AudioEntry> sourceObjectList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			boolean isComplete = false;
			switch (targetPlaylistType) {
				case 8:
					isComplete = mController.addToUserPlaylist(mSession, mCommandResultController, playlistName, targetPlaylistId, sourceObjectList);
					break;
				case 9:
					isComplete = mController.addToPublicPlaylist(mSession, mCommandResultController, playlistName, targetPlaylistId, sourceObjectList);
					break;
				case 10:
                    PlaylistConfig config = new PlaylistConfig();
                    config.setPlaylistName(playlistName);
					isComplete = mController.addToPlaylist(mSession, mCommandResultController, targetPlaylistId, sourceObjectList);
					break;
				default:
                    DebugLog.logE("Add play listinvalid type mode");
					break;
			}
			if (isComplete) {
				mRet = 0;
			} else {
				if (mCommandResultController.getErrorCode() == 100) {
					mRet = -15;
				}
			}
		} else {
			mRet = -9;
		}

		DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	public int addNewPlaylist(int targetPlaylistType, ArrayList<QCL_AudioEntry> sourceObjectList,PlaylistConfig playlistConfig) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean isComplete = false;
            switch (targetPlaylistType) {
                case 8:
                    // An empty playlist id is passed for types 8 and 9, since the playlist is
                    // being created here.
                    isComplete = mController.addToUserPlaylist(mSession, mCommandResultController, playlistConfig.getPlaylistName(), "", sourceObjectList);
                    break;
                case 9:
                    isComplete = mController.addToPublicPlaylist(mSession, mCommandResultController, playlistConfig.getPlaylistName(), "", sourceObjectList);
                    break;
                case 10:
                    // Type 10 takes two requests: the first creates the playlist and returns its
                    // id, and the second adds the songs to that id. A null result skips the add
                    // and the method returns -1.
                    QTSHttpMusicAPIResult result = mController.newPlaylist(mSession, mCommandResultController, playlistConfig,sourceObjectList);
                    if(result != null){
                        PlaylistResultInfo playlistResultInfo = (PlaylistResultInfo)result.getResultData();
                        String playlistID = playlistResultInfo.getPlaylistID();
                        isComplete = mController.addToPlaylist(mSession, mCommandResultController, playlistID, sourceObjectList);
                    }
                    break;
                default:
                    DebugLog.logE("Add play listinvalid type mode");
                    break;
            }
            if (isComplete) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
        return mRet;
	}

	public int removePlaylist(String playlistId, int playlistType) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			boolean isComplete = false;
			switch (playlistType) {
				case 8:
					isComplete = mController.removeUserPlaylist(mSession,mCommandResultController, playlistId);
					break;
				case 9:
					isComplete = mController.removePublicPlaylist(mSession,mCommandResultController, playlistId);
					break;
				case 10:
					isComplete = mController.deletePlaylist(mSession, mCommandResultController, playlistId);
					break;
				default:
                    DebugLog.logE("remove play listinvalid type mode");
					break;
			}
			if (isComplete) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("removePlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	public int removePlaylistSongs(String playlistId, ArrayList<QCL_AudioEntry> sourceObjectList) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			if (mController.removePlaylistSongs(mSession, mCommandResultController, playlistId, sourceObjectList)) {
				mRet = 0;
			}

		} else {
			mRet = -9;
		}
		DebugLog.log("removePlaylistSongs() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

    public int savePlaylist(int playlistType,String playlistId,PlaylistConfig playlistConfig) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) return mRet;
        long startTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            boolean isComplete = false;
            // Only type 10 can be saved; every other type returns -1.
            switch (playlistType) {
                case 10:
                    isComplete = mController.savePlaylist(mSession,mCommandResultController,playlistId,playlistConfig);
                    break;
                default:
                    DebugLog.logE("save playlistinvalid type mode");
                    break;
            }
            if (isComplete) {
                mRet = 0;
            }
        } else {
            mRet = -9;
        }
        DebugLog.log("savePlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
        return mRet;
    }

	public int saveSmartPlaylist(String playlistId,SmartPlaylistConfig smartPlaylistConfig) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			if (mController.saveSmartPlaylist(mSession,mCommandResultController,playlistId,smartPlaylistConfig)) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("savePlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	public int addNewSmartPlaylist(SmartPlaylistConfig smartPlaylistConfig){
		mRet = -1;
		if (!checkNetworkAvailable(true)) return mRet;
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			checkSession();
			QTSHttpMusicAPIResult result		= mController.newSmartPlaylist(mSession, mCommandResultController, smartPlaylistConfig);
			// Any non-null result counts as success; the content of the result is not inspected.
			if(result != null){
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("addPlaylist() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	public int addMyFavorite(ArrayList<String> targetIds) {
		int i;
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		// Checked after the network test, so an empty list with no network returns -1, not -6.
		if (targetIds == null || targetIds.size() == 0) {
			return -6;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			int[] fileID = new int[targetIds.size()];
			for (i = 0; i < targetIds.size(); i++) {
				try {
					// A null id leaves its slot at the int default of 0. For example, ["12", null,
					// "7"] is sent as [12, 0, 7].
					if (targetIds.get(i) != null) {
						fileID[i] = Integer.parseInt(targetIds.get(i));
					}

				} catch (Exception e) {
					DebugLog.log(e);
					return -6;
				}
			}
			// The session is checked only after all ids have parsed, so bad input never reaches
			// the server.
			checkSession();
			if (mController.addMyFavorite(mSession,mCommandResultController, fileID)) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("addMyFavorite() time: " + ((System.currentTimeMillis() - startTime)) + "ms ,result: " + mRet);
		return mRet;
	}

	public int removeMyFavorite(ArrayList<String> targetIds) {
		int i;
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		if (targetIds == null || targetIds.size() == 0) {
			return -6;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			int[] fileID = new int[targetIds.size()];
			for (i = 0; i < targetIds.size(); i++) {
				try {
					if (targetIds.get(i) != null) {
						fileID[i] = Integer.parseInt(targetIds.get(i));
					}

				} catch (Exception e) {
					DebugLog.log(e);
					return -6;
				}
			}
			checkSession();
			if (mController.removeMyFavorite(mSession,mCommandResultController, fileID)) {
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("removeMyFavorite() time: " + ((System.currentTimeMillis() - startTime)) + "ms ,result: " + mRet);
		return mRet;
	}

	public int getFileFromServer(QCL_File targetQCLFile, String filePath, String localPath, QCL_PercentageListener listener, boolean resumeDownload) {
		mRet = -1;
		if (!checkNetworkAvailable(true)) {
			return mRet;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			// A fresh controller is created for each transfer so that cancelGetFileFromServer
			// stops only the most recent one. getFileSizeFromServer also replaces it, so a size
			// query that starts during a download takes over the cancel target.
			mGetFileResultController = new QBW_CommandResultController();
			checkSession();
			// Only a positive return counts as success; 0 or a negative value leaves -1.
			if(mController.getFileFromServer(mSession,mGetFileResultController,targetQCLFile,filePath,localPath,listener,resumeDownload)>0){
				mRet = 0;
			}
		} else {
			mRet = -9;
		}
		DebugLog.log("getFileFromServer() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return mRet;
	}

	public int getFileSizeFromServer(String parentPath, String newFileName) {
		int fileSize = 0;
		if (!checkNetworkAvailable(true)) {
			return fileSize;
		}
		long startTime = System.currentTimeMillis();
		if (mController != null) {
			mGetFileResultController = new QBW_CommandResultController();
			checkSession();
			fileSize  = mController.getFileSizeFromServer(mSession,mGetFileResultController,parentPath,newFileName);
			// Negative results are clamped to 0. No network, no controller and an empty file
			// therefore all return 0.
			if(fileSize < 0)fileSize = 0;
		}
		DebugLog.log("getFileSizeFromServer() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + mRet);
		return fileSize;
	}

	public void cancelGetFileFromServer() {
		// A local copy is used so that a replacement made by another call between the null check
		// and cancel() cannot switch the target.
		QBW_CommandResultController getFileResultController = mGetFileResultController;
		if (getFileResultController != null) {
			getFileResultController.cancel();
		}
	}

}
