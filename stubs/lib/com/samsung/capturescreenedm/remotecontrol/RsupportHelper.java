// Stand-in for Samsung's RsupportHelper, the device's remote-control (screen sharing) service that no
// registry serves: a plain stand-in. No remote session can be opened here, so there is none to stop.
package com.samsung.capturescreenedm.remotecontrol;

public class RsupportHelper {

    public static void stopRemoteSession() {
    }
}
