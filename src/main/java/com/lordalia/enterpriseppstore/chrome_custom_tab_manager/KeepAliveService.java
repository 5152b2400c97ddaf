/*
 * Returns one shared static Binder to every client that binds, and has no other behaviour.
 */
package com.lordalia.enterpriseppstore.chrome_custom_tab_manager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {
    private static final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
