/*
 * Receives the sign-up outcome, dismisses the progress dialog and branches on what. For 0 it shows
 * a connection error; for 1 it asks SignUpForm2 to parse the reply. A null parse result means
 * success and opens SignUpSuccessful with the email as "username"; any other string, or an
 * exception while parsing, is shown in an alert.
 */
package com.lordalia.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import app.jobs.DeviceServiceRequest;
import app.util.FileLogger;

import com.lordalia.R;

class ResultHandler extends Handler
{
	final DialogShowListener owner;
	final DialogInterface dialog;
	
	ResultHandler(DialogShowListener listener, DialogInterface arg0)
	{
		super();
		owner=listener;
		dialog=arg0;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		// Dismissed before either branch, so the spinner goes away on error and on success alike.
		dialog.dismiss();
		switch(msg.what)
		{
			case 0: 
			owner.activity.showMessage("Error reaching SureMDM server. Please check the server path in settings.");
			break;
			case 1: 			 
			try
			{
			String errorMsg = owner.activity.parseRegistrationResponse((DeviceServiceRequest.RequestResult)msg.obj);
			if(errorMsg == null)
			{
			final Intent intent = new Intent(owner.activity.getApplicationContext(), SignUpSuccessful.class).putExtra("username", owner.holder.email);
			// NEW_TASK together with CLEAR_TASK clears the existing task, so the sign-up screens
			// are not left behind the success screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
			owner.activity.startActivity(intent);
			owner.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			else owner.activity.showMessage(errorMsg);
			}
			catch(Exception e){
				FileLogger.logError(e);
				 owner.activity.showMessage(e.getClass().getCanonicalName() +": " + e.getMessage());
			}
			break;
		}
	}

	
}
