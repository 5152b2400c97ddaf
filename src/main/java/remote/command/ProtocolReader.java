package remote.command;

import android.content.Context;
import android.content.Intent;

import com.lordalia.NixApplication;
import com.lordalia.ix.calibration.GlobalTouchService;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.zallaren.remote42.impl.RemoteSupportAccessibilityService;
import com.zallaren.remote42.remotesupport.ProtocolException;
import com.zallaren.remote42.remotesupport.RemoteProtocol;
import com.zallaren.remote42.rsp.pojo.ProcessDetails;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.device2.DisplayController;
import app.device2.KeyCodeMapper;
import app.device2.RemoteLogger;
import app.remotehelper.RemoteHelper;
import app.services.ScreenUtils;
import app.socket.SocketPipe;
import geometry.Point2;
import screen.DeviceState;
import screen.ScreenImage;

/**
 * Runs one remote-support session: reads the viewer's commands from the socket and answers them
 * through the session's DeviceState.
 * <p>
 * Every message, in both directions, is a 5-byte ASCII code, its payload length as an 8-digit
 * decimal, then the payload (UTF-8 text unless said). From the viewer: SC:ST start capture, SC:GF
 * send a frame, SC:SP stop capture, KB:KC key code, KB:CH typed character code, KB:LK
 * "capsLock,shiftLock", TC:CL click "x,y[,1 for long]", TC:SW swipe "x1,y1,x2,y2,...", TC:ED edge
 * gesture, TC:PD/TC:PM/TC:PU pointer down "ts", move "ts,x,y", up "ts", TC:SC scroll
 * "ts,dx,dy,down", CB:GT read the clipboard, CB:ST set it, CB:CL clear it, PR:LS process list,
 * CL:ST touch calibration at "x,y", FS:UP upload "guid\npaths\nrange\nisDirectory", RS:CL end the
 * session. From the device: RS:HI "sessionId\ntoken\ndeviceId\nclientIp\nsource" at start, SC:SZ
 * "width,height" of the frames, SC:FR the frame image, CB:GT the clipboard text, PR:LS one
 * "pid\tname\tprocess" line per process, RS:ER "CODE reason" for a command it rejects.
 */
public class ProtocolReader extends Thread {

    static final int LENGTH_DIGITS = 8;

    /** The last click, in viewer coordinates; edge gestures start there. */
    public static final int[] touchPoint = new int[2];
    /** The number of listed sessions. */
    public static int lockState = 0;

    private final SocketPipe connection;
    private final DeviceState deviceState;
    private final Context context;
    private final String url;
    private final String rootPath;
    private final String sessionId;
    private final List<String> sessionIds;
    private final String token;
    private final String deviceId;
    private final String clientIp;
    private final String source;
    private volatile boolean screenCapture;

    ProtocolReader(SocketPipe connection, DeviceState deviceState, String url, String rootPath, String sessionId,
                   List<String> sessionIds, String token, String deviceId, String clientIp, String source) {
        super("ProtocolReader-" + sessionId);
        this.connection = connection;
        this.deviceState = deviceState;
        this.context = ExceptionHandlerApplication.getAppContext();
        this.url = url;
        this.rootPath = rootPath;
        this.sessionId = sessionId;
        this.sessionIds = sessionIds;
        this.token = token;
        this.deviceId = deviceId;
        this.clientIp = clientIp;
        this.source = source;
    }

    public SocketPipe getConnection() {
        return connection;
    }

    public SocketPipe getWsConnection() {
        return connection;
    }

    public boolean isScreenCapture() {
        return screenCapture;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    @Override
    public void run() {
        InputStream in = connection.getInputStream();
        boolean closedByViewer = false;
        try {
            send("RS:HI", sessionId + "\n" + token + "\n" + deviceId + "\n" + clientIp + "\n" + source);
            while (!connection.isClosing()) {
                String code = new String(RemoteProtocol.readBytes(5, in), StandardCharsets.US_ASCII);
                byte[] payload = RemoteProtocol.readBytes(RemoteProtocol.readInteger(LENGTH_DIGITS, in), in);
                if ("RS:CL".equals(code)) {
                    closedByViewer = true;
                    break;
                }
                try {
                    handle(code, new String(payload, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    RemoteLogger.logMessage("WS# rejected " + code + ": " + e);
                    send("RS:ER", code + " " + e.getMessage());
                }
            }
        } catch (Exception e) {
            if (!connection.isClosing()) {
                RemoteLogger.logException(e);
                // An unexpected end lets RemoteHelper retry the session.
                connection.stopped = true;
            }
        } finally {
            end(closedByViewer);
        }
    }

    private void handle(String code, String text) {
        switch (code) {
            case "SC:ST":
                deviceState.setActive(true);
                deviceState.startCapture(context);
                screenCapture = true;
                Point2 size = ScreenUtils.getCurrentSize().getScaledSize();
                send("SC:SZ", size.getWidth() + "," + size.getHeight());
                break;
            case "SC:GF":
                sendFrame();
                break;
            case "SC:SP":
                deviceState.onPause();
                deviceState.setActive(false);
                screenCapture = false;
                break;
            case "KB:KC":
                onKeyCode(numbers(text, 1, 1)[0]);
                break;
            case "KB:CH":
                onCharacter(numbers(text, 1, 1)[0]);
                break;
            case "KB:LK": {
                String[] flags = text.split(",");
                if (flags.length != 2) {
                    throw new ProtocolException("expected capsLock,shiftLock");
                }
                KeyCodeMapper.capsLock = Boolean.parseBoolean(flags[0].trim());
                KeyCodeMapper.shiftLock = Boolean.parseBoolean(flags[1].trim());
                break;
            }
            case "TC:CL": {
                int[] v = numbers(text, 2, 3);
                touchPoint[0] = v[0];
                touchPoint[1] = v[1];
                deviceState.performClick(context, v[0], v[1], v.length == 3 && v[2] != 0, false);
                break;
            }
            case "TC:SW": {
                int[] v = numbers(text, 4, Integer.MAX_VALUE);
                if (v.length % 2 != 0) {
                    throw new ProtocolException("points come in x,y pairs");
                }
                deviceState.performSwipe(context, v);
                break;
            }
            case "TC:ED":
                deviceState.performEdgeGesture(context, numbers(text, 1, 1)[0]);
                break;
            case "TC:PD":
                controller().onPointerDown(numbers(text, 1, 1)[0]);
                break;
            case "TC:PM": {
                int[] v = numbers(text, 3, 3);
                controller().onPointerMoved(v[0], v[1], v[2]);
                break;
            }
            case "TC:PU":
                controller().onPointerUp(numbers(text, 1, 1)[0]);
                break;
            case "TC:SC": {
                int[] v = numbers(text, 4, 4);
                controller().onScroll(v[0], v[1], v[2], v[3] != 0);
                break;
            }
            case "CB:GT":
                send("CB:GT", deviceState.getClipboardText(context));
                break;
            case "CB:ST":
                deviceState.copyToClipboardAsync(context, text);
                break;
            case "CB:CL":
                deviceState.clearClipboardAsync(context);
                break;
            case "PR:LS":
                sendProcesses();
                break;
            case "CL:ST": {
                int[] v = numbers(text, 2, 2);
                Intent intent = new Intent(context, GlobalTouchService.class);
                intent.putExtra("x", v[0]);
                intent.putExtra("y", v[1]);
                context.startService(intent);
                break;
            }
            case "FS:UP":
                startUpload(text);
                break;
            default:
                throw new ProtocolException("Unknown command");
        }
    }

    /** Back, home and recents go to the accessibility service when it runs; all else to the device state. */
    private void onKeyCode(int keyCode) {
        RemoteSupportAccessibilityService service = RemoteSupportAccessibilityService.getInstance();
        if (service != null && service.performKey(keyCode)) {
            return;
        }
        deviceState.updateScreenState(keyCode);
    }

    /**
     * Tab, enter, backspace and escape become their key codes; other control characters are
     * rejected. A letter takes the case the lock flags give; every printable character is typed as
     * 100000 + its code.
     */
    private void onCharacter(int ascii) {
        int keyCode = KeyCodeMapper.mapCodeToKeyCode(ascii);
        if (keyCode < 0) {
            throw new ProtocolException("Unsupported control character " + ascii);
        }
        char ch = (char) ascii;
        if (Character.isISOControl(ch)) {
            deviceState.updateScreenState(keyCode);
            return;
        }
        if (Character.isLetter(ch)) {
            ch = KeyCodeMapper.isUppercaseInput(ascii) ? Character.toUpperCase(ch) : Character.toLowerCase(ch);
        }
        deviceState.updateScreenState(100000 + ch);
    }

    private void sendFrame() {
        ScreenImage image = deviceState.captureBitmap(context);
        if (image == null || image.getBitmap() == null) {
            image = deviceState.captureDefaultImage(context);
        }
        if (image == null || image.getBitmap() == null) {
            throw new ProtocolException("No screen image");
        }
        send("SC:FR", image.toBytes(deviceState.getCompressPercent()));
    }

    private void sendProcesses() {
        ProcessDetails[] processes = deviceState.getRunningProcesses2(context);
        if (processes == null) {
            throw new ProtocolException("Process list unavailable");
        }
        StringBuilder b = new StringBuilder();
        for (ProcessDetails p : processes) {
            b.append(p).append('\n');
        }
        send("PR:LS", b.toString());
    }

    /** Relative paths are taken from the root path setting. The upload runs on its own thread. */
    private void startUpload(String text) {
        final String[] f = text.split("\n", -1);
        if (f.length != 4 || f[0].isEmpty() || f[1].isEmpty()) {
            throw new ProtocolException("expected guid, paths, range and isDirectory lines");
        }
        StringBuilder paths = new StringBuilder();
        for (String p : f[1].split(",")) {
            if (paths.length() > 0) {
                paths.append(',');
            }
            paths.append(new File(p).isAbsolute() || rootPath == null || rootPath.isEmpty() ? p : new File(rootPath, p).getPath());
        }
        final String path = paths.toString();
        new Thread("RemoteUpload-" + f[0]) {
            @Override
            public void run() {
                RemoteHelper.uploadFiles(f[0], path, f[2], Boolean.parseBoolean(f[3].trim()));
            }
        }.start();
    }

    private static DisplayController controller() {
        DisplayController controller = NixApplication.getCurrentService();
        if (controller == null) {
            throw new ProtocolException("No input controller");
        }
        return controller;
    }

    /** Comma-separated integers, between min and max of them. */
    private static int[] numbers(String text, int min, int max) {
        String[] parts = text.trim().split("\\s*,\\s*");
        if (text.trim().isEmpty() || parts.length < min || parts.length > max) {
            throw new ProtocolException("expected " + min + (max > min ? " or more" : "") + " numbers");
        }
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                v[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new ProtocolException("Not a number: " + parts[i]);
            }
        }
        return v;
    }

    private void send(String code, String text) {
        send(code, text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(String code, byte[] payload) {
        OutputStream out = connection.getOutputStream();
        try {
            synchronized (this) {
                out.write(code.getBytes(StandardCharsets.US_ASCII));
                out.write(RemoteProtocol.formatPaddedNumber(LENGTH_DIGITS, payload.length).getBytes(StandardCharsets.US_ASCII));
                out.write(payload);
                out.flush();
            }
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Unlists the session; the input controller releases the display when no session is left. An
     * RS:CL from the viewer closes the socket (no retry); an unexpected end closes it as a failure,
     * which RemoteHelper retries.
     */
    private void end(boolean closedByViewer) {
        SessionRegistry.unregister(this);
        if (sessionIds != null) {
            synchronized (sessionIds) {
                sessionIds.remove(sessionId);
            }
        }
        try {
            deviceState.setActive(false);
            if (ProtocolReader.lockState == 0) {
                controller().releaseDisplay(context);
            }
        } catch (Exception e) {
            RemoteLogger.logException(e);
        }
        screenCapture = false;
        if (closedByViewer) {
            connection.close();
        } else if (connection.stopped && connection.listener != null) {
            connection.listener.close(3000, null);
        }
        RemoteLogger.logMessage("WS# session " + sessionId + " ended (" + url + ")");
    }
}
