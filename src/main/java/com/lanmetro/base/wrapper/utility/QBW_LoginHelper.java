/*
 * Probes a NAS by sending a GET to /cgi-bin/authLogin.cgi, then reads the firmware version and
 * cuid from the XML reply, and can also check an installed-license list. checkUrlIsExist builds
 * the URL and passes it to setUrlRequest. setUrlRequest leaves an outcome code in the shared
 * QBW_CommandResultController, and checkUrlIsExist turns that code into an analytics label.
 * isQtsCloudLicenseVailid calls setUrlRequest the same way, using its own controller. The
 * remaining static helpers map connection types to names and pick an initial port.
 */
package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_CommandHelper;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QBW_LoginHelper {

	/**
	 * Returned as the firmware when the reply has no firmware tag. The field is a mutable static,
	 * so reassigning it changes what every later probe reports.
	 */
	public static String NO_FIRMWARE_RETURN = "no firmware info";

	// Error codes stored in the controller: 64 no error, 65 invalid certificate, 66 timeout,
	// 67 EOF / other exception, 70 connect failure, 128 SSL redirect.
	public static QBW_QuickLoginInfo checkUrlIsExist(Context context, QCL_IPInfoItem item, QCL_Server server,
                                                     int timeoutValue, QBW_CommandResultController ctx) {
		// Returns a QBW_QuickLoginInfo holding the firmware, the cuid and any redirect target, and
		// records one analytics event for every probe.
		String url = item.getAddress();
		String port = item.getPort();

		// The start time is passed to the analytics call as the event time.
		long time = System.currentTimeMillis();
		String action = "Ping";
		String category = "NAS System";
		// The result stays Failure unless setUrlRequest returns a non-empty body.
		String result = "Failure";
		String label = "";

		String firmware = "";
		String destUrl = "";
		QBW_QuickLoginInfo info = new QBW_QuickLoginInfo();
		try {

			boolean isSSL = false;

			// Only the exact string "1" selects https; any other value uses http.
			if (server.getSSL().equals("1")) {
				isSSL = true;
			}
			String nasUUID = server.getUniqueID();
			boolean isSslCertificatePass = server.isSslCertificatePass();
			// 2: cuid check result unknown
			info.setCheckCuidStatus(2);
			// This code is preset because setUrlRequest writes no code when the controller is
			// cancelled, so a cancelled probe ends up labelled Timeout.
			ctx.setErrorCode(66);

			Date date1 = new Date();

			if (isSSL) {
				destUrl = "https://";
			}else{
				destUrl = "http://";
			}

            // The cloud-link placeholder address is replaced by the loopback host, and the item's
            // port is kept.
            if(url.equalsIgnoreCase("my_qnap_cloud_link")) {
                url = "127.0.0.1";
            }
			destUrl += url + ":" + port;

			destUrl += "/cgi-bin/authLogin.cgi?";


			DebugLog.log("0824 checkUrlIsExist => timeout:" + timeoutValue);

			String response = setUrlRequest(context,destUrl, isSSL, ctx, nasUUID, isSslCertificatePass, timeoutValue);
			// An empty body means failure, because setUrlRequest returns "" on a redirect, on
			// cancellation and on every exception.
			if (response != null && response.length() > 0) {

				// This is a plain substring test. parseFirmwareVersion can still return "" if the
				// version tag is missing.
				if(response.contains("firmware")) {
					QCL_CommonFunctions conFunction = new QCL_CommonFunctions(response);
					firmware = parseFirmwareVersion(conFunction.getDoc());

					DebugLog.log("0824 putValidAddressToQueue. ping success => " + destUrl + " , firmware: " + firmware+",processTime : -1");
				}else{
					firmware = NO_FIRMWARE_RETURN;
				}
				result = "Success";
				Date date2 = new Date();
				long diff =date2.getTime() -  date1.getTime();

				// Only a non-empty reply cuid that differs from a non-empty stored cuid fails the
				// probe and clears the firmware. If the reply has a cuid but the server stores
				// none, the probe succeeds with the check status left at 2.
				boolean isCuidValid = true;
				if (response.contains("cuid")){
					QCL_CommonFunctions conFunction = new QCL_CommonFunctions(response.toString());
					String cuid = conFunction.getTagValue("cuid");
					if (cuid != null && !cuid.isEmpty()){
						info.setCuid(cuid);
						if (server.getCuid() != null && !server.getCuid().isEmpty()){
							if (cuid.equalsIgnoreCase(server.getCuid())){
								isCuidValid = true;
								// 1: cuid matches the stored server
								info.setCheckCuidStatus(1);
							}else{
								isCuidValid = false;
								label = "Compare NAS UUID Fail";
								result = "Failure";
								firmware = "";
							}
						}
					}
					if (isCuidValid){
						result = "Success";
						label = "";
					}
				}else{
					result = "Success";
					label = "";
				}

			} else {
				// The failure label is chosen from the code setUrlRequest left in the controller.
				if(ctx.getErrorCode() == 65){
					label = "Certificate Error";
					DebugLog.log("0824 putValidAddressToQueue. ping fail ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_INVALID_CERTIFICATE=> "+destUrl);

				}
				else if(ctx.getErrorCode() == 128){
					label = "SSL Redirect";
					DebugLog.log("0824 putValidAddressToQueue. ping fail ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_SSL_REDIRECT_ERROR=> "+destUrl);
					// The redirect target was copied into the controller when setUrlRequest found
					// a redirect on plain http.
					info.setRedirectIpAddress(ctx.getRedirectIpAddress());
					info.setRedirectPort(ctx.getRedirectPort());

				}else if (ctx.getErrorCode() == 66) {
                    label = "Timeout";
                } else if (ctx.getErrorCode() == 67 || ctx.getErrorCode() == 70){
					label = "Exception Error";
				}else {
					label = "Unknown Error";
				}
				DebugLog.log("0824 putValidAddressToQueue. ping fail => " + destUrl);

			}
		} catch (IllegalArgumentException ie) {
			DebugLog.log("0824 putValidAddressToQueue. ping fail => " + destUrl);
			System.out.println("Problem, timeout was invalid:");
			ie.printStackTrace();
			ctx.setErrorCode(67);
			label = "Exception Error";
		} catch (Exception e) {
			DebugLog.log("putValidAddressToQueue. Exception" + e.getMessage());
			label = "Exception Error";
		}
		// Analytics use the address after the loopback rewrite, so the connect type reflects the
		// host actually contacted.
		if (item != null) {
			String connectIPType = QCL_PrivacyUtil.getConnectType(item.getConnectIPType(), url);
			QCL_PrivacyUtil.addCgiAnalytics(context, category, action, time, connectIPType, result, label, server.getUniqueID());
		}
        // The firmware is "" on failure or cuid mismatch, NO_FIRMWARE_RETURN when the reply lacks
        // a firmware tag, and otherwise the parsed version.
        info.setNasFirmware(firmware);
		return info;
	}


	// timeoutValue is in seconds
	private static String setUrlRequest(Context context,String url, boolean isHttps, QBW_CommandResultController ctx, String nasUUID, boolean isSslCertificatePass, int timeoutValue) {

		// Sends one GET and returns the body with each line ending in a newline. It returns "" on
		// a redirect, on cancellation or on an exception. Outcome codes are written into ctx only
		// while ctx is not cancelled.
		BufferedReader bufferdReader = null;
		HttpURLConnection connection = null;
		HttpsURLConnection httpsConnection = null;

		StringBuilder builder = null;
        String appName = QCL_CommandHelper.getAPPUserAgentName(context);
		String apkVersionName="";
		try {
			// If the package lookup fails, the version stays "" and the User-Agent becomes the app
			// name followed by a space.
			apkVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        try {
            if (!isHttps) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", appName+" "+apkVersionName);
                // The timeout is given in seconds, so a value of 5 becomes 5000 ms for both the
                // connect and the read timeout.
                connection.setConnectTimeout(timeoutValue * 1000);
                connection.setReadTimeout(timeoutValue * 1000);
                if (ctx != null) {
                    // The live connection is exposed through ctx until the finally block clears
                    // it.
                    ctx.setHttpUrlConnection(connection);
                }
                bufferdReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            } else {
                httpsConnection = (HttpsURLConnection) new URL(url).openConnection();
                // HttpRequestSSLUtil sets up the https connection from the NAS uuid and the
                // certificate-pass flag. A handshake failure later ends in the
                // SSLHandshakeException branch with code 65.
                new HttpRequestSSLUtil(context,nasUUID,isSslCertificatePass).setConnectionInfo(httpsConnection);

                httpsConnection.setUseCaches(false);
                httpsConnection.setDoOutput(false);
                httpsConnection.setDoInput(true);
                httpsConnection.setRequestMethod("GET");
				httpsConnection.setRequestProperty("User-Agent", appName+" "+apkVersionName);
				httpsConnection.setConnectTimeout(timeoutValue * 1000);
                httpsConnection.setReadTimeout(timeoutValue * 1000);
                if (ctx != null) {
                    ctx.setHttpUrlConnection(httpsConnection);
                }
                bufferdReader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));

            }

            boolean isRedirect = false;
            // The redirect check runs only for plain http and after getInputStream, so the
            // response is already available. When a redirect is found, code 128 is set and the
            // body is not read.
            if (connection != null && !isHttps && url != null && url.startsWith("http:") && !ctx.isCancelled()) {
                QCL_RedirectInfo redirectInfo = QCL_HelperUtil.getRedirectAddress(connection,url);
                if (redirectInfo != null) {
                    isRedirect = true;
					ctx.setErrorCode(128);
					ctx.setRedirectIpAddress(redirectInfo.getRedirectIp());
                    ctx.setRedirectPort(redirectInfo.getRedirectPort());
                }
            }

            if (!isRedirect) {
                String response = "";
                builder = new StringBuilder();
                // Cancellation is checked after each line. A cancelled read disconnects and sets
                // builder to null, so the method returns "".
                while ((response = bufferdReader.readLine()) != null) {
                    builder.append(response + "\n");
                    if (ctx != null && ctx.isCancelled()) {
                        if (!isHttps) {
                            connection.disconnect();
                        } else {
                            httpsConnection.disconnect();
                        }
                        builder = null;
                        break;
                    }
                }
                if (ctx != null && !ctx.isCancelled()) {
                    // Code 64 is set only when the whole body was read without cancellation.
                    ctx.setErrorCode(64);
                }
                bufferdReader.close();
            }else{
                connection.disconnect();
                return "";
            }
        }catch (SocketTimeoutException exception){
        	if(ctx != null) {
				if (!ctx.isCancelled()) {
					ctx.setErrorCode(66);
				}
			}

            DebugLog.log(exception);
        }catch (EOFException exception){
			if(ctx!= null){
				if(!ctx.isCancelled()) {
					ctx.setErrorCode(67);
				}
			}
			DebugLog.log(exception);
		} catch (SSLHandshakeException e) {
			if (ctx != null) {
				if (!ctx.isCancelled()) {
					ctx.setErrorCode(65);
				}
			}
			DebugLog.log(e);

		} catch (ConnectException e) {
			if (ctx != null) {
				if (!ctx.isCancelled()) {
					ctx.setErrorCode(70);
				}
			}
			DebugLog.log(e);

		} catch(IOException e){
			if(ctx!= null){
				// An IOException whose message contains "not verified" is treated as a certificate
				// failure (65). Any other IOException gives 67.
				if(e.getMessage() != null && e.getMessage().contains("not verified") ) {
					if(!ctx.isCancelled()) {
						ctx.setErrorCode(65);
					}
				}else{
					if(!ctx.isCancelled()) {
						ctx.setErrorCode(67);
					}
				}
			}
        	DebugLog.log(e);

        }catch (Exception e){
            DebugLog.log(e);
			if(!ctx.isCancelled()) {
				ctx.setErrorCode(67);
			}
		}finally {
            // This runs on every exit, so ctx never keeps a finished connection and the reader is
            // always closed.
            if (ctx != null) {
                ctx.setHttpUrlConnection(null);
            }
            if (bufferdReader != null) {
                try {
                    bufferdReader.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                }
            }
        }

        // builder is null when an exception happened before reading began or when the read was
        // cancelled.
        if (builder != null) {
            return builder.toString();
        } else {
            return "";
        }
    }

	public static String parseFirmwareVersion(Document doc) {
		// Returns the trimmed text of the first version element inside the first firmware element.
		// For example, <firmware><version> 5.1.0 </version></firmware> gives "5.1.0". It returns
		// "" if the document is null or any level is missing.
		String version = "";

		if (doc != null) {
			// Normalizing merges adjacent text nodes, so item(0) below holds the whole version
			// text.
			doc.getDocumentElement().normalize();
			NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
			if (firmwareNodeList != null) {
				Element firmwareElement = (Element) firmwareNodeList.item(0);
				if (firmwareElement != null && firmwareElement.hasChildNodes()) {

					NodeList versionNodeList = firmwareElement.getElementsByTagName("version");
					if (versionNodeList != null) {
						Element versionNode = (Element) versionNodeList.item(0);
						if (versionNode != null) {
							NodeList valueList = versionNode.getChildNodes();
							if (valueList != null && valueList.item(0) != null) {
								version = valueList.item(0).getNodeValue();
								DebugLog.log("Firmware Version: " + version);

								if (version != null) {
									version = version.trim();
								} else {
									version = "";
								}
							} else {
								DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
							}

						} else {
							DebugLog.log("versionNode is null! wth!?");
						}
					} else {
						DebugLog.log("versionNodeList is null! wth!?");
					}
				}
			}
		} else {
			DebugLog.log("doc is null! wth!?");
		}
		return version;
	}

  	public static String getConnectType(int connectType) {
		// The int is first mapped to a name, and cloud-link names are then refined further.
		String theConnectType = QCL_PrivacyUtil.getConnectType(connectType);
		return getTutkConnectType(theConnectType);
	}
    public static String getTutkConnectType(String theConnectType) {
        // For cloud-link types only, the name is replaced by the mode reported by the
        // TutkTunnelWrapper singleton. The acquire and release calls are paired around that single
        // query, and other types are returned unchanged.
        if(QCL_PrivacyUtil.isCloudlinkConnect(theConnectType)){
            TutkTunnelWrapper tutkCtx = TutkTunnelWrapper.acquireSingletonObject();
            theConnectType = QCL_PrivacyUtil.getTutkConnectType(tutkCtx.getTUTKConnectionMode());
            TutkTunnelWrapper.releaseSingletonObject();		}
        return theConnectType;
    }

	public static int getMappedInitPort(QCL_Server server, QCL_Server serverStatus){

		// A null server falls back to the SSL-off system port constant.
		if(server == null ){
			return QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
		}
		// A status port is used only when it is positive. For example, an SSL server whose status
		// reports an https port of 0 uses server.getPortInt().
		if(serverStatus != null) {

			if (server.isSSL() ) {
				if(serverStatus.getInternalHttpsPort() > 0) {
					return serverStatus.getInternalHttpsPort();
				}
			}else {

				if (serverStatus.getInternalHttpPort() > 0) {
					return serverStatus.getInternalHttpPort();
				}
			}

		}
        return server.getPortInt();
	}

	public static boolean isQtsCloudLicenseVailid(Context ctx,QCL_Session session){

		// Returns false for null inputs, and true without any request for models that are not
		// QtsCloud.
		boolean result = false;

		if(ctx == null || session == null){
			return result;
		}

		if(!QCL_QNAPCommonResource.isQtsCloud(session.getServer().getDisplayModelName())){
			return true;
		}

		try{

			// The session values are concatenated with no separators added, so getSSL,
			// getServerHost and getPort must supply the scheme and the port colon themselves.
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/qid/qlicenseRequest.cgi?cmd=get_installed_license_list";

			// the session id is kept out of the log
			DebugLog.log("isQtsCloudLicenseVailid destUrl: " + destUrl);

			destUrl = destUrl + "&sid=" + session.getSid();

			boolean isSSL = false;

			if (session.getServer().getSSL().equals("1")) {
				isSSL = true;
			}
			String nasUUID = session.getServer().getUniqueID();
			boolean isSslCertificatePass = session.getServer().isSslCertificatePass();
			int timeoutSeconds = 60;

			String jsonString = "";
			// A fresh controller is never cancelled. Its error code is not read afterwards; only
			// the returned body matters.
			QBW_CommandResultController resultController = new QBW_CommandResultController();

			jsonString = setUrlRequest(ctx,destUrl,isSSL,resultController,nasUUID,isSslCertificatePass,timeoutSeconds);

			DebugLog.log("isQtsCloudLicenseVailid jsonString: " + jsonString);

			if(!TextUtils.isEmpty(jsonString)){
				QCL_JsonParser jsonParser = new QCL_JsonParser(jsonString);

				// The first entry whose license_info.app_internal_name equals vqtscloud, ignoring
				// case, decides the result: a status of "valid" gives true and anything else gives
				// false, and the loop then stops. If no entry matches, the result stays false.
				if(jsonParser.hasTagValue("result")){

					JSONArray installedArray = jsonParser.getJsonArray("result");
					String tmp ="";
					JSONObject obj = null;
					for(int i = 0 ; i < installedArray.length() ; i++){
						obj = installedArray.getJSONObject(i);

						if(obj.has("status")){
							tmp =obj.getString("status");
						}else{
							tmp = "";
						}
						DebugLog.log("");

						if(obj.has("license_info")){
							JSONObject licenseInfo = obj.getJSONObject("license_info");
							if(licenseInfo.has("app_internal_name")){
								String appInternalName = licenseInfo.getString("app_internal_name");
								if(appInternalName.equalsIgnoreCase("vqtscloud")){
									if(tmp.equalsIgnoreCase("valid")){
										result = true;
									}else{
										result = false;
									}
									break;
								}
							}
						}
					}
				}
			}

		}catch (Exception e){
			// Any parse or network exception leaves the result false, because a match breaks out
			// of the loop at once.
			DebugLog.log("e = " + e);
		}

		return result;
	}

}
