/*
 * Runs the sign-up POST off the UI thread and leaves the reply to a RegisterCallback. If execute
 * itself throws, the error is logged and a failure message (what 0, empty response, code -1) is
 * sent directly, so the progress dialog is still dismissed when the request cannot start.
 */
package com.lordalia.ui;

import android.os.Handler;
import android.os.Message;

import app.jobs.DeviceServiceRequest;
import app.jobs.HttpRequestThread;
import app.util.FileLogger;

class RegisterThread extends Thread
{
	final String url;
	final String body;
	final Handler handler;
	
	RegisterThread(DialogShowListener listener, String url,
			String body, Handler handler)
	{
		super();
		this.url=url;
		this.body=body;
		this.handler=handler;
	}
	
	@Override
	public void run()
	{
		
		 try
		 {
			// The timeout passed is 120*1000, and the callback keeps a reference to this thread so
			// it can reach the same handler.
			HttpRequestThread.execute(url, body, HttpRequestThread.HttpMethod.POST,120*1000 , new RegisterCallback(this));
		 }
		 catch(Exception e)
		 {   
			   FileLogger.logError(e);
			   Message message = new Message();
			   message.what = 0;
			   message.obj = new DeviceServiceRequest.RequestResult("", false, null,e,-1);
			   handler.sendMessage(message);
		 }
	}
}
