/*
 * Handles command broadcasts from other apps. It checks an optional password against a stored
 * SHA-512 hash, then acts on the "command" extra: it can import settings from a path, clear app
 * data, send a message, queue location reports, or change start, naming and connection settings.
 * Outcomes go back as a broadcast to the action named in "reply-to", carrying the caller's uuid, a
 * 0/1 result and its text. Failures are also posted to NixService.handler as message code 3 log
 * entries. Settings import and location upload run on new threads, so onReceive returns without
 * waiting for them.
 */
package com.lordalia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.AndroidUtils;
import com.zallaren.common.tool.ImportExportResult;
import com.zallaren.common.tool.SettingsStore;
import app.config.SettingsImporter;
import app.jobs.QueuedJob;
import controls.SystemControl;
import app.device.AppListManager;
import app.device.MailSyncer;
import com.lordalia.capture.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NixCommunicator extends BroadcastReceiver {
	/**
	 * Converts the result code used in reply broadcasts to text: 0 gives "Success", 1 gives
	 * "Failed", and any other value gives null.
	 */
	private static String resultText(int result) {
		switch (result) {
		case 0:
			return "Success";
			
		case 1:
			return "Failed";
		}
		
		return null;
	}
	
	/**
	 * Each entry is "latitude,longitude,time", for example "12.5,77.6,1700", which queues one
	 * LOCATIONINFO job with those three values. Entries with fewer than three fields are skipped,
	 * and a parse error in one entry is logged without stopping the rest. MailSyncer.sync() runs
	 * once after the whole list, not once per entry.
	 */
	private static void sendLocations(final String[] locations) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> array = new ArrayList<String>(Arrays.asList(locations));
					for (final String entry : array) {
						final String[] locString = entry.split(",");
						try {
							if (locString.length >= 3) {
								Location location = new Location(
										"suremdmintentapi");
								
								location.setLatitude(Double
										.parseDouble(locString[0]));
								
								location.setLongitude(Double
										.parseDouble(locString[1]));
								
								QueuedJob forcestatusJob = new QueuedJob(
										NixXmlMessages.buildLocationMessage(
												location.getLatitude(), location.getLongitude(), Long.parseLong(locString[2])),
										"LOCATIONINFO", Beverage.WINE, true);
								
								forcestatusJob.send(null);
								// Leaves a short gap between consecutive queued location jobs.
								Thread.sleep(10);
							}
						} catch (Exception e) {
							Logger.logError(e);
						}
					}
					
					MailSyncer.sync();
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		}.start();
	}
	
	/**
	 * The caller chooses the action through "reply-to", and the uuid lets it match the reply to
	 * its request. Any Throwable is logged and not rethrown, so a failed reply never aborts the
	 * command that produced it.
	 */
	private static void sendResultBroadcast(final Context cxt,
			final String action, final String uuid, final int result) {
		try {
			final Intent i = new Intent(action);
			i.putExtra("uuid", uuid);
			i.putExtra("result", result);
			i.putExtra("err_msg", resultText(result));
			cxt.sendBroadcast(i);
		} catch (Throwable t) {
			Logger.logError(t);
		}
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			NixService.initBackground(context);
			final Bundle extras = intent.getExtras();
			// A broadcast with no extras, or with no "command" extra, is ignored and gets no
			// reply.
			if (extras != null) {
				final String uuid = extras.getString("uuid");
				final String action = extras.getString("reply-to");
				String command = extras.getString("command");
				final String subject = extras.getString("subject");
				final String message = extras.getString("message");
				
				final String accountId = extras.getString("account_id");
				if (command != null)
					if (command.equals("get_device_name")) {
						Intent helperIntent = new Intent(
								"com.zallaren.nixdevicename.COMMUNICATOR");
						
						helperIntent.putExtra("Device_Name",
								NixSettings.getDeviceName());
						NixSettings.appContext.sendBroadcast(helperIntent);
					} else {
						String password = (String) extras.get("password");
						// The password is accepted only in two cases: the supplied and stored
						// values are both empty, or the SHA-512 hash of the supplied value equals
						// the stored value. A password sent when none is stored is rejected, and
						// so is an empty password when one is stored.
						if ((AndroidUtils.isNullOrEmpty(password) && AndroidUtils
										.isNullOrEmpty(NixSettings
												.getNixPassword())) || (!AndroidUtils
										.isNullOrEmpty(password) && NixSettings
										.hashSha512(password)
										.equals(NixSettings.getNixPassword()))) {
							
							if (!AndroidUtils.isNullOrEmpty(command)
									&& command
											.equals("apply_settings")) {
								final JobProcessor.DownloadResult result = new JobProcessor.DownloadResult();
								// The import runs only when both storage and phone-state
								// permissions are granted.
								if (ContextCompat.checkSelfPermission(context,
										"android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
										&& ContextCompat.checkSelfPermission(
												context,
												"android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
									
									new Thread() {
										@Override
										public void run() {
											boolean success = false;
											try {
												
												// Success counts only when the importer returns
												// SUCCESS. A read or import exception leaves success
												// false, so the finally block reports the failure.
												success = ImportExportResult.SUCCESS == SettingsImporter
														.importSettings(
																AndroidUtils.readFileOrUrl(extras
																		.getString("settings_path")),
																false);
												if (success) {
													String logMsg = NixXmlMessages.buildLogMessage(NixSettings
															.getDeviceName()
															+ ": Successfully Imported NixSettings.");
													
													if (NixService.handler != null)
														NixService.handler
																.sendMessage(Message
																		.obtain(NixService.handler,
																				3,
																				logMsg));
													
													sendResultBroadcast(
															context,
															action, uuid, 0);
													
													// The success reply and log message go out before
													// the pause and the service restart that follow.
													Thread.sleep(500);
													
													SettingsImporter
															.restartService();
												}
											} catch (Throwable t) {
												Logger.logError(t);
											} finally {
												// This covers both a non-SUCCESS result and a thrown
												// exception, so exactly one failure reply is sent,
												// and none after a success.
												if (!success) {
													String logMsg = NixXmlMessages.buildLogMessage(NixSettings
															.getDeviceName()
															+ ":Failed to Import NixSettings.");
													if (NixService.handler != null)
														NixService.handler
																.sendMessage(Message
																		.obtain(NixService.handler,
																				3,
																				logMsg));
													sendResultBroadcast(
															context,
															action, uuid, 1);
												}
											}
										}
									}.start();
									// Returning here skips the shared failure reply at the end of
									// onReceive, because the thread sends its own reply.
									return;
								} else {
									
									// When this check is true, permissions are requested and the
									// method returns with no reply at all. Otherwise a failure
									// reply, a log message and a RUNSCRIPT job are all sent.
									if (SettingsStore.isFeatureDisabled()) {
										ActivityCompat
												.requestPermissions(
														(Activity) NixSettings.appContext
																.getApplicationContext(),
														new String[] {
																"android.permission.WRITE_EXTERNAL_STORAGE",
																"android.permission.READ_PHONE_STATE" },
														20);
										return;
									} else if (SettingsStore
											.isRestrictedBuild())
										Toast.makeText(
												NixSettings.appContext
														.getApplicationContext(),
												R.string.storage_phone_permission,
												Toast.LENGTH_SHORT).show();
									// The result object only carries the error text used for the
									// queued job below.
									result.success = false;
									result.message = "Error Message: Storage and Phone permission is not allowed in wearable";
									
									String logMsg = NixXmlMessages.buildLogMessage(NixSettings
											.getDeviceName()
											+ ":Failed to Import NixSettings.");
									if (NixService.handler != null)
										NixService.handler.sendMessage(Message
												.obtain(NixService.handler,
														3,
														logMsg));
									
									sendResultBroadcast(context, action, uuid,
											1);
									// The same error text is also queued as a RUNSCRIPT job
									// stamped with the current time, then mail is synced.
									final String xml = NixXmlMessages.buildLogMessage(
											result.message).toString();
									final long timestamp = System
											.currentTimeMillis();
									
									QueuedJob forcestatusJob = new QueuedJob(
											xml, "RUNSCRIPT", Beverage.WINE,
											false, timestamp);
									forcestatusJob.send(null);
									MailSyncer.sync();
									return;
								}
							} else if (!AndroidUtils.isNullOrEmpty(command)
									&& command
											.equals("clearAppData")) {
								try {
									// "packages" is comma separated, and each name is cleared in
									// order. A missing extra throws on split, and that is caught
									// and logged. No reply broadcast is sent in any case.
									List<String> lockedPackages = Arrays
											.asList(extras
													.getString("packages")
													.split(","));
									
									for (int nPackages = 0; nPackages < lockedPackages
											.size(); nPackages++) {
										AppListManager
												.clearData(lockedPackages
														.get(nPackages));
									}
								} catch (Exception e) {
									Logger.logError(e);
								}
								return;
							} else if (!AndroidUtils.isNullOrEmpty(command)
									&& command
											.equals("send_message")
									&& accountId != null
									&& accountId
											.equalsIgnoreCase(NixSettings
													.getCustomerId())) {
								// This branch runs only when account_id equals the customer id,
								// ignoring case. A missing or different account_id falls through
								// to the invalid-command branch. No reply is sent from here.
								try {
									ReplyMessageFrm.sendMessage(subject,
											message, true);
								} catch (Exception e) {
									Logger.logError(e);
								}
								return;
							} else if (!AndroidUtils.isNullOrEmpty(command)
									&& command
											.equals("register_location")) {
								try {
									// Locations are separated by newlines. Up to 100 lines are
									// handed to the background sender with no reply, while 101 or
									// more get a failure reply. A missing extra throws, and the
									// error is logged without a reply.
									final String locString = extras
											.getString("locations");
									
									final String[] location_separator = locString
											.split("\n");
									
									if (location_separator.length <= 100) {
										sendLocations(location_separator);
									} else
										sendResultBroadcast(context, action,
												uuid, 1);
								} catch (Exception e) {
									Logger.logError(e);
								}
								return;
							} else if (!AndroidUtils.isNullOrEmpty(command)
									&& command
											.equals("change_nix_settings")) {
								try {
									final String setStartNixValue = extras
											.getString("startNix");
									final String setDeviceName = extras
											.getString("setDeviceName");
									final String setPollingType = extras
											.getString("setPollingType");
									final String setPeriodicPollingIntervalInMins = extras
											.getString("setPeriodicPollingIntervalInMins");
									final String useSecureProtocol = extras
											.getString("useSecureProtocol");
									
									// Null means the caller did not give a recognizable value, so
									// that setting is left unchanged.
									Boolean startNix = null;
									Boolean useSecureProtocolBool = null;
									
									boolean changeConnection = false;
									boolean changeDeviceName = false;
									
									// Only "true" or "false", in any case, are recognized. Any
									// other value leaves startNix null.
									if (!AndroidUtils.isBlank(setStartNixValue)) {
										if (setStartNixValue
												.equalsIgnoreCase(Boolean.TRUE
														.toString()))
											startNix = true;
										else if (setStartNixValue
												.equalsIgnoreCase(Boolean.FALSE
														.toString()))
											startNix = false;
									}
									
									// A non-blank name is stored and marked as set manually.
									if (!AndroidUtils.isBlank(setDeviceName)) {
										changeDeviceName = true;
										NixSettings
												.setSetDeviceNameType(DeviceIdType.SETMANUALLY
														.getCode());
										NixSettings.setDeviceName(setDeviceName);
									}
									
									// "0" sets both the type and the periodic value to 0. "1" with
									// an interval of "15" sets type 1 and interval 15. "1" without
									// an interval, or any other number, changes nothing.
									// Non-numeric input is logged and ignored.
									if (!AndroidUtils.isBlank(setPollingType)) {
										try {
											Integer pollType = Integer
													.valueOf(setPollingType);
											// 0: presence polling, 1: periodic polling with an interval in minutes
											if (pollType == 0) {
												NixSettings
														.setPollingType(pollType);
												NixSettings
														.setPeriodicPolling(pollType);
												changeConnection = true;
											} else if (pollType == 1
													&& !AndroidUtils
															.isBlank(setPeriodicPollingIntervalInMins)) {
												Integer interval = Integer
														.valueOf(setPeriodicPollingIntervalInMins);
												NixSettings
														.setPollingType(pollType);
												NixSettings
														.setPeriodicPolling(interval);
												changeConnection = true;
											}
										} catch (Exception e) {
											Logger.logError(e);
										}
									}
									
									if (!AndroidUtils.isBlank(useSecureProtocol)) {
										if (useSecureProtocol
												.equalsIgnoreCase(Boolean.TRUE
														.toString()))
											useSecureProtocolBool = true;
										else if (useSecureProtocol
												.equalsIgnoreCase(Boolean.FALSE
														.toString()))
											useSecureProtocolBool = false;
										// The scheme prefix changes only for a recognized value,
										// and that change also triggers the reconnect below.
										if (useSecureProtocolBool != null) {
											changeConnection = true;
											NixSettings
													.setHttpHeader(useSecureProtocolBool ? "https://"
															: "http://");
										}
									}
									
									// Without a handler, none of the start, stop or reconnect
									// actions run. The settings written above stay stored, and the
									// success reply is still sent.
									if (NixService.handler != null) {
										
										if (startNix != null) {
											if (startNix)
												SystemControl.start();
											else
												SystemControl.stop();
										}
										
										// Message code 0 is sent only when a connection setting
										// changed and the service reports that it has started.
										if (changeConnection && NixSettings.getIsStarted().equalsIgnoreCase("true"))
											NixService.handler
													.sendMessage(Message
															.obtain(NixService.handler,
																	0,
																	true));
										
										if (changeDeviceName) {
											Logger.logInfo("SEND_DEVICE_INFO 2");
											NixService.handler
													.sendMessage(Message
															.obtain(NixService.handler,
																	11,
																	false));
										}
										
										// Message code 31 is sent on every change_nix_settings
										// call that has a handler, even when nothing changed.
										NixService.handler
												.sendMessage(Message
														.obtain(NixService.handler,
																31));
									}
									
									// A success reply is sent even when some values were
									// unrecognized and skipped.
									sendResultBroadcast(context, action, uuid, 0);
									return;
								} catch (Throwable t) {
									// An error is logged, and then control falls through to the
									// shared failure reply at the end.
									Logger.logError(t);
									String log = NixXmlMessages.buildLogMessage(NixSettings
											.getDeviceName()
											+ ":Error while  applying command ("
											+ command + ")");
									if (NixService.handler != null)
										NixService.handler.sendMessage(Message
												.obtain(NixService.handler,
														3,
														log));
								}
							} else {
								// Any command not matched above lands here, including send_message
								// with a mismatched account.
								String log = NixXmlMessages.buildLogMessage(NixSettings
										.getDeviceName()
										+ ":Invalid Command Received.");
								if (NixService.handler != null)
									NixService.handler.sendMessage(Message
											.obtain(NixService.handler,
													3, log));
							}
						} else {
							String log = NixXmlMessages.buildLogMessage(NixSettings
									.getDeviceName()
									+ ":Cannot apply command (Invalid Password).");
							if (NixService.handler != null)
								NixService.handler.sendMessage(Message.obtain(
										NixService.handler,
										3, log));
						}
						
						// Only three paths reach this point: an invalid password, an unknown
						// command, or an error in change_nix_settings. Every other branch returns
						// earlier.
						sendResultBroadcast(context, action, uuid, 1);
					}
			}
		} catch (Throwable t) {
			Logger.logError(t);
		}
	}
}
