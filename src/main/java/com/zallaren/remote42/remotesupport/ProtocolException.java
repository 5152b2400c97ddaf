package com.zallaren.remote42.remotesupport;

/**
 * A remote-support message that breaks the protocol (unknown command, bad field) or a stream that
 * fails mid-message. Unchecked, so command handlers can throw it from anywhere.
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }
}
