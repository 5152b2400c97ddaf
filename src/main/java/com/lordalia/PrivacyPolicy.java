/*
 * Shows the privacy policy text with one stretch of it underlined and coloured blue, and closes
 * when the accept button is tapped; accepting stores nothing.
 */
package com.lordalia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;

public class PrivacyPolicy extends Activity {
	TextView policyTextView;
	CircledImageView acceptButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy);
		
		SpannableString ss = new SpannableString(ExceptionHandlerApplication.getAppContext().getString(R.string.privacy_policy_new));				
		
		// Both spans cover characters 127 up to 187, end exclusive, so the policy string must be
		// at least 187 characters long or setSpan throws IndexOutOfBoundsException.
		ss.setSpan(new UnderlineSpan(), 127, 187, Spanned.SPAN_INCLUSIVE_INCLUSIVE);		
		ss.setSpan(new ForegroundColorSpan(Color.BLUE), 127, 187, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		acceptButton = (CircledImageView)findViewById(R.id.accept_button);
		policyTextView = (TextView)findViewById(R.id.locationTextView);
		policyTextView.setText(ss);
		
		acceptButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();				
			}		
		});
	}
}
