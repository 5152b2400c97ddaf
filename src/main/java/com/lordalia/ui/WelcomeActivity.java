/*
 * Entry screen for setup with two paths. Saving a typed customer ID stores it, sets the setup
 * stage to 1 and the scheme to https, and opens ConfigureServerPath; tapping register opens
 * SignUpForm1. onActivityResult fills the ID field from a text-input result or applies a scanned
 * configuration. onStart and onResume both close the screen once the stored setup stage is 3 or
 * more.
 */
package com.lordalia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.R;

import wear.util.WearLog;

public class WelcomeActivity extends Activity
{
	private ProgressDialog progressDialog;
	private EditText customerIdEdit;
	
	public void exitWithAnimation()
	{
        this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);	
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (intent != null)
		{
			// For request code 14, the KEYBOARDMSG text replaces the ID field, the cursor moves
			// after its last character and the field takes focus; any exception here is logged and
			// otherwise ignored.
			if (requestCode == 14)
			{
				try
				{
					String str = intent.getStringExtra("KEYBOARDMSG");
					customerIdEdit.setText(str);
					int pos = customerIdEdit.getText().length(); 
					customerIdEdit.setSelection(pos);
					customerIdEdit.requestFocus();		
				} 
				catch (Exception e)
				{
					FileLogger.logError(e);
					e.printStackTrace();
				}
			}
		}		
		
		// QR scan result
		if (requestCode == 49374 && resultCode == Activity.RESULT_OK)
		{
			// Reached only for RESULT_OK, so a cancelled scan changes nothing.
			String contents = intent.getStringExtra("SCAN_RESULT");
			DeviceUtils.applyQrConfig(contents,this);	
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// exitWithAnimation adds the slide-out transition to the back navigation.
		exitWithAnimation();
	}
	
    /** Called when the activity is first created. */
    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    {  
    	// Stores the application context in NixSettings.
    	NixSettings.appContext = getApplicationContext(); 
        super.onCreate(savedInstanceState); 
        Context context = getApplicationContext();

        // Round screens get their own layout; every other shape uses the square one.
        int layout = R.layout.sqaure_welcome_activity;
        if(DeviceUtils.isScreenRound(context))
        	layout= R.layout.round_welcome_activity ;
        setContentView( layout );
        // When isGoogleDevice is true, initial focus is placed on the scroll view.
        if(AndroidUtils.isGoogleDevice())
        {
        	View v = findViewById(R.id.scrollView);
        	v.requestFocus();
        }

        customerIdEdit = (EditText) findViewById(R.id.editTextCustID);
    }      
    public void onRegisterButtonClick(View v)
    {
    	startActivity(new Intent(getApplicationContext(), SignUpForm1.class));
    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }
    public void scanQRClick(View v)
    {
    }

    
    @Override
    protected void onResume()
    {
    	super.onResume();
        if(NixSettings.getSetupComplete() >= 3)
        	finish();
    }
    
    public void onSaveCustIDButtonClick(View v)
    {
    	WearLog.debugStart();
        String customerId = customerIdEdit.getText().toString();
        // An empty ID is rejected with a shake and nothing is saved; any non-empty text is stored
        // as typed, without trimming.
        if( customerId.length() < 1)
        {
        	Animation shakeAnimation = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.shake);
    		customerIdEdit.startAnimation(shakeAnimation) ;
    		return;
        }
        else {

        	FileLogger.logInfo("Setting Customer ID - 9");
        	NixSettings.setCustomerId(customerId);
        	// Setting the stage to 1 keeps onStart and onResume from closing this screen, since
        	// they only act at 3 or more.
        	NixSettings.setSetupComplete(1);
        	NixSettings.setHttpHeader("https://");
        	
           	startActivity(new Intent(getApplicationContext(), ConfigureServerPath.class));
       	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        }
        WearLog.debugEnd();
    }
    @Override
    protected void onStart()
    {
    	super.onStart();
        if(NixSettings.getSetupComplete() >= 3)
        	finish();

    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	try{
    		// A progress dialog still showing is dismissed when the screen stops; errors from
    		// dismissing are logged.
    		if(progressDialog != null && progressDialog.isShowing() == true)
    				progressDialog.dismiss();
    	}catch(Exception exp){
    		FileLogger.logError(exp);
    	}
    }
}
