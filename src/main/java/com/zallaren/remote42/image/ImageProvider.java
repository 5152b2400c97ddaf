package com.zallaren.remote42.image;

/**
 * The image source a com.lordalia.capture.RemoteControl session hands out (createSession).
 * Nothing in the agent implements RemoteControl, so no member is called.
 */
public interface ImageProvider {
}
