/*
 * Runs a background TCP listener on port 1589, bound to localhost, that answers each client with a
 * JSON snapshot of the account id, device id, device name, HTTP header and server path, then
 * closes the connection. startServer creates the listener thread, and the static serverThread
 * reference keeps a second live listener from being created. buildStatusJson reads NixSettings
 * again for every client, so each reply shows current values. After each reply, when an app
 * context is set and the app is not the owner app, AfwPolicy.disableNixAfterDelay(33000) is
 * called.
 */
package app.jobs;

import android.content.Context;

import app.afw.AfwPolicy;
import app.status.StatusInfo;
import app.util.FileLogger;

import com.google.gson.Gson;
import com.lordalia.NixSettings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DiagnosticServer {

    /**
     * Read by startServer to detect a live listener. A thread that has ended, for example because
     * the bind failed, is replaced on the next call.
     */
    private static Thread serverThread;


    private static String buildStatusJson() {

        StatusInfo info = new StatusInfo();
        info.AccountId = NixSettings.getCustomerId();
        info.DeviceId = NixSettings.getDeviceId2();
        info.DeviceName = NixSettings.getDeviceName();
        info.HttpHeader = NixSettings.getHttpHeader();
        info.ServerPath = NixSettings.getServer();

        Gson gson = new Gson();
        return gson.toJson(info);
    }

    public static void startServer() {

        if (serverThread != null && serverThread.isAlive()) {
            FileLogger.logInfo("TCP Server is already running");
            return;
        }

        serverThread = new Thread() {
            @Override
            public void run() {
                try {
                    int port = 1589;
                    System.out.println("Starting to listen on port: " + port);
                    // A backlog of 0 makes ServerSocket use its default queue length. Binding to
                    // localhost accepts connections only from the device itself.
                    ServerSocket serverSocket = new ServerSocket(port, 0, InetAddress.getByName("localhost"));
                    serverSocket.setReuseAddress(true);

                    // Nothing inside the loop closes the server socket, so accept keeps serving
                    // clients one at a time until the thread dies.
                    while (!serverSocket.isClosed()) {

                        Socket client = null;
                        try {
                            System.out.println("Waiting for client to connect on port: " + port);
                            client = serverSocket.accept();
                            System.out.println("Client connected on port: " + port);

                            client.setReuseAddress(true);

                            String json = buildStatusJson();
                            System.out.println("Wring to TCP socket: " + json);

                            // The JSON is sent with no length prefix or terminator, so a client
                            // reads until the stream closes. The bytes use the platform default
                            // charset.
                            client.getOutputStream().write(json.getBytes());
                            client.getOutputStream().flush();
                            client.getOutputStream().close();
                            client.close();

                            Context context = NixSettings.appContext;
                            if (context != null && !AfwPolicy.isOwnerApp(context)) {
                                AfwPolicy.disableNixAfterDelay(33000);
                            }
                        } catch (Exception ex) {
                            FileLogger.logError(ex);
                        } finally {
                            // Covers the path where an exception skipped the close in the try
                            // block.
                            if (client != null) {
                                try {
                                    client.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }

                    }
                } catch (Throwable tex) {
                    FileLogger.logError(tex);
                }
            }
        };

        serverThread.start();
    }


}
