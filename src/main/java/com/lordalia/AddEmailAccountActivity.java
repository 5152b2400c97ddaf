/*
 * Shows a form that finishes setting up an email account from a stored configuration string.
 * onCreate parses that string into job values and posts a notification that reopens this screen.
 * It hides every row whose value is already given, keeping only rows whose value is a %...%
 * placeholder. On Configure, visible rows are checked, and hidden fields take the parsed values
 * through getFieldValue. The values then go to DownloadModel, on either the exchange path (server
 * type "2") or the incoming/outgoing path. Success clears the stored setting and cancels the
 * notification; the static closed flag is set on cancel and in onDestroy.
 */
package com.lordalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.FileLogger;
import wear.util.NotificationHelper;

import java.util.Hashtable;
import java.util.List;

public class AddEmailAccountActivity extends Activity{

	/**
	 * Value of JobAction; only "1" leads to a usable form, and any other value makes onCreate call
	 * finish().
	 */
	private String action;
	private String defaultUserName;
	private String defaultPassword;
	/**
	 * Value of JobServerType; "2" selects the exchange rows and
	 * DownloadModel.configureExchangeAccount, and anything else (null included) selects the
	 * incoming/outgoing path.
	 */
	private String serverType;
	private String incomingServerAddress;
	private String outgoingServerAddress;
	private String securityType;
	private String incomingPort;
	private String outgoingPort;
	private String signature;
	private String emailAddress;
	private String domainName;
	/**
	 * Parsed from JobSyncLookBack with -1 as the default argument; only the exchange call uses it.
	 */
	private int syncLookBackDays;
	/**
	 * Static and shared by all instances; this class only ever sets it to true, on cancel and in
	 * onDestroy.
	 */
	public static boolean closed=false;

	/**
	 * True only when the view is an EditText in a visible row and its trimmed text is empty. A
	 * hidden row counts as not empty, so validation skips fields filled from the configuration.
	 */
	private boolean isFieldEmpty( int fieldID )
	{
		View view = findViewById( fieldID );
		if ( (view != null) &&  (view instanceof EditText)  ) 
		{   
			// Assumes each field's direct parent is a TableRow; any other parent throws
			// ClassCastException.
			TableRow tr=(TableRow)view.getParent();
			if(tr.getVisibility()==View.VISIBLE)
			{
				String value=((EditText)view).getText().toString().trim();
				if ( value.length() == 0 ) 
				{ 
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Treats "%user%" as a placeholder to be typed in; a lone "%" also matches, since it both
	 * starts and ends with '%'. Null returns false, so a value missing from the configuration
	 * hides its row just like a concrete value does.
	 */
	public static boolean isPlaceholder(String value){
		if(value != null && value.startsWith("%") && value.endsWith("%"))
			return true;
		return false;

	}
	/**
	 * Returns the trimmed text of a visible field, or null when the row is hidden or the view is
	 * not an EditText.
	 */
	private String getVisibleText( int fieldID )
	{
		View view = findViewById( fieldID );
		if ( (view != null) &&  (view instanceof EditText)  ) 
		{   
			TableRow tr=(TableRow)view.getParent();
			if(tr.getVisibility()==View.VISIBLE)
			{
				return ((EditText)view).getText().toString().trim();
			}
		}
		return null;
	}

	/**
	 * Gives the value to send for a field: what the user typed if its row is visible, otherwise
	 * the default parsed in onCreate; ids not listed return null.
	 */
	private String getFieldValue( int fieldID )
	{
		View view = findViewById( fieldID );
		if ( (view != null) &&  (view instanceof EditText)  ) 
		{   
			TableRow tr=(TableRow)view.getParent();
			boolean isVisible=tr.getVisibility()==View.VISIBLE;
			if(fieldID==R.id.etUserNameEmailConfig)
			{
				return isVisible?getVisibleText(R.id.etUserNameEmailConfig):defaultUserName;
			}
			else if(fieldID==R.id.etPasswordEmailConfig)
			{
				return isVisible?getVisibleText(R.id.etPasswordEmailConfig):defaultPassword;
			}
			else if(fieldID==R.id.etIncomingServerAddressEmailConfig)
			{
				return isVisible?getVisibleText(R.id.etIncomingServerAddressEmailConfig):incomingServerAddress;
			}
			else if(fieldID==R.id.etOutgoingServerAddressEmailConfig)
			{
				return isVisible?getVisibleText(R.id.etOutgoingServerAddressEmailConfig):outgoingServerAddress;
			}
			else if(fieldID==R.id.etIncomingPortEmailConfig)
			{
				return isVisible?getVisibleText(R.id.etIncomingPortEmailConfig):incomingPort;
			}
			else if(fieldID==R.id.etOutgoingPortEmailConfig)
			{
				return isVisible?getVisibleText(R.id.etOutgoingPortEmailConfig):outgoingPort;
			}
			else if(fieldID==R.id.etSignatureEmailEmailConfig)
			{
				return isVisible?getVisibleText(R.id.etSignatureEmailEmailConfig):signature;
			}
			else if(fieldID==R.id.etEmailAddressEmailConfig)
			{
				return isVisible?getVisibleText(R.id.etEmailAddressEmailConfig):emailAddress;
			}
			else if(fieldID==R.id.etDomainNameEmailConfig)
			{
				return isVisible?getVisibleText(R.id.etDomainNameEmailConfig):domainName;
			}
			else if(fieldID==R.id.etServerAddressEmailConfig)
			{
				// The exchange server-address row falls back to incomingServerAddress, matching
				// onCreate, which hides that row when JobIncomingServerAddress is not a
				// placeholder.
				return isVisible?getVisibleText(R.id.etServerAddressEmailConfig):incomingServerAddress;
			}
		}
		return null;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int id=v.getId();
			if(id==R.id.btConfigureEmailConfig)
			{
				// User name and password are checked on both paths; the first empty visible field
				// shows a toast and stops without closing the activity.
				if(isFieldEmpty(R.id.etUserNameEmailConfig))
				{
					Toast.makeText(getApplicationContext(), "User name should not be empty", Toast.LENGTH_SHORT).show();
					return;
				}
				if(isFieldEmpty(R.id.etPasswordEmailConfig))
				{
					Toast.makeText(getApplicationContext(), "Password should not be empty", Toast.LENGTH_SHORT).show();
					return;
				}

				if(serverType!=null && serverType.equals("2"))
				{
					if(isFieldEmpty(R.id.etServerAddressEmailConfig))
					{
						Toast.makeText(getApplicationContext(), "Server address should not be empty", Toast.LENGTH_SHORT).show();
						return;
					}
					if(isFieldEmpty(R.id.etEmailAddressEmailConfig))
					{
						Toast.makeText(getApplicationContext(), "Email address should not be empty", Toast.LENGTH_SHORT).show();
						return;
					}
					if(isFieldEmpty(R.id.etDomainNameEmailConfig))
					{
						Toast.makeText(getApplicationContext(), "Domain name should not be empty", Toast.LENGTH_SHORT).show();
						return;
					}
					// The exchange call takes the sync look-back days but no ports, signature or
					// security type.
					boolean isSend = DownloadModel.configureExchangeAccount(action, 
							getFieldValue(R.id.etUserNameEmailConfig),
							getFieldValue(R.id.etEmailAddressEmailConfig),
							getFieldValue(R.id.etPasswordEmailConfig), 
							serverType, 
							getFieldValue(R.id.etServerAddressEmailConfig), 
							getFieldValue(R.id.etDomainNameEmailConfig),
							syncLookBackDays);
					// On failure the activity stays open so the user can correct the fields and
					// press Configure again.
					if(!isSend)
					{
						Toast.makeText(getApplicationContext(), "Failed to configure email", Toast.LENGTH_SHORT).show();
						return;
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Email configured successfully", Toast.LENGTH_SHORT).show();
						// Clears the stored setting and cancels the notification posted in
						// onCreate.
						NixSettings.removeSetting2("EmailAccountConfiguration");
						NotificationHelper.cancelNotification(getApplicationContext(), NotificationHelper.NOTIFICATION_ID);
					}

				}
				else
				{
					// Checks run in this order: incoming server, outgoing server, incoming port,
					// outgoing port, signature.
					if(isFieldEmpty(R.id.etIncomingServerAddressEmailConfig))
					{
						Toast.makeText(getApplicationContext(), "Incoming server address should not be empty", Toast.LENGTH_SHORT).show();
						return;
					}
					if(isFieldEmpty(R.id.etOutgoingServerAddressEmailConfig))
					{
						Toast.makeText(getApplicationContext(), "Outgoing server address should not be empty", Toast.LENGTH_SHORT).show();
						return;
					}

					if(isFieldEmpty(R.id.etIncomingPortEmailConfig))
					{
						Toast.makeText(getApplicationContext(), "Incoming port should not be empty", Toast.LENGTH_SHORT).show();
						return;
					}
					if(isFieldEmpty(R.id.etOutgoingPortEmailConfig))
					{
						Toast.makeText(getApplicationContext(), "Outgoing port should not be empty", Toast.LENGTH_SHORT).show();
						return;
					}

					if(isFieldEmpty(R.id.etSignatureEmailEmailConfig))
					{
						Toast.makeText(getApplicationContext(), "Signature should not be empty", Toast.LENGTH_SHORT).show();
						return;
					}
					// The email address is not checked on this path; its row is hidden in
					// onCreate, so getFieldValue returns the parsed JobEmailAddress. securityType
					// comes straight from the configuration and has no field in the form.
					boolean isSend = DownloadModel.configureEmailAccount(action, 
							getFieldValue(R.id.etUserNameEmailConfig), 
							getFieldValue(R.id.etPasswordEmailConfig), 
							serverType, 
							getFieldValue(R.id.etIncomingServerAddressEmailConfig), 
							getFieldValue(R.id.etOutgoingServerAddressEmailConfig), 
							securityType, 
							getFieldValue(R.id.etIncomingPortEmailConfig), 
							getFieldValue(R.id.etOutgoingPortEmailConfig), 
							getFieldValue(R.id.etSignatureEmailEmailConfig),
							getFieldValue(R.id.etEmailAddressEmailConfig));
					if(!isSend)
					{
						Toast.makeText(getApplicationContext(), "Failed to configure email", Toast.LENGTH_SHORT).show();
						return;
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Email configured successfully", Toast.LENGTH_SHORT).show();
						NixSettings.removeSetting2("EmailAccountConfiguration");
						NotificationHelper.cancelNotification(getApplicationContext(), NotificationHelper.NOTIFICATION_ID);
					}
				}
			}
			else if(id==R.id.btCancelEmailConfig)
			{
				// Cancel only sets the flag and then falls through to finish().
				closed=true;
			}
			else
			{
				// Clicks from other views leave the activity open.
				return;
			}
			// Reached only after a successful configure or after cancel.
			finish();
		}
	}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			// finish() only asks for the activity to close, so the layout and parsing below still
			// run in this call.
			if(NixSettings.getEmailAccountConfiguration()==null)
			{
				finish();
			}
			else
			{
				// Tapping the notification opens this activity again, so the form can be reached
				// until configuration succeeds.
				Intent intent=new Intent(NixSettings.appContext, AddEmailAccountActivity.class);
				NotificationHelper.showNotification(NixSettings.appContext, NotificationHelper.NOTIFICATION_ID, true, "Email Configuration", "Configure you email", null, intent);
			}
			setContentView(R.layout.add_email_account_activity);
			// Keys map to lists of values, and index 0 takes the first value of each key.
			Hashtable<String, List<String>> ht=new Hashtable<>();
			DeviceUtils.parseResponse(ht, NixSettings.getEmailAccountConfiguration());
			action=DeviceUtils.getResponseValue(ht, "JobAction", 0);
			defaultUserName=DeviceUtils.getResponseValue(ht, "JobUserName", 0);
			defaultPassword=DeviceUtils.getResponseValue(ht, "JobPassword", 0);
			serverType=DeviceUtils.getResponseValue(ht, "JobServerType", 0);
			incomingServerAddress=DeviceUtils.getResponseValue(ht, "JobIncomingServerAddress", 0);
			outgoingServerAddress=DeviceUtils.getResponseValue(ht, "JobOutgoingServerAddress", 0);
			securityType=DeviceUtils.getResponseValue(ht, "JobSecurityType", 0);
			incomingPort=DeviceUtils.getResponseValue(ht, "JobIncomingPort", 0);
			outgoingPort=DeviceUtils.getResponseValue(ht, "JobOutgoingPort", 0);
			signature=DeviceUtils.getResponseValue(ht, "JobSignature", 0);
			emailAddress=DeviceUtils.getResponseValue(ht, "JobEmailAddress", 0);
			domainName=DeviceUtils.getResponseValue(ht, "JobDomainName", 0);
			syncLookBackDays=AndroidUtils.parseIntOrDefault(DeviceUtils.getResponseValue(ht, "JobSyncLookBack", 0), -1);

			// Rows are hidden only for action "1"; any other action calls finish() instead, though
			// the click listeners below are still attached.
			if(action!=null && action.equals("1"))
			{
				// A concrete user name or password needs no input, so its row is hidden; a
				// placeholder keeps the row visible for typing.
				if(!isPlaceholder(defaultUserName))
				{
					TableRow tr=(TableRow)findViewById(R.id.etUserNameEmailConfig).getParent();
					tr.setVisibility(View.GONE);
				}
				if(!isPlaceholder(defaultPassword))
				{
					TableRow tr=(TableRow)findViewById(R.id.etPasswordEmailConfig).getParent();
					tr.setVisibility(View.GONE);
				}
				// Exchange mode hides every incoming/outgoing row unconditionally, then hides the
				// exchange rows whose values are already given.
				if(serverType!=null && serverType.equals("2"))
				{
					TableRow tr=(TableRow)findViewById(R.id.etIncomingServerAddressEmailConfig).getParent();
					tr.setVisibility(View.GONE);
					tr=(TableRow)findViewById(R.id.etOutgoingServerAddressEmailConfig).getParent();
					tr.setVisibility(View.GONE);
					tr=(TableRow)findViewById(R.id.etIncomingPortEmailConfig).getParent();
					tr.setVisibility(View.GONE);
					tr=(TableRow)findViewById(R.id.etOutgoingPortEmailConfig).getParent();
					tr.setVisibility(View.GONE);
					tr=(TableRow)findViewById(R.id.etSignatureEmailEmailConfig).getParent();
					tr.setVisibility(View.GONE);
					if(!isPlaceholder(emailAddress))
					{
						tr=(TableRow)findViewById(R.id.etEmailAddressEmailConfig).getParent();
						tr.setVisibility(View.GONE);
					}
					if(!isPlaceholder(incomingServerAddress))
					{
						tr=(TableRow)findViewById(R.id.etServerAddressEmailConfig).getParent();
						tr.setVisibility(View.GONE);
					}
					if(!isPlaceholder(domainName))
					{
						tr=(TableRow)findViewById(R.id.etDomainNameEmailConfig).getParent();
						tr.setVisibility(View.GONE);
					}
				}
				else
				{
					// Non-exchange mode hides the three exchange-only rows, then hides each
					// incoming/outgoing row that already has a value.
					TableRow tr=(TableRow)findViewById(R.id.etEmailAddressEmailConfig).getParent();
					tr.setVisibility(View.GONE);
					tr=(TableRow)findViewById(R.id.etServerAddressEmailConfig).getParent();
					tr.setVisibility(View.GONE);
					tr=(TableRow)findViewById(R.id.etDomainNameEmailConfig).getParent();
					tr.setVisibility(View.GONE);
					if(!isPlaceholder(incomingServerAddress))
					{
						tr=(TableRow)findViewById(R.id.etIncomingServerAddressEmailConfig).getParent();
						tr.setVisibility(View.GONE);
					}
					if(!isPlaceholder(outgoingServerAddress))
					{
						tr=(TableRow)findViewById(R.id.etOutgoingServerAddressEmailConfig).getParent();
						tr.setVisibility(View.GONE);
					}
					if(!isPlaceholder(incomingPort))
					{
						tr=(TableRow)findViewById(R.id.etIncomingPortEmailConfig).getParent();
						tr.setVisibility(View.GONE);
					}
					if(!isPlaceholder(outgoingPort))
					{
						tr=(TableRow)findViewById(R.id.etOutgoingPortEmailConfig).getParent();
						tr.setVisibility(View.GONE);
					}
					if(!isPlaceholder(signature))
					{
						tr=(TableRow)findViewById(R.id.etSignatureEmailEmailConfig).getParent();
						tr.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				finish();
			}
			findViewById(R.id.btConfigureEmailConfig).setOnClickListener(clickListener);
			findViewById(R.id.btCancelEmailConfig).setOnClickListener(clickListener);
		}catch(Exception ex)
		{
			FileLogger.logError(ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also runs after a successful configure, because finish() leads here, so closed is set on
		// every exit path.
		closed=true;
	}
}
