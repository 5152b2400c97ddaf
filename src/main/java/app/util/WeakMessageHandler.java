/*
 * Passes each message to the MessageHandler set by setTarget, held only weakly, and drops messages
 * when no target is set or it has been garbage-collected.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakMessageHandler<T extends MessageHandler> extends Handler {
    private WeakReference<T> target;

    public void setTarget(T t) {
        this.target = new WeakReference<>(t);
    }

    @Override
    public void handleMessage(Message message) {
        WeakReference<T> weakReference = this.target;
        if (weakReference != null) {
            MessageHandler messageHandler = weakReference.get();
            if (messageHandler != null) {
                messageHandler.handleMessage(message);
            }
        }
    }
}
