/*
 * Implements the NixRemote stub by mapping each remote call onto NixSettings and NixService. start
 * stores the started flag and calls NixService.startNix. stop clears that flag and the online
 * state, then posts message code 1 to NixService.handler. sendCommand posts code 3 with the data
 * string. isRunning reports the stored flag and isConnected reads NixService.isOnline.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import app.remote.NixRemote;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.NixService;

public class ServiceControl extends NixRemote.Stub {
    @Override
    public void reset() {
        NixSettings.setDeviceId2("");
    }

    @Override
    public boolean isRunning() {
        // Compared ignoring case, so only a stored true, in any letter case, counts as running.
        Boolean running = NixSettings.getIsStarted().equalsIgnoreCase("true");
        NetworkInfo ni = ((ConnectivityManager) NixSettings.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        // the connection type does not change the result
        if (ni != null) {
            int type = NixSettings.getConnectionType();
            if (type != 0 && (type != 2 || ni.getType() != ConnectivityManager.TYPE_MOBILE) && type == 1) {
                ni.getType();
            }
        }

        return running;
    }

    @Override
    public boolean isConnected() {
        return NixService.isOnline;
    }

    @Override
    public void sendCommand(String data) {
        Handler handler = NixService.handler;
        // Message code 3 carries data as its obj. A null NixService.handler makes this throw
        // NullPointerException back to the remote caller, because nothing here catches it.
        Message message = Message.obtain(handler, 3, data);
        handler.sendMessage(message);
    }

    @Override
    public void start() {
        FileLogger.logInfo("#Settings.IsStarted is set to true3...");
        // The flag is written before startNix runs, so isRunning already reports true while the
        // service is starting.
        NixSettings.setStarted("true");
        NixService.startNix();
    }

    @Override
    public void stop() {
        FileLogger.logEntering();

        FileLogger.logInfo("#Stop() called...");
        FileLogger.logInfo("#Settings.IsStarted is set to false4...");

        NixSettings.setStarted("false");
        // isOnline is cleared before the stop message is posted, so isConnected returns false at
        // once, before the handler processes message 1.
        NixService.isOnline = false;
        try {
            FileLogger.logInfo("#STOP_NIX called4..");
            Handler handler = NixService.handler;
            Message message = Message.obtain(handler, 1);
            handler.sendMessage(message);
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }

        FileLogger.logExiting();
    }
}
