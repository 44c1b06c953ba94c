package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.SystemClock;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAppCenterQPKGEntry;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

/**
 * Login adapter for the station; mHttpSystem and mContext are static, so every instance shares the
 * last opened system and the context.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
	private static QtsHttpSystem mHttpSystem = null;
	private QBW_CommandResultController mCommandResultController = null;
	private QtsHttpCancelController mCancelController = null;
	private QtsHttpServer mHttpServer = null;
	private static Context mContext = null;

	/**
	 * Always returns a session, never null; a blank one on failure. Callers must read the
	 * controller's error code to tell the outcome, because even a logged-in session can carry an
	 * error code.
	 */
	@Override
	public QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController controller, int verifyMethod) {//0: security answer, 1: security code, 2: plain login
		QCL_Session					newSession = new QCL_Session();//never null, also returned on failure
		QCL_Server 		myServer = authInfo.getServer();	
		VlinkController1_1 vlinkController = authInfo.getVlinkController(); 
		String urlip=controller.getLastConnectionIP();
		String port=controller.getLastConnectionPort();
		try 
		{
			boolean bPlatformInfoEmpty = false;
			boolean	bCheckMAC0Success = false;
			boolean bSameNasConfirmed = false;
			
			// The cloud-link marker addresses are rewritten to loopback. Later code treats
			// loopback as the same NAS and uses the default system ports for it.
			if(urlip.equalsIgnoreCase("my_qnap_cloud_link")
				|| urlip.equalsIgnoreCase("my_qnap_cloud_link_retry"))
			{
				urlip = "127.0.0.1";
			}
			
			// An empty firmware version means nothing is known yet about this server; the value is
			// only read in the not-authorized handler.
			if(myServer.getFWversion().equals(""))
				bPlatformInfoEmpty = true;
			
			// With an empty address no login is tried and the blank session is returned.
			if(!urlip.equals(""))
			{
				QtsHttpServerInfo serverinfo = null;
				
				serverinfo = new QtsHttpServerInfo( QCL_BoxServerUtil.transferHostNameToIP(urlip) , myServer.getUsername(), myServer.getPassword(), myServer.isSSL(), "", myServer.getUniqueID(), myServer.isSslCertificatePass());
				serverinfo.setRemember(true);
				mHttpServer = new QtsHttpServer(serverinfo, mContext);
				// A port that is not numeric makes Integer.valueOf throw; the outer catch then
				// returns the blank session with no error code set.
				if(myServer.isSSL())
					mHttpServer.setSystemSSLPortNum(Integer.valueOf(port));
				else
					mHttpServer.setSystemPortNum(Integer.valueOf(port));
				// Method 2 sets no verify string and does a plain login; any value other than 0, 1
				// or 2 still goes through loginBy2Step with no string set.
				if(verifyMethod == 0)
					mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, controller.getSecurityAnswer());
				else if(verifyMethod == 1)
					mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, controller.getSecurityCode());
				try
				{
					if( verifyMethod==2 )
					{
						mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM,  new QtsHttpCancelController());
					}
					else
					{
						mHttpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
					}
					
					mHttpSystem = (QtsHttpSystem) mHttpServer.openSystem();
					String qtoken = mHttpSystem.getQtoken();
					
					controller.setEmergencyTryCount(mHttpSystem.getEmergencyTryCount() );
					controller.setEmergencyTryLimit(mHttpSystem.getEmergencyTryLimit());
					
					controller.setQdkSystem( mHttpSystem );
					
					// Firmware older than 4.0.0 is refused: the user is logged out and error 11 is
					// set.
					if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mHttpSystem.getSystemInfo().getFirmwareVersion())==true)
					{
						String ipaddr=QCL_NetworkCheck.getIPAddress(true);//IPV4
						if(ipaddr.equals(""))
							ipaddr=QCL_NetworkCheck.getIPAddress(false);//IPV6
						
						newSession = new QCL_Session(myServer.getName() , urlip , myServer.getUsername(), myServer.getPassword(),
								mHttpSystem.getIsAdmin().equals("1")?true:false, mHttpSystem.getSid(), port, myServer.getSSL(), mHttpSystem.getSystemInfo().getFirmwareVersion(), ipaddr);
						
					}
					else
					{
						//force logout
						logout(newSession, controller);
						if(controller!=null)
							controller.setErrorCode(11);
						DebugLog.log("====Login fail LOGIN_QMUSIC_FW_LIMIT===");
						return newSession;
					}
					
					newSession.setConnectiveType(QCL_NetworkCheck.getConnectiveType());
					if(mHttpSystem.getSystemInfo().getDeviceModelName() !=null && mHttpSystem.getSystemInfo().getDeviceModelName().toLowerCase().startsWith("tgb")  )
					{
						newSession.setIsToGoBox(true);
						myServer.setIsQGenie(true);
					}
					else
					{
						newSession.setIsToGoBox(false);
						myServer.setIsQGenie(false);
					}
						
					// This uses uptime, so any check of the verified period must use the same
					// clock. Uptime restarts on reboot and does not count deep sleep.
					newSession.setVerifiedPeriod(SystemClock.uptimeMillis());
					newSession.setLoginMethod(0);
					//set VLink ID
					if(vlinkController==null)
						newSession.setVlinkId(myServer.getVlinkId());
					else
						newSession.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
					
					String currentMAC0="";
					// The first login stores MAC0. Later logins must match it, ignoring case, or
					// fail with error 12. If no MAC0 can be read, the login is accepted without
					// confirming the NAS.
					currentMAC0 = getMAC0BeforeLogin(myServer, QCL_BoxServerUtil.transferHostNameToIP(urlip), 0 , port, controller);
					if (!currentMAC0.equals(""))
					{
						//first time add
						if(myServer.getMAC0().equals(""))
						{
							myServer.setMAC0(currentMAC0);
							bCheckMAC0Success = true;
						}
						else
						{
							//check MAC0
							if(currentMAC0.equalsIgnoreCase(myServer.getMAC0()))
							{
								bCheckMAC0Success = true;
								bSameNasConfirmed = true;
							}
						}
					}
					else
					{
						// no MAC0 to compare with
						bCheckMAC0Success = true; 
					}

						
					if( bCheckMAC0Success )
					{
						DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
						//(1) set Port,Protocol,Quth key into server
					    myServer.setLastConnectAddr( urlip );
					    myServer.setLastConnectType(controller.getLastConnectIPType());
					    myServer.setLastConnectPort( port );
					    myServer.cleanLoginRelatedList();
					    myServer.setFWversoin(mHttpSystem.getSystemInfo().getFirmwareVersion());
					    myServer.setModelName(mHttpSystem.getSystemInfo().getModelName());
					    myServer.setInternalModelName(mHttpSystem.getSystemInfo().getInternalModelName());
					    myServer.setDisplayModelName(mHttpSystem.getSystemInfo().getDisplayModelName());
					    
                        DebugLog.log("qtoken: " +qtoken );
                        if( qtoken!=null && !qtoken.isEmpty() )
                        {
                            myServer.setQtoken(qtoken);
                        }

					    
					    if( newSession.getSSL().equals("https://") )
					    	myServer.setHasSSLLoginPass(true);

						// A loopback connection is always recorded as the same NAS, whether or not
						// the MAC0 matched.
						myServer.setSameNasConfirmSuccess(urlip.equalsIgnoreCase("127.0.0.1") ? true : bSameNasConfirmed );
						
						//Reset the internal ports from VLink
						if(vlinkController!=null)
						{
							CloudDeviceConnectionInfo deviceInfo = vlinkController.getCloudDeviceConnectionInfo();
							if(deviceInfo.getInternalPort()>0)
								myServer.setInternalHttpPort(deviceInfo.getInternalPort());
							if(deviceInfo.getInternalSslPort()>0)
								myServer.setInternalHttpsPort(deviceInfo.getInternalSslPort());
						}
						
						//external ports from VLink
						if(vlinkController!=null)
						{
							CloudDeviceConnectionInfo deviceInfo = vlinkController.getCloudDeviceConnectionInfo();
							if(deviceInfo.getExternalPort() > 0)
								myServer.setExternalHttpPort(deviceInfo.getExternalPort());
							if(deviceInfo.getExternalSslPort() > 0) 
								myServer.setExternalHttpsPort(deviceInfo.getExternalSslPort());
						}
						
					    // An internal port from VLink wins. If there is none and SSL is off,
					    // loopback takes the default port and any other address takes the port
					    // used now. The SSL port below follows the same rule.
					    if( myServer.getInternalHttpPort() >0 )
						    myServer.setSystemPort( Integer.toString( myServer.getInternalHttpPort() ) );
					    else if( myServer.getSSL().equals("0") )
						    myServer.setSystemPort( (urlip.equals("127.0.0.1") ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF : port) );
					    
					    if( myServer.getInternalHttpsPort()>0 )
						    myServer.setSystemSSLPort( Integer.toString( myServer.getInternalHttpsPort() ) );
					    else if( myServer.getSSL().equals("1") )
						    myServer.setSystemSSLPort( (urlip.equals("127.0.0.1") ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON : port) );
					    
					    if( myServer.getSSL().equals("1") )
					    	CertificateHelper.addWhiteList(myServer.getUniqueID());
						
						//(2) set server into session
						newSession.setServer(myServer);
					}
					else
					{
						//logout this session
						logout(newSession, controller);
						controller.setErrorCode(12);
						DebugLog.log("====Login fail:MAC0 error===");
					
						// A retry is only allowed when the user has not broken off the login and
						// no new IP is pending.
						if( (!controller.getBreakFlag()) && ( controller.getNewIP().equals("") ) ) {
							controller.setContinueLogin(true);
						}
						return newSession;
						
					}

					if(controller!=null)
					{
						if(controller.isCancelled())
							return newSession;
						if(mHttpSystem!=null)
						{
							String isAdmin = mHttpSystem.getIsAdmin();
							DebugLog.log("[QNAP]---====Login Failed isAdmin:"+ isAdmin);
							// relogin requested while a qtoken is present
							if(qtoken!=null&&!qtoken.isEmpty()&&controller.isNeedRelogin()){
								controller.setNeedRelogin(false);
								controller.setErrorCode(74);
								newSession.setSid("");
								return newSession;
							}
							
							if(isAdmin.equals("1"))
							{
								//Service should be installed first
								mCancelController.setObject( mCommandResultController );
								// From firmware 4.4.1, hf_enable must be 1. If the console status
								// cannot be read, that counts as not supported, and error 72 is
								// set with the address and port kept for a retry.
								if (QCL_FirmwareParserUtil.validNASFWversion("4.4.1", mHttpSystem.getFWversion()))
								{
									boolean haltPlaySupport=false;
									try
									{
										int hf_enable=mHttpSystem.getMultimediaConsoleStatus(mCancelController).getGlobalInfo().getHf_enable();
										haltPlaySupport=(hf_enable==1)?true:false;
									}catch(Exception ex){
										DebugLog.log(ex);
									}
									if(!haltPlaySupport)
									{
										controller.setErrorCode(72);
										controller.setLastConnectionIP(urlip);
										controller.setLastConnectionPort(port);
										return newSession;
									}
								}
								
						        SYSAppCenterQPKGEntry 		pMusicStationEntry=null;
								pMusicStationEntry=getQpkgStatus( mCancelController);
								if( pMusicStationEntry!=null )
								{
									// Station status 2 means not installed and not enabled; 1
									// means installed but disabled.
									if(pMusicStationEntry.isEnabled()==false&&pMusicStationEntry.isInstalled()==false){
										controller.setStationStatus(2);
									
									}else if(pMusicStationEntry.isEnabled()==false){
										controller.setStationStatus(1);
									}
								}
								
								int installStatus = getStationInstallStatus(controller);
								DebugLog.log("[QNAP]---====Login installStatus: "+ installStatus );
								// Later codes overwrite earlier ones. For example, installStatus 2
								// with station status 1 ends with error 20, not 98.
								if(installStatus == 1 || installStatus== 3|| installStatus== 2  )	
								{
									controller.setErrorCode(98);
								}
								if( installStatus!=1  && installStatus!=3 )
								{
									if(controller.getStationStatus()==1)
									{
										controller.setErrorCode(20);
									}
									else if(controller.getStationStatus()==2)
									{	
										controller.setErrorCode(37);
									}
								}
							}
							else
							{
								//read only account
								controller.setErrorCode(21);
							}
						}
					}
					DebugLog.log("====Login SUCCESS===");
					return newSession;
				}
				catch(QtsHttpAuthorizationFailedException e)
				{
					// A failed two-step check returns the lost-phone flag and the emergency try
					// count and limit, so the caller can show them.
					controller.setErrorCode(49);
					controller.setLostPhone( e.getLostPhone() );
					controller.setEmergencyTryCount( Integer.toString(e.getEmergencyTryCount()) );
					controller.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
					return newSession;
				}
				catch(QtsHttpNotAuthorizedException e)
				{
					if(controller!=null)
					{	
						controller.setEmergencyTryCount( Integer.toString(e.getEmergencyTryCount()) );
						controller.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
						// Both paths set error 2; the early return only skips the second log line.
						if(bPlatformInfoEmpty)
						{	
							controller.setErrorCode(2);
							DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
							return newSession;
						}
					
						controller.setErrorCode(2);
						DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
					}
					
					return newSession;
				}
			}
		}
		catch (Exception e)
		{
			// Any other failure is swallowed and the blank session is returned, with the error
			// code left as it was.
			e.printStackTrace();
		}
		
		return newSession;
	}

}
