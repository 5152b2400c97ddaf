package app.util;

import android.os.Message;

/**
 * Receives the messages that a WeakMessageHandler passes on to its target.
 */
public interface MessageHandler {
    void handleMessage(Message message);
}
