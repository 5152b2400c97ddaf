/*
 * Offers one of two provisioning paths, chosen by the "EnrollType" extra. On create it reads the
 * Wi-Fi extras and starts a thread that fetches a checksum text from a URL based on an optional
 * NixNfcUrl.txt, or a fixed default. On the NFC path, createNdefMessage serializes provisioning
 * properties into a managed-provisioning MIME record; foreground push is enabled on click,
 * re-enabled in onResume and disabled in onPause. On the local path, a click launches
 * managed-profile provisioning with admin extras from NixSettings, and onActivityResult handles
 * request code 10.
 */
package com.lordalia.afw;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.afw.AfwPolicy;
import app.jobs.DiagnosticServer;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.lordalia.NixApplication;
import com.lordalia.NixDeviceAdmin;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;


public class ProvisionAfw extends Activity implements NfcAdapter.CreateNdefMessageCallback
{
	private NfcAdapter nfcAdapter;
	/**
	 * Written by the fetch thread and read on the UI thread; it stays null until the fetch
	 * finishes, and until then createNdefMessage returns null.
	 */
	private String checksum;
	private String wifiSsid;
	private String wifiPassword;
	private String wifiSecurity;
	/**
	 * "nfc", in any case, selects the NFC button; null or any other value selects the local
	 * managed-profile button.
	 */
	private String enrollType;

	/**
	 * Performs the remote fetch, so it is called only from the background thread in onCreate.
	 */
	private String fetchChecksum()
	{
		return AndroidUtils.fetchRemoteFile(this.getChecksumUrl());
	}

	private String getChecksumUrl()
	{
		String url = this.getNfcUrl();
		if(!AndroidUtils.isBlank(url)) {
			return url + "nixagent.txt";
		}
		return "https://mdm.example/wear/nixagent.txt";
	}

	private String getApkUrl()
	{
		String url = this.getNfcUrl();
		if(!AndroidUtils.isBlank(url)) {
			return url + "nixagent.apk";
		}
		return "https://mdm.example/wear/nixagent.apk";
	}

	// Reads an optional base download URL from NixNfcUrl.txt on external storage
	private String getNfcUrl() {
		try {
			File configFile = new File(Environment.getExternalStorageDirectory(), "NixNfcUrl.txt");
			if (configFile.exists() && configFile.canRead()) {
				String nfcUrl = AndroidUtils.readFileText(configFile.getAbsolutePath(), true).trim();

				if (!AndroidUtils.isBlank(nfcUrl) && nfcUrl.startsWith("http") && nfcUrl.endsWith("/")) {
					return nfcUrl;
				}
			}
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
		return "";
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent nfcEevent)
	{
		// A null or blank checksum posts a message with what=9 to NixService's handler and returns
		// null, so nothing is pushed.
		if(AndroidUtils.isBlank(checksum))
		{
			NixService.handler.sendMessage(Message.obtain(NixService.handler, 9,"checksum is blank"));
			return null;
		}

		Map<String, String> properties = new HashMap<String, String>();
		properties.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, "com.lordalia");
		// The local time is the current epoch milliseconds, written as a decimal string.
		String timeStamp = String.valueOf(System.currentTimeMillis());
		properties.put(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME, timeStamp);

		String ssid = AndroidUtils.isNullOrEmpty(wifiSsid)?"":wifiSsid;
		// The SSID is wrapped in double quotes; an empty SSID becomes a two-character string and
		// so survives the empty-value filter below.
		properties.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, "\""+ssid+"\"");

		// Empty security or password become "" and are then dropped by the filter, so the key is
		// left out of the message.
		properties.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE, AndroidUtils.isNullOrEmpty(wifiSecurity)?"":wifiSecurity);

		properties.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD, AndroidUtils.isNullOrEmpty(wifiPassword)?"":wifiPassword);

		properties.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, this.getApkUrl());
		properties.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM, this.checksum.trim());
		properties.put(DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE, NixSettings.getCustomerId());
		
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		Properties props = new Properties();

		//removing entry if value is null or Empty : NPE
		for (Map.Entry<String, String> entry : properties.entrySet())
		{
			// Properties extends Hashtable and rejects null keys and values, so entries are copied
			// only when both are non-empty.
			if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue()))
			{
				props.put(entry.getKey(), entry.getValue());
			}
		}
		try
		{
			// store writes escaped key=value lines in ISO 8859-1, preceded by this comment and a
			// date line.
			props.store(outstr, "Provision SureMDM Nix");
			// This MIME type is what the receiving device's managed provisioning handles from an
			// NFC bump.
			NdefRecord record = NdefRecord.createMime("application/com.android.managedprovisioning", outstr.toByteArray());
			NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
			
			return msg;
		}
		catch (IOException e)
		{
			FileLogger.logError(e);
		}

		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result code on to this activity's own caller before the request code is
		// examined.
		super.setResult(resultCode);
		// 10 is the request code used when the managed-profile provisioning intent is started
		// below.
		if(requestCode == 10) {
			if(resultCode == RESULT_OK) {
				AfwPolicy.disableNixAfterDelay(3000);
				Toast.makeText(ProvisionAfw.this, "Provisioning for MANAGED PROFILE is complete", Toast.LENGTH_SHORT).show();
				finish();
			}else {
				Toast.makeText(ProvisionAfw.this, "Device provisioning failed", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			Intent intent = this.getIntent();
			this.wifiSsid = intent.getStringExtra("WifiSSID");
			this.wifiPassword = intent.getStringExtra("WifiPassword");
			this.wifiSecurity = intent.getStringExtra("WifiSecurity");
			this.enrollType = intent.getStringExtra("EnrollType");

			// Keeps the remote checksum fetch off the UI thread; failures are only logged and
			// leave checksum null.
			Thread thread = new Thread()
			{
				public void run()
				{
					try
					{
						ProvisionAfw.this.checksum = fetchChecksum();
					}
					catch (Exception e)
					{
						FileLogger.logError(e);
					}
				}
			};

			thread.start();
			LinearLayout.LayoutParams param = null;
			
			LinearLayout linearLayout = new LinearLayout(this);

			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			linearLayout.setPadding(padding, padding, padding, padding);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER);

			linearLayout.setBackgroundColor(getResources().getColor(android.R.color.white));

			if ((this.enrollType != null) && (this.enrollType.equalsIgnoreCase("nfc")))
			{
				Button btn = new Button(this);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14.0f);
				btn.setBackgroundResource(R.drawable.button);
				btn.setTextColor(Color.WHITE);
				// Equal max and min widths fix the button at 300 dp.
				btn.setMaxWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()));
				btn.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()));
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				btn.setLayoutParams(param);

				btn.setOnClickListener(new View.OnClickListener()
			    {
			      public void onClick(View paramAnonymousView)
			      {
			      	try
			          {
			    		String toastText = "This device does not support NFC.";
			    		// The adapter is obtained only on click, so onResume and onPause do
			    		// nothing with NFC until this button has been pressed once.
			    		nfcAdapter = NfcAdapter.getDefaultAdapter(ProvisionAfw.this);
			            if (nfcAdapter != null)
			            {
			              nfcAdapter.setNdefPushMessageCallback(ProvisionAfw.this, ProvisionAfw.this);
			              // createNdefMessage(null) can return null here if the checksum fetch has
			              // not finished yet.
			              nfcAdapter.enableForegroundNdefPush(ProvisionAfw.this, createNdefMessage(null));
			              toastText = "Tap With some other Device to Configure It.";
			            }
			            Toast.makeText(ProvisionAfw.this, toastText, Toast.LENGTH_LONG).show();
			          }
			          catch (Exception localException)
			          {
			            FileLogger.logError(localException);
			            Toast.makeText(ProvisionAfw.this, "Cannot create NFC tag", Toast.LENGTH_LONG).show();
			          }
			        }
			      });
			      btn.setText("Set up Managed Profile on some other devices using NFC");
			      linearLayout.addView(btn);
			}
			else
			{
				Button btn = new Button(this);
				
				btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14.0f);
				btn.setTextColor(Color.WHITE);
				btn.setBackgroundResource(R.drawable.button);
				btn.setMaxWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()));
				btn.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()));
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				btn.setLayoutParams(param);

		        btn.setOnClickListener(new View.OnClickListener()
		        {
		          public void onClick(View paramAnonymousView)
		          {
		        	// Refuses early when the device reports that a managed profile cannot be
		        	// provisioned.
		        	if(!AfwPolicy.isManagedProfileProvisionable(NixApplication.getAppContext())) {
		    			Toast.makeText(ProvisionAfw.this, "AFW is not supported on this device!", Toast.LENGTH_SHORT).show();
		    			return;
		    		}
		            try
		            {
		              Intent intent = new Intent("android.app.action.PROVISION_MANAGED_PROFILE");
		              // From M onward the admin is given as a component name; earlier releases get
		              // only the package name.
		              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            	  ComponentName deviceAdmin = new ComponentName(getApplicationContext(), NixDeviceAdmin.class); 
		            	  intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, deviceAdmin);
		              }else {
			              intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, getPackageName());
		              }
		              
		              // These values are handed to the admin inside the new profile through the
		              // admin extras bundle.
		              PersistableBundle bundle = new PersistableBundle();
		              bundle.putString("AccountId", NixSettings.getCustomerId());
		              bundle.putString("DeviceId", NixSettings.getDeviceId2());
		              bundle.putString("ServerPath", NixSettings.getServer());
		              bundle.putString("HttpHeader", NixSettings.getHttpHeader());
		              bundle.putString("DeviceName", NixSettings.getDeviceName());
		              bundle.putString("ActiveDirectoryEmail", NixSettings.getActiveDirEmailAddress());
		              bundle.putString("AFWProfileJSON", NixSettings.getAfwProfileJson());

		              FileLogger.logInfo("--- Setting these values : "+NixSettings.getCustomerId()+NixSettings.getDeviceId2()+NixSettings.getServer()+NixSettings.getDeviceName());
		              
		              intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);
		              // Runs only if some activity resolves the intent; the server flag is set and
		              // the diagnostic server started before launching, and an unresolved intent
		              // does nothing.
		              if(intent.resolveActivity(getPackageManager()) != null) {
		            	  NixSettings.setShouldStartTcpServer(true);
		    			  DiagnosticServer.startServer();
		    			  startActivityForResult(intent, 10);
		              }
		            }
		            catch (Exception localException)
		            {
		              Toast.makeText(ProvisionAfw.this, "Cannot Start to create Managed Profile", Toast.LENGTH_LONG).show();
		            }
		          }
		        });

		        btn.setText("Set up Managed Profile on this Device");
		        linearLayout.addView(btn);
		       
			}
			this.setContentView(linearLayout);
		}
		catch (Resources.NotFoundException localNotFoundException)
		{
			FileLogger.logError(localNotFoundException);
		}
	}

	  public void onPause()
	  {
	    super.onPause();
	    if (nfcAdapter != null) {
	      // Foreground push is allowed only while the activity is resumed, so it is turned off
	      // here and re-enabled in onResume.
	      nfcAdapter.disableForegroundNdefPush(this);
	    }
	  }
	  
	  protected void onResume()
	  {
		FileLogger.logInfo("ProvisionAfw onResume");  
	    super.onResume();
	    if (nfcAdapter != null)
	    {
	      // The message is rebuilt on each resume, picking up a checksum fetched since the last
	      // resume and a fresh local time; a null result skips enabling push.
	      NdefMessage ndefMessage = createNdefMessage(null);
	      if (ndefMessage != null) {
	        nfcAdapter.enableForegroundNdefPush(this, ndefMessage); 
	      }
	    }
	  }
	}
