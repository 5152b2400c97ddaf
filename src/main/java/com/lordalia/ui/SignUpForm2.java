/*
 * Second sign-up step: it takes the email and password from the launching Intent and collects
 * company, name, country and phone. register checks these fields and, when all are filled, packs
 * them into a ValueHolder. startRegistration then shows a spinner whose show listener sends the
 * request. ResultHandler later calls back into parseRegistrationResponse and showMessage on this
 * activity.
 */
package com.lordalia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import app.device.ValueHolder;
import app.jobs.DeviceServiceRequest;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.R;

import java.util.Hashtable;
import java.util.List;

import wear.util.WearLog;

public class SignUpForm2 extends Activity
{
	private Animation shakeAnimation;
	private String email,password;
	private EditText editTextphone,editTextcountry,editTextname,editTextcompany;
	
	/**
	 * Returns null on success and otherwise the message to show. The reply is parsed into
	 * key/value lists and only the first value of each key is read. Example:
	 * ResponseMsgType=Registration with ResponseResult=TRUE (compared case-insensitively) stores
	 * ResponseCustomerID and returns null; ResponseResult=false returns ResponseReason; a blank
	 * reply or any other type returns the default error text.
	 */
	final String parseRegistrationResponse(DeviceServiceRequest.RequestResult result)
    {
		WearLog.debugStart();
		String errorMsg  = "Error. Could not create new account.";
		String response = result.response;
		if(DeviceUtils.isBlank(response) ==false )
		{
			Hashtable<String,List<String>> ht = new Hashtable<String,List<String>>();
			DeviceUtils.parseResponse(ht, response);
			String type = DeviceUtils.getResponseValue(ht,"ResponseMsgType",0);
			if(type != null && type.equals("Registration"))
			{
				String sucess = DeviceUtils.getResponseValue(ht,"ResponseResult",0);
				if(sucess.equalsIgnoreCase("true") == true)
				{
					String customerId = DeviceUtils.getResponseValue(ht,"ResponseCustomerID",0);
					FileLogger.logInfo("Setting Customer ID - 8");
					// The customer ID is saved here, before ResultHandler opens the success
					// screen.
					NixSettings.setCustomerId(customerId); 
					return null;
				}
				else
				{
					return DeviceUtils.getResponseValue(ht,"ResponseReason",0);
				}
			}
		}
		
		WearLog.debugEnd();
		return errorMsg;
    }

	/**
	 * Shows the text in an alert whose only button is OK, which just closes it.
	 */
	final void showMessage(String message)
    {
    	new AlertDialog.Builder(SignUpForm2.this)
        .setTitle("Sign-up 30 day free trial: ")
        .setMessage(message)
        .setPositiveButton(R.string.ok, null )
        .show();
    }

	private void startRegistration(ValueHolder credentials)
	{
		WearLog.debugStart();
		
		ProgressDialog progress = new ProgressDialog(SignUpForm2.this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setTitle("Registering");
		progress.setMessage("Creating your SureMDM account. Please wait..."); 
		// The request starts from the dialog's show listener, so it begins only once the spinner
		// is on screen and can dismiss it when done.
		progress.setOnShowListener(new DialogShowListener(SignUpForm2.this,credentials));
		progress.show();
		
		WearLog.debugEnd();
		
	}
	public void cancel(View view)
	{
		this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		WearLog.debugStart();
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras(); 
        email = extras.getString("EMAIL");
        password = extras.getString("PASSWORD");
        // Both values come from the previous step; if either is blank the activity finishes
        // without inflating its layout.
        if(DeviceUtils.isBlank(email)|| DeviceUtils.isBlank(password))
        	finish();
        else 
        {
	        setContentView(R.layout.signup_form2);
	        //Get the fields
	        editTextcompany = (EditText) findViewById(R.id.editTextCompany);
	        editTextname = (EditText) findViewById(R.id.editTextName);
	        editTextcountry = (EditText) findViewById(R.id.editTextCountry);
	        editTextphone = (EditText) findViewById(R.id.editTextPhone);
	        //load animation
	        shakeAnimation = AnimationUtils.loadAnimation(SignUpForm2.this, R.anim.shake);
        }
        WearLog.debugEnd();
    }
	@Override
	protected void onStart()
	{
		super.onStart();
		// Once the stored setup stage reaches 3, this screen closes itself each time it starts.
		if(NixSettings.getSetupComplete() >= 3)
        	finish();

	}
	public void register(View view)
	{
		WearLog.debugStart();
		
		// Fields are checked top to bottom and only the first empty one is shaken and focused; the
		// later branches need no return because the else chain already skips the rest.
		if(editTextcompany.getText().length() < 1)
		{
			editTextcompany.startAnimation(shakeAnimation) ;
			editTextcompany.requestFocus();
			return;
		}
		else if(editTextname.getText().length() < 1)
		{
			editTextname.startAnimation(shakeAnimation) ;
			editTextname.requestFocus();
		}
		else if(editTextcountry.getText().length() < 1)
		{
			editTextcountry.startAnimation(shakeAnimation) ;
			editTextcountry.requestFocus();
		}
		else if(editTextphone.getText().length() < 1)
		{
			editTextphone.startAnimation(shakeAnimation) ;
			editTextphone.requestFocus();
		}
		else
		{
			ValueHolder credentials = new ValueHolder();
			// ResultHandler later passes the email to SignUpSuccessful as the
			// username.
			credentials.email = email;
			credentials.password = password;
			credentials.company = editTextcompany.getText().toString();
			credentials.name = editTextname.getText().toString();
			credentials.country = editTextcountry.getText().toString();
			credentials.phone = editTextphone.getText().toString();
			startRegistration(credentials);

		}
		WearLog.debugEnd();

	}
}
