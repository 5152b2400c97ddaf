/*
 * Reads fixed five-byte command headers from a remote-support connection on its own thread and
 * dispatches each one to a handler that reports on, starts, installs or launches a third-party
 * product. Each handler sends a text reply through a ResponseWriter. The constructor acquires a
 * screen wake lock and a high-performance Wi-Fi lock and registers a receiver for
 * "com.lordalia.thirdpartysettings" broadcasts. run sends a version packet first and then loops
 * over commands until the stream ends or a header cannot be completed; its finally block closes
 * the streams and connection, releases the locks and unregisters the receiver. The productType
 * field is written by the last command that read one and read by the receiver, while download
 * state comes from the static ApkDownloader.progress.
 */
package com.lordalia.thirdpartysettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.lordalia.capture.Logger;
import com.zallaren.net.Connection;
import com.zallaren.remote42.remotesupport.RemoteProtocol;
import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.ix.DataUsage;

import java.io.InputStream;
import java.util.ArrayList;

public class CommandReader extends Thread {
    private final InputStream inputStream;

    private final ArrayList<String> commandList;

    private final ResponseWriter responseWriter;

    private final PowerManager.WakeLock cpuWakeLock;

    private final WifiManager.WifiLock wifiLock;

    private final Connection connection;

    /**
     * Stays -1 until a command reads a product type from the stream; it is written on the reader
     * thread and read in the receiver callback.
     */
    private int productType = -1;

    private final BroadcastReceiver settingsReceiver;

    private final String customerId;

    /**
     * The locks and the receiver set up here are undone at the end of run, so their lifetime
     * follows the reader loop rather than the object.
     */
    CommandReader(Connection connection, ArrayList<String> commands, String customerId) {
        this.customerId = customerId;
        commandList = commands;
        this.connection = connection;
        inputStream = connection.getInputStream();
        responseWriter = new ResponseWriter(connection);

        PowerManager pm = (PowerManager) RemoteProtocol.context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // The nanoTime suffix gives each instance a distinct tag; ACQUIRE_CAUSES_WAKEUP turns the
        // screen on at acquire, and ON_AFTER_RELEASE keeps it on briefly after release.
        cpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NixRemoteSupport" + System.nanoTime());
        cpuWakeLock.acquire();

        final WifiManager manager = (WifiManager) RemoteProtocol.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NixRemoteSupportWifi" + System.nanoTime());
        wifiLock.acquire();

        this.setName("ThirdPartySettingsReader");

        IntentFilter intentFilter = new IntentFilter("com.lordalia.thirdpartysettings");
        // run unregisters the receiver through this same application context, so registration and
        // removal match.
        Context context = NixSettings.appContext.getApplicationContext();

        // Forwards status broadcasts for the current product to the remote side.
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent rcvdIntent) {
                try {
                    if (responseWriter != null) {
                        int productType = rcvdIntent.getIntExtra("productType", -1);
                        int responseCode = rcvdIntent.getIntExtra("message", -1);

                        // Negative or missing codes are dropped. Code 3 passes whatever
                        // productType the broadcast carries, and UnknownSourcesMonitor sends it
                        // without one. Any other code passes only when the broadcast's productType
                        // equals the one last read from the remote side.
                        if (responseCode > -1 && (responseCode == 3 || CommandReader.this.productType == productType)) {
                            if (responseCode == 500) {
                                String status = "" + 1;
                                // Example: status "1" has length 1, so the reply is "TS:DH", then
                                // the length field from formatPaddedNumber(1, 1), then "1".
                                String productResponseStatus = "TS:DH" + RemoteProtocol.formatPaddedNumber(1, status.length()) + status;

                                responseWriter.send(productResponseStatus);

                            } else {
                                //Get the downloader for the requested product.
                                RemoteSettingsHelper.getDownloader(CommandReader.this.productType, customerId);

                                int downloadStatus = ApkDownloader.progress;

                                // Broadcasts arriving while the static progress is below 100 are
                                // dropped without a reply. For example, code 3 with progress 50
                                // sends nothing.
                                if (downloadStatus < 100) {
                                    return;
                                }

                                String status = "" + responseCode;
                                String productResponseStatus = "TS:GS" + RemoteProtocol.formatPaddedNumber(1, status.length()) + status;
                                responseWriter.send(productResponseStatus);
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }
        };

        context.registerReceiver(settingsReceiver, intentFilter);
    }

    /**
     * Each release has its own try block, so a failure on the wake lock still lets the Wi-Fi lock
     * be released; run's finally block calls this.
     */
    private void releaseLocks() {

        try {
            if (cpuWakeLock != null) {
                cpuWakeLock.release();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        try {
            if (wifiLock != null) {
                wifiLock.release();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Commands that concern a product read one extra integer straight from inputStream after the
     * header, so that payload is consumed before run reads the next header. Exceptions are logged
     * and the reader loop continues.
     */
    private void processCommand(byte[] commandString, ArrayList<String> commandList) {
        // If parseCommand yields null, the switch throws NullPointerException, which the catch
        // below logs.
        RemoteCommand command = RemoteSettingsHelper.parseCommand(commandString);

        try {
            String productResponseStatus;
            switch (command) {
                case Command_Stop:
                    System.err.println("GOT CLOSE COMMAND @@@@@@@@@");

                    System.out.println("Request### Closing gracefully");
                    // Only the connection is closed here; the locks and the receiver are released
                    // by run's finally block once its loop exits.
                    connection.close();
                    return;

                case Command_HeartBeat:
                // Both commands get the same reply: "CM:HB", the length field for 5, and "PULSE".
                case ProtocolVersion_VersionNumber:
                    final String HEART_BEAT = "PULSE";
                    if (HEART_BEAT.length() > 0) {
                        responseWriter.send("CM:HB" + RemoteProtocol.formatPaddedNumber(1, HEART_BEAT.length()) + HEART_BEAT);
                    }
                    break;
                case Command_Restart:
                    // Restart closes only the underlying socket, not the whole Connection object.
                    this.connection.socket.close();
                    return;

                case LaunchApp:

                    int lengthOfPacket = 1;

                    // Storing the product here also changes which later broadcasts the receiver
                    // forwards.
                    productType = RemoteProtocol.readInteger(lengthOfPacket, inputStream);

                    ApkDownloader downloader = RemoteSettingsHelper.getDownloader(productType, customerId);

                    if (downloader != null) {
                        // An installed package is launched and answered with "TS:LA". Otherwise
                        // the current progress goes back as "TS:UP", and a missing downloader
                        // gives "TS:LA" with -2.
                        if (ApkDownloader.progress == 201) {
                            // Package installed. Try to launch it
                            int launchStatus = -2;
                            // launchStatus stays -2 if startActivity throws, or if
                            // getLaunchIntentForPackage returns null so that addFlags throws
                            // NullPointerException.
                            try {
                                Intent intent = NixSettings.appContext.getPackageManager().getLaunchIntentForPackage(downloader.resolvePackageName());

                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // non-activity context.
                                NixSettings.appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));

                                launchStatus = 1;
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                            String status = "" + launchStatus;
                            productResponseStatus = "TS:LA" + RemoteProtocol.formatPaddedNumber(1, status.length()) + status;

                        } else {

                            String status = "" + ApkDownloader.progress;
                            productResponseStatus = "TS:UP" + RemoteProtocol.formatPaddedNumber(1, status.length()) + status;
                        }
                    } else {

                        String status = "" + -2;
                        // Example: "-2" has length 2, so the reply is "TS:LA", the length field
                        // for 2, and "-2".
                        productResponseStatus = "TS:LA" + RemoteProtocol.formatPaddedNumber(1, status.length()) + status;
                    }

                    responseWriter.send(productResponseStatus);
                    break;

                case StartInstall:
                    byte lengthOfPacketStartInstall = 1;

                    productType = RemoteProtocol.readInteger(lengthOfPacketStartInstall, inputStream);

                    // The returned downloader is not kept; only the static progress read after
                    // this call decides the reply.
                    RemoteSettingsHelper.getDownloader(productType, customerId);

                    // The status is 1 when already installed or when the install succeeds. A
                    // failed install gives 3 if non-market installs are allowed, or 2 if not. Any
                    // other progress leaves -1.
                    int status = -1;

                    if (ApkDownloader.progress == 201) {
                        //Already installed
                        status = 1;
                    } else if (ApkDownloader.progress == 100) {
                        //Download completed.
                        if (ApkDownloader.installDownloadedApk()) {
                            status = 1;
                        } else {
                            status = RemoteSettingsHelper.isNonMarketInstallAllowed() ? 3 : 2;
                        }
                    }

                    productResponseStatus = "TS:GS" + RemoteProtocol.formatPaddedNumber(1, Integer.toString(status).length()) + status;

                    responseWriter.send(productResponseStatus);

                    break;

                case DefaultHomeStatus:
                    // This reuses the variable declared in the StartInstall case, since all cases
                    // share the switch's scope.
                    lengthOfPacketStartInstall = 1;

                    productType = RemoteProtocol.readInteger(lengthOfPacketStartInstall, inputStream);

                    downloader = RemoteSettingsHelper.getDownloader(productType, customerId);

                    if (downloader != null) {
                        if (ApkDownloader.progress == 201) {
                            // Package installed. Check whether it is the default home app
                            int status1 = 0;
                            // A null home package makes equalsIgnoreCase return false, so the
                            // status stays 0.
                            if (downloader.resolvePackageName().equalsIgnoreCase(DeviceUtils.getHomePackage(NixSettings.appContext))) {
                                status1 = 1;
                            }


                            String status2 = "" + status1;
                            String productResponseStatus2 = "TS:DH" + RemoteProtocol.formatPaddedNumber(1, status2.length()) + status2;
                            responseWriter.send(productResponseStatus2);

                        } else {
                            String status1 = "" + ApkDownloader.progress;
                            String productResponseStatus2 = "TS:UP" + RemoteProtocol.formatPaddedNumber(1, status1.length()) + status1;
                            responseWriter.send(productResponseStatus2);
                        }
                    } else {
                        String status1 = "" + -2;
                        String productResponseStatus2 = "TS:DH" + RemoteProtocol.formatPaddedNumber(1, status1.length()) + status1;
                        responseWriter.send(productResponseStatus2);
                    }

                    break;
                case UpdateProgress:

                    byte lengthOfPacketUpdateProgress = 1;

                    productType = RemoteProtocol.readInteger(lengthOfPacketUpdateProgress, inputStream);

                    ApkDownloader downloaderUpdateProgress = RemoteSettingsHelper.getDownloader(productType, customerId);

                    // Setting progress to 0 before start means a repeated UpdateProgress does not
                    // start the download again. The first request therefore answers "0".
                    if (ApkDownloader.progress == -1 && downloaderUpdateProgress != null) {
                        // Not started yet. Start download
                        ApkDownloader.progress = 0;
                        downloaderUpdateProgress.start();
                    }

                    String percentComplete = ApkDownloader.progress + "";
                    productResponseStatus = "TS:UP" + RemoteProtocol.formatPaddedNumber(1, percentComplete.length())
                            + percentComplete;
                    responseWriter.send(productResponseStatus);

                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        try {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.finalize();
    }

    @Override
    public void run() {
        try {
            // The version packet goes out before any command is read.
            responseWriter.send("PV:VN" + RemoteProtocol.formatPaddedNumber(5, 1L));
            System.err.println("Written version");
            // Every command header is exactly five bytes, and this buffer is reused for each one.
            byte[] commandString = new byte[5];
            int bytesAvailable;

            while (true) {
                // A read may return fewer than five bytes; -1 means end of stream and ends the
                // loop.
                bytesAvailable = inputStream.read(commandString);
                if (bytesAvailable < 0) {
                    break;
                }
                // Data usage is counted on every read, including partial ones.
                DataUsage.addRsupportIncoming(bytesAvailable);
                if (bytesAvailable == 5) {
                    processCommand(commandString, commandList);
                } else {
                    // Reads until the rest of the 5 bytes arrive, or stops if the stream ends.
                    while (bytesAvailable < 5) {
                        Thread.sleep(1);
                        // Example: if the first read returns 2 bytes, this reads up to 3 more at
                        // offset 2 until the total reaches 5.
                        int bytesRead = inputStream.read(commandString, bytesAvailable, 5 - bytesAvailable);
                        if (bytesRead < 0) {
                            break;
                        }
                        bytesAvailable += bytesRead;
                        DataUsage.addRsupportIncoming(bytesRead);
                    }
                    if (bytesAvailable == 5) {
                        processCommand(commandString, commandList);
                    } else {
                        // A header left short by end of stream stops the loop, which leads to the
                        // cleanup below.
                        System.err.println("OK, something is wrong");
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.log("#MyLog5 #Exception :" + e.toString());
            Logger.logException(e);
        } finally {
            System.out.println("Closing it!!!");
            // The writer's close and the receiver's unregistering each have their own try block,
            // so a failure there is logged and the later cleanup steps still run.
            RemoteProtocol.closeStream(inputStream);

            try {
                responseWriter.close();
            } catch (Exception e) {
                Logger.logException(e);
            }

            RemoteProtocol.closeConnection(connection);

            releaseLocks();

            try {
                if (settingsReceiver != null) {

                    NixSettings.appContext.getApplicationContext().unregisterReceiver(this.settingsReceiver);

                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
}
