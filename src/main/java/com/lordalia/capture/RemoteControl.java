package com.lordalia.capture;

import android.content.Context;

import com.zallaren.remote42.image.ImageProvider;

import java.io.IOException;

/**
 *         Interface for executing remote control operations.
 */
public interface RemoteControl
{


    /**
     * The method is used to send a key.
     *
     * @param keyCode the key code
     */
    public void sendKey (int keyCode);

    /**
     * The method is used to send a touch.
     *
     * @param action the action
     * @param x x co ordinate
     * @param y y co ordinate
     */
    public void sendTouch (int action, float x, float y);

    /**
     * The method is used to send a touch event.
     *
     * @param action the action
     * @param x x co ordinate
     * @param y y co ordinate
     * @param holdInProgress whether a hold is in progress
     */
    void sendTouchEvent (int action, float x, float y, boolean holdInProgress);

    /**
     * The method is used to get the image provider.
     *
     * @param c the Context
     * @return the image provider
     */
    ImageProvider createSession (Context c);

    /**
     * The method is used to set the mode.
     *
     * @param mode the mode
     */
    void setMode ( int mode );

    /**
     * Connects.
     *
     * @param c the Context
     */
    public void connect(Context c);
    
    /**
     * Starts the session.
     * 
     * @param c the Context
     * @param frameCallback the frame callback
     * @throws IOException Thrown when an IOException occurs during session start.
     */
    public void start(Context c, FrameCallback frameCallback) throws IOException;
}
