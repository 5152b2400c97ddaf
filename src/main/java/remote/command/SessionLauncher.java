package remote.command;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.zallaren.remote42.remotesupport.RemoteProtocol;

import java.util.List;

import app.device2.RemoteLogger;
import app.device2.ScreenCaptureLauncher;
import app.socket.SocketPipe;
import screen.DeviceState;

/**
 * Starts a remote-support session on a connected socket: records the display size the session
 * scales against, lists the session and starts its ProtocolReader.
 */
public class SessionLauncher {

    public SessionLauncher(SocketPipe session, DeviceState deviceState, String url, String rootPath, String sessionId,
                           List<String> sessionIds, String token, String deviceId, String clientIp, String source,
                           boolean startedFromScript) {
        if (session == null || deviceState == null) {
            throw new IllegalArgumentException("No socket or no device state for session " + sessionId);
        }
        RemoteProtocol.context = ExceptionHandlerApplication.getAppContext();
        ScreenCaptureLauncher.startedFromScript = startedFromScript;
        ScreenCaptureLauncher.reportDisplayInfo();
        session.stopped = false;
        ProtocolReader reader = new ProtocolReader(session, deviceState, url, rootPath, sessionId, sessionIds, token, deviceId, clientIp, source);
        SessionRegistry.register(reader);
        RemoteLogger.logMessage("WS# session " + sessionId + " started for " + url);
        reader.start();
    }
}
