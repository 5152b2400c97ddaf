/*
 * Connects the device to a server's third-party-settings websocket and keeps the connection alive
 * with bounded retries. It also serves settings-export and APK-download requests for the three
 * known products. Each instance is one connection attempt: the constructor takes a fresh request
 * id, records it as the newest for its URL and opens the socket asynchronously. A connected socket
 * is wrapped in a Connection, tracked by weak reference for bulk closing, and read by a
 * CommandReader that shares the static session list. On close, a retry runs only for the newest
 * request of that URL and only up to a shared limit.
 */
package com.lordalia.thirdpartysettings;

import android.content.Intent;
import android.provider.Settings;

import com.lordalia.capture.Logger;
import com.lordalia.DeviceUtils;
import com.zallaren.remote42.remotesupport.ProtocolException;
import com.zallaren.websocket.Connection;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.lordalia.AppMessageReceiver;
import com.lordalia.NixSettings;
import com.lordalia.NixService;
import com.lordalia.NixXmlMessages;
import app.jobs.DeviceServiceRequest;
import app.util.AndroidUtils;
import com.lordalia.capture.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteSettingsHelper {

	private final int requestId;
	private boolean discarded;
	private CommandReader socketReader;

	/**
	 * Newest request id per socket URL; isSameRequest checks it so only the latest attempt for a
	 * URL retries.
	 */
	private static final HashMap<String, Integer> requestIds = new HashMap<String, Integer>();
	/**
	 * Weak references let closed connections be collected; closeAllSockets closes the rest and
	 * empties the list.
	 */
	private static final ArrayList<WeakReference<Connection>> activeSockets = new ArrayList<WeakReference<Connection>>();
	/**
	 * Session ids of live connections, shared with each CommandReader and guarded by the list's
	 * own lock.
	 */
	private static final ArrayList<String> connectedSessions = new ArrayList<String>();
	/**
	 * Shared by all instances: scheduleRetry counts it up and sendSocketRequest resets it to zero.
	 */
	private static int retryCount = 0;
	private static int requestCounter = 0;
	/**
	 * Time of the last connect attempt, used to decide whether the tracked sockets should be
	 * closed first.
	 */
	private static long lastConnectTime = System.currentTimeMillis();

	private static final Map<String, RemoteCommand> commandMap;
	
	/**
	 * Reuses the product's registered downloader while a download is running (progress 0 to 99)
	 * and runs checkExisting on it again. When progress is -1, -2, 100 or 201, the old thread gets
	 * an interrupt request and a fresh instance is built; the caller still has to start the
	 * returned thread. Progress is one static value for all products, so it reflects whichever
	 * download last updated it.
	 */
	public static ApkDownloader getDownloader(int productIndex, String downloadUrl) {
		
		ApkDownloader apkDownloader = null;
		
		if(productIndex == 0) {
			apkDownloader = ApkDownloader.surelockDownloader;
		} 
		else if(productIndex == 1) {
			apkDownloader = ApkDownloader.surefoxDownloader;
		}
		else if(productIndex == 2) {
			apkDownloader = ApkDownloader.surevideoDownloader;
		}
		   
		if(apkDownloader == null) {
			apkDownloader = new ApkDownloader(productIndex, downloadUrl);
		}else if(ApkDownloader.progress != -1 && ApkDownloader.progress != -2 && ApkDownloader.progress < 100 ) {
		    apkDownloader.checkExisting();
		}
		else {
		    try {
		        apkDownloader.interrupt();
		    } catch (Exception e) {
		    }
		    apkDownloader = new ApkDownloader(productIndex, downloadUrl);
		}
		return apkDownloader;
	
		
	}

	/**
	 * The id is taken and stored under the requestIds lock, so concurrent helpers get distinct ids
	 * and the map holds the newest one. connectSocket returns before the socket opens.
	 */
	private RemoteSettingsHelper(String baseUrl, String sessionId, String customerId) {

		Logger.log("WS# Entering RemoteHelper:" + baseUrl);

		synchronized (requestIds) {
			requestId = ++requestCounter;

			requestIds.put(baseUrl, requestId);
		}

		connectSocket(baseUrl, sessionId, customerId);
		
		Logger.log("WS# Exiting RemoteHelper:" + baseUrl);
	}
	
	static {
		
		Map<String, RemoteCommand> map = new HashMap<String, RemoteCommand>();
		
		// Keys are five characters, a group and a command joined by a colon, which is why
		// parseCommand accepts only 5-byte messages.
		map.put("PV:VN", RemoteCommand.ProtocolVersion_VersionNumber);
		map.put("CM:ST", RemoteCommand.Command_Stop);
		map.put("CM:HB", RemoteCommand.Command_HeartBeat);
		map.put("CM:RS", RemoteCommand.Command_Restart);
		map.put("TS:GS", RemoteCommand.GetStatus);
		map.put("TS:SI", RemoteCommand.StartInstall);
		map.put("TS:UP", RemoteCommand.UpdateProgress);
		map.put("TS:LA", RemoteCommand.LaunchApp);
		map.put("TS:DH", RemoteCommand.DefaultHomeStatus);
		
		commandMap = Collections.unmodifiableMap(map);
		
	}
	
	/**
	 * Decodes exactly five bytes as UTF-8 and looks them up, e.g. "CM:HB" gives Command_HeartBeat.
	 * An unknown key throws "Unknown Command"; null, any other length or a decoding error throws
	 * "Invalid Command Length". ProtocolException must be unchecked, since this method declares
	 * none.
	 */
	public static RemoteCommand parseCommand(byte[] message) {

		try {

			if (message != null && message.length == 5) {

				String key = new String(message, "UTF-8");

				if(commandMap.containsKey(key))
					return commandMap.get(key);

				else throw new ProtocolException("Unknown Command: " + key);
			}
			

		} catch (ProtocolException e) {
			throw e;
		} catch (Exception e) {
			Logger.logException(e);
		}

		throw new ProtocolException("Invalid Command Length");

	}
	
	/**
	 * Send export request to the app mentioned in param
	 * 
	 * @param packageName is the package to which the export request is made to
	 */
	public static void sendExportSettingsRequest(String packageName) {
		
		// Matching is case-insensitive on either the alias or the package name; a null packageName
		// throws at the first comparison.
		String uuid;
		AppMessageReceiver.MessageListener l;
		Intent intent;
		
		// Decide the uuid, listener and intent based on the package to which request needs to be sent
		if(packageName.equalsIgnoreCase("GetSurelockSettings") || packageName.equalsIgnoreCase(KnownProducts.productPackages[0])) {
			
			// nanoTime serves as the correlation id; the listener ignores replies with any other
			// uuid and unregisters after the first match, so each request is answered once.
			uuid = String.valueOf(System.nanoTime());
			final String expectedUuid = uuid;
			
			l = new AppMessageReceiver.MessageListener() {
				@Override
				public void onMessage(String uuid, int id, String replyTo, String parameter) {
					if (expectedUuid.equals(uuid)) {
						AppMessageReceiver.unregisterListener(this);
						
						// A null reply parameter is sent as an empty settings string, tagged with
						// the product name.
						DeviceServiceRequest c = new DeviceServiceRequest(NixXmlMessages.build3rdPartyAppSettingsXml((parameter !=null) ? parameter : "","SURELOCK"));
						c.send(NixService.responseCallback);
						
					}
				}

			};	 
			intent = new Intent("com.zallaren.surelockwear.common.ExportSettingsMDM");
		} else if(packageName.equalsIgnoreCase("GetSurefoxSettings") || packageName.equalsIgnoreCase(KnownProducts.productPackages[1])) {
			
			uuid = String.valueOf(System.nanoTime());
            final String expectedUuid = uuid;
            
            l = new AppMessageReceiver.MessageListener() {
                @Override
                public void onMessage(String uuid, int id, String replyTo, String parameter) {
                    if (expectedUuid.equals(uuid)) {
                        AppMessageReceiver.unregisterListener(this);
                        
                        DeviceServiceRequest c = new DeviceServiceRequest(NixXmlMessages.build3rdPartyAppSettingsXml((parameter !=null) ? parameter : "","SUREFOX"));
                        c.send(NixService.responseCallback);
                        
                    }
                }

            };   
            intent = new Intent("com.zallaren.surefox.common.ExportSettingsMDM");
		} else if(packageName.equalsIgnoreCase("GetSurevideoSettings") || packageName.equalsIgnoreCase(KnownProducts.productPackages[2])) {
            
            uuid = String.valueOf(System.nanoTime());
            final String expectedUuid = uuid;
            
            l = new AppMessageReceiver.MessageListener() {
                @Override
                public void onMessage(String uuid, int id, String replyTo, String parameter) {
                    if (expectedUuid.equals(uuid)) {
                        AppMessageReceiver.unregisterListener(this);
                        
                        DeviceServiceRequest c = new DeviceServiceRequest(NixXmlMessages.build3rdPartyAppSettingsXml((parameter !=null) ? parameter : "","SUREVIDEO"));
                        c.send(NixService.responseCallback);
                        
                    }
                }

            };   
            intent = new Intent("com.zallaren.surevideo.common.ExportSettingsMDM");
        } else {
            
            // Datalogic settings are fetched synchronously from a local HTTP endpoint and sent at
            // once, with no broadcast; any other name is ignored.
            String deviceInfo = "";

            if (packageName.equalsIgnoreCase("GetDatalogicDXUSettings")) {
                deviceInfo = AndroidUtils.fetchRemoteFile("http://localhost/getSettings");
                if (deviceInfo == null) {
                    deviceInfo = "";
                }

                DeviceServiceRequest c = new DeviceServiceRequest(NixXmlMessages.build3rdPartyAppSettingsXml(deviceInfo, "DATALOGIC_DXU"));
                c.send(NixService.responseCallback);
            }
            return;
        }
		
		// The uuid and the receiver class name tell the target app how to address its reply.
		intent.putExtra("sent-by", "42GearsNIX");
		intent.putExtra("uuid", uuid);
		intent.putExtra("send-to", AppMessageReceiver.class.getName());

		// The listener is registered before the broadcast so a fast reply is not missed.
		AppMessageReceiver.registerListener(l);

		NixSettings.appContext.sendBroadcast(intent);
	}

	/**
	 * If more than 25 seconds have passed since the last attempt, every tracked socket is closed
	 * and the call waits 1,024 ms before connecting. The connect itself is asynchronous, and its
	 * result arrives later in the callback.
	 */
	private synchronized void connectSocket(final String baseUrl,
			final String sessionId, final String customerId) {
		
		Logger.log("WS# Request for url:" + baseUrl);
		
		if (isConnectionExpired(baseUrl)) {
			try {
				Thread.sleep(1024);
			} catch (InterruptedException e) {
				Logger.logException(e);
			}
		}

		lastConnectTime = System.currentTimeMillis();
		
		
		new AsyncHttpClient(new AsyncServer()).websocket(baseUrl, null,
				new AsyncHttpClient.WebSocketConnectCallback() {
					@Override
					public void onCompleted(Exception e, WebSocket websocket) {

						Logger.log("WS# OnCompleted for url:" + baseUrl);
						
						if (websocket != null) {

							// A socket that arrives after this request was marked discarded is
							// ended and closed at once, and the event is logged as an exception
							// for tracing.
							if (discarded) {

								Logger.log("WS# OnCompleted #1:" + baseUrl);
								
								// The connection is already opened, so we
								// need to close it...
								websocket.end();
								websocket.close();
								Logger.logException(new Exception("Discarded Request # "
										+ requestId + " has arrived here"));
								return;
							}

							Logger.log("WS# OnCompleted #2:" + baseUrl);
							
							final Connection connection = new Connection(websocket);
							
							// Tracked weakly so closeAllSockets can close it later without keeping
							// it alive.
							synchronized (activeSockets) {
								activeSockets.add(new WeakReference<Connection>(connection));
							}
							
							

							System.out.println("Request #" + requestId
									+ " established successfully.");

							
							// On close, mark this request discarded, drop the
							// session and retry if the connection was established
							connection.webSocket
									.setClosedCallback(new CompletedCallback() {
										@Override
										public void onCompleted(Exception e) {
											// discarded stops a late callback of this instance
											// from using a socket; the session is dropped before a
											// retry is considered.
											discarded = true;

											synchronized (connectedSessions) {
												if (connectedSessions
														.contains(sessionId)) {
													connectedSessions.remove(sessionId);
												}
											}

											// A retry is tried only when the connection had been
											// established, a URL is known and the Connection does
											// not report itself closed.
											if (connection.established
													&& baseUrl != null
													&& !connection.isClosed()) {

												// See if we continue
												// retrying...
												scheduleRetry(baseUrl,
														requestId,
														sessionId,
														connection,
														customerId);

											}

										}
									});

							try {

								Logger.log("WS# OnCompleted #3:" + baseUrl);
								
								// The reader shares the static session list, so session changes
								// made here are visible to it.
								socketReader = new CommandReader(connection,
										connectedSessions, customerId);
								
								socketReader.start();
								

							} catch (Exception ex) {
								Logger.log("WS# OnCompleted #4:" + baseUrl);
								Logger.logException(ex);
							}

						} else {
							Logger.log("WS# OnCompleted #5:" + baseUrl);
							// A failed connect marks the request discarded and does not retry.
							discarded = true;
							System.err.println("Request #" + requestId
									+ " cannot be established.");
						}
					}

				});

	}

	/**
	 * Connect to the configured server.
	 */
	private static void openDeviceSocket(String baseUrl, String excludedDeviceId,
			String sessionId, String customerId) {

		String root = NixSettings.getHttpHeader().replace("http", "ws")
				+ NixSettings.getServer();

		// baseUrl goes into the id parameter and excludedDeviceId into producttype.
		String url = root + "/thirdpartysettingsocket?id="		
				+ baseUrl + "&producttype=" + excludedDeviceId + "&deviceid="
				+ NixSettings.getDeviceId2() + "&sessionId=" + sessionId;

		new RemoteSettingsHelper(url, sessionId, customerId);

		// The session is recorded after the helper is created, when the socket may not be open
		// yet.
		synchronized (connectedSessions) {
			if (!connectedSessions.contains(sessionId)) {
				connectedSessions.add(sessionId);
			}
		}

	}

	/**
	 * Connect to the given host, or to the configured server if the host is blank.
	 */
	public static void sendSocketRequest(String deviceId, String appName,
			String url, String sessionId, String customerId) {
		// Each new request starts with a fresh retry budget; because the counter is shared, this
		// also applies to connections already running.
		retryCount = 0;

		Logger.log("WS# Entering SendWebSocketRequestToPluto:" + url);

		
		if (DeviceUtils.isBlank(url)) {
			openDeviceSocket(deviceId, appName, sessionId, customerId);
		} else {
			// A given host is reached over plain ws, and unlike openDeviceSocket this path does
			// not add the session to connectedSessions.
			String socketUrl = "ws://" + url + "/thirdpartysettingsocket?id=" + deviceId + "&producttype=" + appName + "&deviceid=" + NixSettings.getDeviceId2() + "&sessionId=" + sessionId;
			new RemoteSettingsHelper(socketUrl, sessionId, customerId);
		}
		
		Logger.log("WS# Exiting SendWebSocketRequestToPluto:" + url);
	}
	
	
	/**
     * Checks whether non market installs are allowed on the device
     * @return true if non market installs are allowed
     */
    public static boolean isNonMarketInstallAllowed() {
        // Any failure reading the setting, including a missing value, counts as not allowed.
        int nonMarketApkInstallAllowed = 0;
        try {
            nonMarketApkInstallAllowed = Settings.Secure.getInt(NixSettings.appContext.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return nonMarketApkInstallAllowed == 1;
    }

	/**
	 * True when the URL has no recorded id or the recorded id is this one. For example, with
	 * requests 3 and 4 for one URL the map holds 4, so only request 4 may retry.
	 */
	private static boolean isSameRequest(String baseUrl, int requestId) {

		synchronized (requestIds) {
			return !requestIds.containsKey(baseUrl)
					|| requestIds.get(baseUrl) == requestId;
		}
	}

	private static void scheduleRetry(final String url, final int requestId,
			final String sessionId, final Connection connection,
			final String customerId) {

		// The counter is shared and only reset by sendSocketRequest, so at most nine retries run
		// between resets: the tenth call reaches 10 and stops.
		retryCount++;

		if (retryCount < 10) {
			if (isSameRequest(url, requestId)) {
				new Thread() {
					@Override
					public void run() {

						try {
							// The 5-second wait runs on its own thread so the close callback
							// returns at once. The new helper gets a new id, which becomes the
							// newest for the URL.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							Logger.logException(e);
						}

						if (!connection.isClosed()) {
							synchronized (connectedSessions) {
								if (!connectedSessions.contains(sessionId)) {
									connectedSessions.add(sessionId);
								}
							}
							new RemoteSettingsHelper(url, sessionId, customerId);

						}

					}
				}.start();
			}
		} else {
			Logger.log("WS# Retry count was too much... Stopping retry logic now...");
		}
	}

	/**
	 * Closing all sockets is a side effect of this check; for example, a request 30 seconds after
	 * the last one first closes every tracked socket.
	 */
	private boolean isConnectionExpired(String baseUrl) {

		try {
			if (System.currentTimeMillis() - lastConnectTime > 25000) {
				closeAllSockets();
				return true;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		return false;
	}

	private static void closeAllSockets() {
		
		// Errors on one socket are logged and the loop goes on; the list is cleared afterwards,
		// including entries that failed to close.
		synchronized (activeSockets) {
			for (WeakReference<Connection> weak : activeSockets) {
				try {
					if (weak != null) {
	
						Connection s = weak.get();
	
						if (s != null) {
							s.close();
						}
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
			activeSockets.clear();
		}
	}
	
}
