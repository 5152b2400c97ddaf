package com.lordalia.capture;

/**
 * Receiver of frames that RemoteControl.start delivers. Nothing in the agent implements
 * RemoteControl, so no member is called.
 */
public interface FrameCallback {
}
