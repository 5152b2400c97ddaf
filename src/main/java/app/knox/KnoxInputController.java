package app.knox;

import android.content.Context;

import com.samsung.capturescreenedm.remotecontrol.RsupportHelper;

import app.capture.RemoteInputController;

/**
 * The input controller on a Samsung Knox device. It works as RemoteInputController does; ending a
 * session also ends Samsung's remote-control session (RsupportHelper).
 */
public class KnoxInputController extends RemoteInputController {

    @Override
    public void releaseDisplay(Context context) {
        super.releaseDisplay(context);
        RsupportHelper.stopRemoteSession();
    }
}
