package app.device;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.remote.NixRemote;

import com.lordalia.NixService;

/**
 * MainFrm's connection to NixService. While bound, {@link #service} is the service's NixRemote
 * (start, stop, reset, isRunning, isConnected).
 */
public class ServiceHolder implements ServiceConnection {

    public static NixRemote service;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = NixRemote.Stub.asInterface(binder);
        // Has the service publish its state, which MainFrm shows.
        if (NixService.handler != null) {
            NixService.handler.sendEmptyMessage(14);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
