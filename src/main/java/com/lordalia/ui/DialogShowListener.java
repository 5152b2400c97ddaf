/*
 * Sends the sign-up request as soon as the progress dialog is shown. onShow builds the body from
 * the stored form values and forms the signup URL from settings. It then starts a RegisterThread
 * whose result comes back through a ResultHandler bound to this dialog.
 */
package com.lordalia.ui;

import android.content.DialogInterface;
import android.os.Handler;

import app.device.ValueHolder;

import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;

class DialogShowListener implements DialogInterface.OnShowListener
{
	final SignUpForm2 activity;
	final ValueHolder holder;
	
	DialogShowListener(SignUpForm2 form,ValueHolder credentials)
	{
		activity=form;
		holder=credentials;
	}
	
	@Override
	public void onShow(DialogInterface arg0)
	{
		String message = NixXmlMessages.buildAddCompanyMessage(holder);
		String url = NixSettings.getHttpHeader() + NixSettings.getServer() + "/nixsignup.ashx";
		// Created inside onShow, which runs on the UI thread, so this handler's messages are
		// handled on that thread.
		Handler handler = new ResultHandler(this,arg0);
		new RegisterThread(this,url,message,handler).start();
	
	}
}
