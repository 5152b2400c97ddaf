/*
 * Shows one full-screen white button confirming COSU provisioning, naming the account from the
 * "account_name" extra when present; touching the button finishes the screen with RESULT_OK.
 */
package com.lordalia.afw;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import app.util.FileLogger;

public class EnableCosuActivity extends Activity implements View.OnClickListener {
	private String accountName;

	public EnableCosuActivity() {
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);
			Button btn = new Button(this);
			
			// A missing extra gives null and selects the generic message.
			this.accountName = getIntent().getStringExtra("account_name");
			if (this.accountName != null)
			{
				btn.setText("Account " + this.accountName + " added as Device Owner\n\r\nTouch to close.");
			}
			else
			{
				btn.setText("Successfully provisioned COSU\n\r\nTouch to close.");
			}
			btn.setBackgroundColor(Color.WHITE);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			btn.setTextColor(Color.BLACK);
			btn.setOnClickListener(this);
			this.setContentView(btn);
		} catch (Exception e) {
			FileLogger.logError(e);
		}
	}

	public void onClick(View view)
	{
		// Returns RESULT_OK with no data Intent, whatever was shown.
		this.setResult(RESULT_OK);
		this.finish();
	}

	public void onBackPressed()
	{
		super.onBackPressed();
		this.setResult(RESULT_OK);
		this.finish();
	}
}
