/*
 * Turns the HTTP outcome into a Message for the thread's handler: what is 1 on success and 0 on
 * failure, and obj carries the response, success flag, error and status code as a RequestResult.
 */
package com.lordalia.ui;

import android.os.Message;

import app.jobs.DeviceServiceRequest;
import app.jobs.HttpRequestThread;

class RegisterCallback implements HttpRequestThread.ResponseCallback
{
	final RegisterThread thread;
	
	RegisterCallback(RegisterThread registerThread)
	{
		thread=registerThread;
	}
	
	@Override
	public void onResult(boolean result, HttpRequestThread request,
			Throwable t, int code)
	{
		Message message = new Message();
		message.what = result ? 1 : 0;
		message.obj = new DeviceServiceRequest.RequestResult(request.getResponse(), result, null,t,code);
		thread.handler.sendMessage(message);
	}

}
