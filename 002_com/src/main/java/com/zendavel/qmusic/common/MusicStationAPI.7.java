package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.SYSAvailableAppEntry;
import com.zendavel.qdk.qtshttp.system.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.StorageSnapshotsPoolInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qmusic.R;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_NASControlInfo;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Implements the wrapper's authentication and station-setup calls. The HTTP system and context are
 * static, so every instance shares the last values assigned.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
        private QtsHttpCancelController mCancelController = null;
    private QCL_Session mSession;
    private ResultController mController;
    /**
     * Reassigned from the error controller by getStationInstallStatus, installStation and
     * enableStation. isInstallStationVolumeSelectable reads it without reassigning, so it depends
     * on one of those having run first.
     */
    private static QtsHttpSystem mHttpSystem = null;
    private static Context mContext;
	@Override
	public boolean logout(QCL_Session session, QBW_CommandResultController errorController) {
		long startTime = System.currentTimeMillis();
		boolean result = false;

		if (mController != null && mSession != null) {
			// Locks on the held session object. That session is removed from the session manager
			// only when the logout call returns true.
			synchronized (mSession) {
				result = mController.logout(session, errorController);
				if (result) {
					QBW_SessionManager.getSingletonObject().removeSession(mSession);
				}
			}
		}
		else {
			if (errorController != null) {
				// Code 82 is reported when there is no controller or no held session; the result
				// stays false.
				errorController.setErrorCode(82);
			}
		}

		long endTime = System.currentTimeMillis();
		DebugLog.log("logout() time: " + (endTime - startTime) + "ms ,result: " + result);
		return result;
	}
	
	@Override
	public boolean verify(QCL_Session session, QBW_CommandResultController errorController) {
			long startTime = System.currentTimeMillis();
			boolean result = false;
			if (mController != null) {
						result = mController.verifySIDValid(session, errorController);
						// retry once after a short wait on error code 103
			if (errorController.getErrorCode() == 103) {
				try {
					// If the wait is interrupted, the exception is swallowed and the first
					// verification result is returned.
					Thread.sleep(1000);
					result = mController.verifySIDValid(session, errorController);
				} catch (InterruptedException e) {
				}
			}
		}
		else {
			if (errorController != null) {
				errorController.setErrorCode(82);
			}
		}
    	
		long endTime = System.currentTimeMillis();
		return result;
	}

    /*****
     * For Wrapper - Startup and login start
     *****/
    @Override
    public int getStationInstallStatus(QBW_CommandResultController errorController) {
        DebugLog.log("[QNAP]---music station getStationInstallStatus()");
        // Stays -1 whenever the server status could not be read: no system, no network, or an
        // exception.
        int status = -1;
        mHttpSystem = (QtsHttpSystem) errorController.getQdkSystem();
            if (mHttpSystem != null) {
                try {
                    SYSAppCenterQPKGEntry reqQpkgEntry = new SYSAppCenterQPKGEntry();
                    reqQpkgEntry.setQpkgType(2);
                    SYSAppCenterQPKGEntry qpkgStatus = mHttpSystem.getQPKGStatus(reqQpkgEntry,mCancelController);
                    if (qpkgStatus != null) {
                        try {
                            if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                                // The second query reuses the entry returned by the first request
                                // rather than the bare type-2 request.
                                qpkgStatus = mHttpSystem.getQPKGStatus(qpkgStatus, mCancelController);
                                // Server status maps to wrapper status: 3 to 5 (installing), 1 to
                                // 3 (downloading), 0 to 2 (queued), 2 to 4 (download complete),
                                // anything else to 0. The raw server value is what gets returned.
                                switch (qpkgStatus.getQpkgStatus()) {
                                case 3:
                                    DebugLog.log("getStationInstallStatus: install: " + qpkgStatus.getQpkgInstallPercent() + "%");
                                    errorController.setStationInstallStatus(5);
                                    // A percent of -1 means none was reported, so the previous
                                    // progress value is left in place.
                                    if (qpkgStatus.getQpkgInstallPercent() != -1) {
                                        errorController.setStationInstallingProgress(qpkgStatus.getQpkgInstallPercent());
                                    }
                                    break;
                                case 1:
                                    DebugLog.log("getStationInstallStatus: download: " + qpkgStatus.getQpkgDownloadPercent() + "%");
                                    errorController.setStationInstallStatus(3);
                                    if (qpkgStatus.getQpkgDownloadPercent() != -1) {
                                        errorController.setStationDownloadingProgress(qpkgStatus.getQpkgDownloadPercent());
                                    }
                                    break;
                                case 0:
                                    DebugLog.log("getStationInstallStatus: queue");
                                    errorController.setStationInstallStatus(2);
                                    break;
                                case 2:
                                    DebugLog.log("getStationInstallStatus: download complete");
                                    errorController.setStationInstallStatus(4);
                                    break;
                                default:
                                    DebugLog.log("getStationInstallStatus: unknown");
                                    errorController.setStationInstallStatus(0);
                                    break;
                                }
                                DebugLog.log("[QNAP]---music station getStationInstallStatus() status: " + qpkgStatus.getQpkgStatus());
                                status = qpkgStatus.getQpkgStatus();
                            } else {
                                // With no network the status stays -1 and code 104 is reported.
                                errorController.setErrorCode(104);
                            }
                        } catch (Exception e) {
                            // Exceptions from the second query are only printed; no error code is
                            // set and -1 is returned.
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (errorController != null) {
                        errorController.setErrorCode(82);
                    }
                }
            } else {
                if (errorController != null) {
                    errorController.setErrorCode(82);
                }
            }

        return status;
    }

    @Override
    public boolean isInstallStationVolumeSelectable(QBW_CommandResultController errorController) {
        DebugLog.log("[QNAP]---music station getVolumeForInstallStation()");

        int volumeCount = 0;
        // Only HAL systems are examined; on any other system the count stays 0 and false is
        // returned.
        if (mHttpSystem != null && mHttpSystem.getSystemInfo().isHAL()) {
            QCL_VolumeInfo volumeInfo = null;
             try {
                // stays selectable unless the MusicStation entry says otherwise
                boolean bVolumeSelectable = true;
                 ArrayList<SYSAvailableAppEntry> avaiableApps = mHttpSystem.getAvailableAppsList(mCancelController);
                    for (int i = 0; i < avaiableApps.size(); i++) {
                  if (avaiableApps.get(i).getQpkgName().equalsIgnoreCase("MusicStation")) {
                            // Only values 1 and 3 allow choosing a volume. If no MusicStation
                            // entry is listed, selection stays allowed.
                            if (avaiableApps.get(i).getInstallToVolumeSelectable() == 1 || avaiableApps.get(i).getInstallToVolumeSelectable() == 3) {
                                bVolumeSelectable = true;
                            } else {
                                bVolumeSelectable = false;
                            }
                            break;
                        }
                   }
                 if (!bVolumeSelectable) {
                     return false;
                 }
                 // On ZFS systems each storage pool counts as one candidate volume.
                 if (mHttpSystem.isZfsSupport()) {
                     // For new volume
                     ArrayList<StorageSnapshotsPoolInfo> poolList = mHttpSystem.getStorageSnapshotsPoolInfoList(mCancelController);
                     if (poolList != null) {
                         for (StorageSnapshotsPoolInfo pool : poolList) {
                             volumeInfo = new QCL_VolumeInfo(true);
                             String poolLabel = "";
                             try {
                                 // The label is "<storage_pool text> :<pool ID>". If the resource
                                 // lookup throws, the pool keeps an empty label.
                                 poolLabel = mContext.getString(R.string.storage_pool) + " :" + pool.getPoolID();
                             } catch (Exception e) {

                             }
                             volumeInfo.setVolumeLabel(poolLabel);
                             volumeInfo.setVolumeNumber(pool.getPoolID());

                             errorController.setVolumeInfoArrayList(volumeInfo);
                             volumeCount++;
                         }
                     }
                 } else {
                     // For old volume
                     ArrayList<SYSVolumeInfo> volumeList = mHttpSystem.getVolumeInfo(mCancelController);
                     // A list with one entry or none adds nothing. Only entries with status >= 0
                     // are counted.
                     if (volumeList != null && volumeList.size() > 1) {
                         for(int i = 0; i<volumeList.size(); i++){
                               if(volumeList.get(i).getVolumeStatus() >= 0){
                                    volumeInfo = new QCL_VolumeInfo();    
                                        volumeInfo.setVolumeLabel(volumeList.get(i).getVolumeLabel());
                                    volumeInfo.setVolumeNumber(volumeList.get(i).getVolumeNumber());
                                    errorController.setVolumeInfoArrayList(volumeInfo);
                                        volumeCount++;
                               }

                          }
                     }
                 }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // Selection is offered only with two or more candidates. Candidates are still appended to
        // the error controller when the result is false.
        if (volumeCount > 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean installStation(Object nasInfo, String volume, QBW_CommandResultController errorController, Handler handler) {
        DebugLog.log("[QNAP]---music station installStation()");
        long startTime = System.currentTimeMillis();
        boolean result = false;

        mHttpSystem = (QtsHttpSystem) errorController.getQdkSystem();
            if (mHttpSystem != null) {
                try {
                    // Status 1 marks the preparing step before the package entry is requested.
                    errorController.setStationInstallStatus(1);
                    DebugLog.log("installStation: preparing");
                    SYSAppCenterQPKGEntry reqQpkgEntry = new SYSAppCenterQPKGEntry();
                    reqQpkgEntry.setQpkgType(2);
                    SYSAppCenterQPKGEntry qpkgStatus = mHttpSystem.getQPKGStatus(reqQpkgEntry,mCancelController);
                    result = mHttpSystem.installQPKG(qpkgStatus, volume,mCancelController);

                    if (result) {
                        // only reaching status 5 counts as a successful install
                        result = false;
                        try {
                        // Polls until the server leaves statuses 0 to 3. There is no overall time
                        // limit; only network loss, status 5, another status, or an exception ends
                        // the wait.
                        do {
                            // Losing the network stops the wait with code 104 and a false result.
                            if(!QCL_NetworkCheck.isNetworkAvailable(mContext)){
                                errorController.setErrorCode(104);
                                result = false;
                                break;
                            }

                            qpkgStatus = mHttpSystem.getQPKGStatus(qpkgStatus, mCancelController);
                            DebugLog.log("[QNAP]---music station installStation() status: " + qpkgStatus.getQpkgStatus());

                            // Checked before the switch, so a final status 5 never reaches the
                            // handler.
                            if (qpkgStatus.getQpkgStatus() == 5) {
                                result = true;
                                break;
                            }

                            switch (qpkgStatus.getQpkgStatus()) {
                            case 3:
                                DebugLog.log("installStation: install: " + qpkgStatus.getQpkgInstallPercent() + "%");
                                errorController.setStationInstallStatus(5);
                                if (qpkgStatus.getQpkgInstallPercent() != -1) {
                                    errorController.setStationInstallingProgress(qpkgStatus.getQpkgInstallPercent());
                                }
                                break;
                            case 1:
                                DebugLog.log("installStation: download: " + qpkgStatus.getQpkgDownloadPercent() + "%");
                                errorController.setStationInstallStatus(3);
                                if (qpkgStatus.getQpkgDownloadPercent() != -1) {
                                    errorController.setStationDownloadingProgress(qpkgStatus.getQpkgDownloadPercent());
                                }
                                break;
                            case 0:
                                DebugLog.log("installStation: queue");
                                errorController.setStationInstallStatus(2);
                                break;
                            case 2:
                                DebugLog.log("installStation: download complete");
                                errorController.setStationInstallStatus(4);
                                break;
                            // Status 4 with a reported install percent is rewritten to 3. That
                            // shows as installing and keeps the loop running. Without a percent,
                            // status 4 ends the loop with a false result.
                            case 4:
                                DebugLog.log("installStation: unknown");
                                errorController.setStationInstallStatus(0);
                                if (qpkgStatus.getQpkgInstallPercent() != -1) {
                                    qpkgStatus.setQpkgStatus(3);
                                    errorController.setStationInstallStatus(5);
                                    errorController.setStationInstallingProgress(qpkgStatus.getQpkgInstallPercent());
                                }
                                break;
                            default:
                                DebugLog.log("installStation: unknown");
                                errorController.setStationInstallStatus(0);
                                break;
                            }
                            // Message 10 tells the caller's handler to read the updated status and
                            // progress after each poll.
                            handler.sendEmptyMessage(10);

                            // About 3 seconds between polls.
                            Thread.sleep(3000);
                            DebugLog.log("installStation qpkg status:" + qpkgStatus.getQpkgStatus());
                        } while (qpkgStatus != null && 
                        		(qpkgStatus.getQpkgStatus() == 1 ||
                                qpkgStatus.getQpkgStatus() == 3 ||
                                qpkgStatus.getQpkgStatus() == 0 ||
                                qpkgStatus.getQpkgStatus() == 2));
                        } catch (Exception e) {
                            // a failure while polling ends the wait without an error code
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (errorController != null) {
                        errorController.setErrorCode(82);
                    }
                }
            } else {
                if (errorController != null) {
                    errorController.setErrorCode(82);
                }
            }

        long endTime = System.currentTimeMillis();
        DebugLog.log("[QNAP]---MusicStationInstall() time: " + (endTime - startTime) + "ms ,result: " + result);
        return result;
    }
	
    @Override
    public boolean enableStation(Object nasInfo, QBW_CommandResultController errorController, Handler handler) {
        DebugLog.log("[QNAP]---music station enableStation()");
        long startTime = System.currentTimeMillis();
        boolean result = false;

        mHttpSystem = (QtsHttpSystem) errorController.getQdkSystem();
            if (mHttpSystem != null) {
                try {
                    SYSAppCenterQPKGEntry reqQpkgEntry = new SYSAppCenterQPKGEntry();
                    reqQpkgEntry.setQpkgType(2);
                    // Enabling uses a fresh type-2 request, not an entry returned by the server.
                    result = mHttpSystem.enableQPKG(reqQpkgEntry, mCancelController);
                } catch (Exception e) {
                    DebugLog.log("[QNAP]---Fail when enableStation() - " + e);
                    e.printStackTrace();
                    if (errorController != null) {
                        errorController.setErrorCode(82);
                    }
                }
            } else {
                if (errorController != null) {
                    errorController.setErrorCode(82);
                }
            }

        if (result && nasInfo instanceof QCL_NASControlInfo) {
            // 60/5 gives 12 login attempts 5 seconds apart, roughly 60 seconds. If they all fail,
            // only code 82 is set; the returned result stays true.
            if (!quickLoginUntilSuccess((QCL_NASControlInfo)nasInfo, 60/5, 5)) {
                if (errorController != null) {
                    errorController.setErrorCode(82);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        DebugLog.log("[QNAP]---MusicStationEnable() time: " + (endTime - startTime) + "ms ,result: " + result);
        return result;
    }
   
    @Override
    public boolean enableWebServer(Object nasInfo, QBW_CommandResultController errorController) {
        DebugLog.log("[QNAP]---enableWebService()");
            // Always reports failure; this API never enables the web server.
            return false;
        }

    /**
     * Retries while login reports 91, 97 or 88. Any other code, including success, returns true at
     * once. Returns false when count runs out (immediately if count <= 0) or the sleep is
     * interrupted.
     */
    private boolean quickLoginUntilSuccess(QCL_NASControlInfo controlInfo, int count, int sleepSec) {
        try {
            QBW_CommandResultController errorController = new QBW_CommandResultController();
            while (count > 0) {
                // Cleared each round so an earlier attempt's code cannot decide this one.
                errorController.reset();
                mController.Authentication(controlInfo.getConnectionIp(), controlInfo.getConnectionPort(), controlInfo.getServer(), true, errorController);
                if (errorController.getErrorCode() == 91
                        || errorController.getErrorCode() == 97
                        || errorController.getErrorCode() == 88) {
                    Thread.sleep(sleepSec*1000);
                } else {
                    DebugLog.log("[QNAP]---Fail when enableStation() - other error code:" + errorController.getErrorCode());
                    return true;
                }
                count--;
            }
        } catch (InterruptedException e) {
                DebugLog.log("[QNAP]---Fail when enableStation() & quickLogin - " + e);
                e.printStackTrace();
            }

		return false;
	}

	/*****
	 * For Wrapper - Startup and login end.
	 *****/

    private AuthLoginResultInfo mAuthLoginResultInfo;
    public String getApiVersion() {
        // Returns an empty string until updateAuthLoginResultInfo supplies login info.
        if (mAuthLoginResultInfo != null) {
            return mAuthLoginResultInfo.getApiVersion();
        }
        return "";
    }

    public String getAppVersion() {
        if (mAuthLoginResultInfo != null) {
            return mAuthLoginResultInfo.getAppVersion();
        }
        return "";
    }

    /**
     * return -2 : no app version to check against, otherwise the result of the version comparison
     */
    public int checkAppVersion(String smallestAppVersion) {
        if (mAuthLoginResultInfo != null) {
            String appVersion = mAuthLoginResultInfo.getAppVersion();
            if (appVersion != null) {
            // An empty app version is treated like a missing one.
            if(appVersion.equals("")){
                return -2;
            }
            // The required minimum is passed first and the NAS app version second.
            return QCL_FirmwareParserUtil.compareAPPversion(smallestAppVersion, appVersion);
            }
        }
        return -2;
    }

    public int checkNasFwVersion(String nasSmallestFwVersion) {
        if (mAuthLoginResultInfo != null) {
            String currentNasFwVersion = mAuthLoginResultInfo.getBuiltinFirmwareVersion();
            // A missing or empty firmware version gives -2, the same as having no login info.
            if (currentNasFwVersion != null && !currentNasFwVersion.equals("")) {
                return CommonResource.compareNASFWversion(nasSmallestFwVersion, currentNasFwVersion);
            }
        }
        return -2;
    }
    /*****
     * End of API function
     *****/
    public void updateAuthLoginResultInfo(AuthLoginResultInfo authLoginResultInfo) {
        // Source of every version check above; passing null makes them return "" or -2 again.
        mAuthLoginResultInfo = authLoginResultInfo;
    }
}
