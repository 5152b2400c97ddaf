/*
 * Shows one full-screen white button confirming device-owner provisioning, naming the account from
 * the "account_name" extra when present; touching the button or pressing back closes the screen.
 */
package com.lordalia.afw;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import app.util.FileLogger;

public class EnableDeviceOwnerActivity extends Activity
  implements View.OnClickListener
{
  private String accountName;
  
  public EnableDeviceOwnerActivity() {}
  
  protected void onCreate(Bundle savedInstanceState)
  {
	  super.onCreate(savedInstanceState);
	  try
	  {
		  Button btn = new Button(this);
		  
		  // A missing extra gives null and selects the generic message.
		  accountName = getIntent().getStringExtra("account_name");
		  if (accountName != null)
		  {
			  btn.setText("Account " + accountName + " added as Device Owner\n\r\nTouch to close.");
		  }
		  else
		  {
			  btn.setText("Successfully provisioned Device Owner\n\r\nTouch to close.");
		  }
		  btn.setBackgroundColor(Color.WHITE);
		  btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		  btn.setTextColor(Color.BLACK);
		  btn.setOnClickListener(this);
		  setContentView(btn);
	  }
	  catch (Exception e)
	  {
		  FileLogger.logError(e);
	  }
  }
  
  public void onClick(View paramView)
  {
    // -1 is the value of Activity.RESULT_OK, so the caller sees success with no data Intent.
    setResult(-1);
    finish();
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
    setResult(-1);
    finish();
  }
}
