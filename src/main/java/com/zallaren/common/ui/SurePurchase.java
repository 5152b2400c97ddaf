/*
 * Lets the user buy or activate the app. The purchase button validates organization, e-mail and
 * phone, asks for confirmation, stores the values in the shared settings and requests a SKU from
 * the server on a background thread. The activation text takes a code and shows progress dialog
 * 786, and preparing that dialog starts a LicenseCheckThread. Background work reports through
 * Handler messages that run on the UI thread: 1 opens the message dialog, 2 closes progress, 790
 * opens the rate dialog, and 1001 to 1003 drive progress and warnings. The static activationCode,
 * dialogTitle and dialogMessage fields carry values from those threads and handlers to the dialogs
 * built in onCreateDialog.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ActivationClient;
import app.util.AndroidUtils;
import app.util.FileLogger;
import app.util.HttpPoster;

import com.zallaren.common.tool.SettingsStore;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class SurePurchase extends Activity {

	private TextView activateText = null;
    /**
     * Form values are copied in by validateAndSubmit, trimmed once they pass, shown in
     * confirmDetails and sent by fetchSku. A field whose text is null keeps its previous value.
     */
    private String organizationName = null;
    private String emailAddress = null;
    private String phoneNumber = null;
    private String skuId= null;
    /**
     * Opened by message 1001. Messages 1002 and 1003 dismiss it and reset it to null, so the next
     * 1001 builds a new dialog.
     */
    private ProgressDialog progressDialog;
    private CircledImageView purchaseBtn;
	private CircledImageView cancelBtn;

	
    /**
     * Static so that LicenseCheckThread in the same package reads the code that
     * applyActivationCode stored just before dialog 786 is shown.
     */
    static String activationCode="";
    /**
     * Title and message for dialog 788. Message 1 writes them just before showDialog(788), and
     * that dialog's show listener reads them again each time it appears.
     */
    private static String dialogTitle;
    private static String dialogMessage;
	/**
	 * Package id put into the store links of the rate dialog. Only applyActivationCode assigns it,
	 * choosing by the settings store's package name.
	 */
	private static String targetPackage = null;    

    /**
     * Turns a warning into message 1003 so it can be called from any thread, including the SKU
     * request thread. Posting a Runnable moves the work onto the handler's thread. Removing
     * pending 1003 messages first leaves only the latest warning in the queue, and blank text
     * shows nothing.
     */
    private final void showWarning(final String message) {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (messageHandler != null
                        && !AndroidUtils.isBlank(message)) {
                    messageHandler.removeMessages(1003);
                    messageHandler.sendMessage(Message
                            .obtain(messageHandler,
                                    1003,
                                    message));
                }
            }
        });
    }

    /**
     * Checks the inputs in a fixed order: organization, e-mail, then phone. The first failure
     * shows a warning, moves focus to that field and stops. The e-mail only has to be non-blank
     * and contain '@'. Values are trimmed only after they pass, so " a@b " is stored as "a@b", and
     * confirmDetails follows.
     */
    private final void validateAndSubmit() {

        EditText organizationEditText = (EditText) findViewById(ViewIds.organizationInput);
        EditText emailEditText = (EditText) findViewById(ViewIds.emailInput);
        EditText phoneEditText = (EditText) findViewById(ViewIds.phoneInput);

        if (null != organizationEditText.getText())
            organizationName = organizationEditText.getText().toString();

        if (null != emailEditText.getText())
            emailAddress = emailEditText.getText().toString();

        if (null != phoneEditText.getText())
            phoneNumber = phoneEditText.getText().toString();

        if (AndroidUtils.isBlank(organizationName)) {
            showWarning("Please enter organization name");
            organizationEditText.requestFocus();
        } else if (AndroidUtils.isBlank(emailAddress)
                || !emailAddress.contains("@")) {
            showWarning("Please enter valid e-mail address.");
            emailEditText.requestFocus();
        } else if (AndroidUtils.isBlank(phoneNumber)) {
            showWarning("Please enter phone number.");
            phoneEditText.requestFocus();
        } else {
            emailAddress = emailAddress.trim();
            phoneNumber = phoneNumber.trim();
            organizationName = organizationName.trim();
            confirmDetails();
            
        }
    }
    
    private final void applyActivationCode(String actCode) {
    	
    	// The title and store package come from the package name of the settings store's class. If
    	// no name contains surelock, surefox or surevideo, both stay as they were.
    	if (ImportExportSettings.settingsManager.getClass().getPackage().getName().contains("surelock")) {
            this.setTitle(StringIds.titleSurelock);
            targetPackage = "com.zallaren.surelockwear";
		}else if(ImportExportSettings.settingsManager.getClass().getPackage().getName().contains("surefox")) {
            this.setTitle(StringIds.titleSurefox);
            targetPackage = "com.zallaren.surefox";
		}else if(ImportExportSettings.settingsManager.getClass().getPackage().getName().contains("surevideo")){
            this.setTitle(StringIds.titleSurevideo);
            targetPackage = "com.zallaren.surevideo";
		}
    	
    	// Must be set before dialog 786 is prepared, because the license thread started in
    	// onPrepareDialog reads this static value when it runs.
    	activationCode = actCode;
    	// Posting defers showDialog(786) to the handler's queue on the UI thread. Showing that
    	// dialog is what triggers onPrepareDialog and so starts the license check.
    	messageHandler.post(new Runnable() {
            @Override
            public void run() {
                    showDialog(786);
            }
        });
			
	}

    /**
     * Lists the entered values and continues only on Yes. No has an empty listener, so it just
     * closes the dialog.
     */
    private final void confirmDetails() {

        String message = "\nOrganization: " + organizationName + "\nE-Mail: "
                + emailAddress + "\nPhone: " + phoneNumber
                + "\n\nDo you want to continue?";
        
        // Prompt the user to confirm the details
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Confirm Details").setMessage(message).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // Message 1001 opens a non-cancelable progress dialog titled Loading. It stays up
                // until a warning (1003) or message 1002 or 2 closes it.
                messageHandler.sendMessage(Message.obtain(messageHandler,
                        1001, "Loading"));
                
                ImportExportSettings.settingsManager.setGoogleInAppOrgName(organizationName);
                ImportExportSettings.settingsManager.setGoogleInAppEmailAddress(emailAddress);
                ImportExportSettings.settingsManager.setGoogleInAppPhone(phoneNumber);
                // The stored purchase token and order id are reset to empty before each new SKU
                // request.
                ImportExportSettings.settingsManager.setGoogleInAppPurchaseToken("");   
                ImportExportSettings.settingsManager.setGoogleInAppOrderId("");   
                
                // The server call runs on its own thread, and its failures come back through
                // showWarning as message 1003.
                fetchSku(true);
                
                dialog.dismiss();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Handles messages for the message dialog (1), closing the progress dialog (2),
     * the rate dialog (790) and the progress and warning dialogs (1001 to 1003).
     */
    private final Handler messageHandler = new Handler() {
        // This handler is created with the no-argument constructor while the activity is being
        // constructed, so it belongs to the main thread's Looper. Every case below therefore runs
        // on the UI thread, even for messages sent from background threads. Exceptions that escape
        // a case are dropped by the outer catch.
        @Override
        synchronized public void handleMessage(final Message msg) {
            FileLogger.logEntering();
            try {
                FileLogger.logInfo("MSG" + msg.what);
                switch (msg.what) {
                    // Stores the text in the static fields before showDialog(788), because that
                    // dialog reads them when it is shown. The title is always the progress title
                    // string.
                    case 1:
                        {
                            try {
                                dialogTitle = getResources().getString(
                                		StringIds.progressTitle);
                                dialogMessage = (String) msg.obj;
                                showDialog(788);
                            }
                            catch (Exception ex) {
                                FileLogger.logError(ex);
                            }
                            break;
                        }
                    case 2:
                        {
                            // Dismisses the progress dialog opened by message 1001, if there is
                            // one. Errors are only logged.
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                            catch (Exception ex) {
                                FileLogger.logError(ex);
                            }
                            break;
                        }
                    case 790:
                        {
                            try {
                                showDialog(790);
                            }
                            catch (Exception ex) {
                                FileLogger.logError(ex);
                                
                            }
                            break;
                        }
                    // Blank text is ignored. An existing dialog only gets the new text as its
                    // title; otherwise a spinner dialog with that title and "Please wait..." is
                    // created and cannot be cancelled by the user.
                    case 1001:
                    {
                        String message = (String) msg.obj;
                        if(!AndroidUtils.isBlank(message)){
                            if(progressDialog!=null){
                                progressDialog.setTitle(message);
                            }
                            else{
                                progressDialog = ProgressDialog.show(SurePurchase.this, message, "Please wait...", true);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        }
                        break;
                    }
                   case 1002:
                   {
                       // Dismisses the dialog and drops the reference, so the next 1001 creates a
                       // fresh dialog instead of retitling a closed one.
                       if(progressDialog!=null){
                       	   progressDialog.dismiss();
                           progressDialog = null;
                       }
                       break;
                   }
               case 1003:
               {
                   String message = (String) msg.obj;
                   // Closes any progress dialog first so the warning is not left behind it. The
                   // button's listener is empty, so pressing it only closes the warning.
                   if(progressDialog!=null) {
                       progressDialog.dismiss();
                       progressDialog = null;
                   }
                   new AlertDialog.Builder(
                		   SurePurchase.this)
                       .setTitle("Warning!!")
                       .setMessage(message)
                       .setPositiveButton(android.R.string.yes, 
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(
                                           DialogInterface dialog,
                                           int whichButton) { 
                                       
                                   }                                       
                               })
                       .show();                        
                   break;
               }
                   
                   
                }
            }
            catch (Exception ex) {
            }
        }
    };    
    
    /**
     * Creates the info, progress, message and rate dialogs of this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity calls this only the first time showDialog is used for an id and reuses the
        // returned dialog afterwards. Ids not handled here return null.
        Dialog dialog = null;
        switch (id) {
            // Ids 1 and 2 both use createInfoDialog and differ only in their title and message
            // strings.
            case 1:
                {
                    dialog = createInfoDialog(StringIds.unactivatedTitle,
                    		StringIds.unactivatedMessage);
                    break;
                }
            case 2:
                {
                    dialog = createInfoDialog(StringIds.invalidLicenseTitle,
                    		StringIds.invalidLicenseMessage);
                    break;

                }
            // 786 is the activation progress that applyActivationCode shows, and 787 is the same
            // spinner with the checking texts.
            case 786:
            case 787:
                {
                    ProgressDialog pDialog = new ProgressDialog(this);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    if (id == 786) {
                        pDialog.setTitle(StringIds.progressTitle);
                        pDialog.setMessage(getResources().getString(
                        		StringIds.progressMessage));
                    }
                    else {
                        pDialog.setTitle(StringIds.checkingTitle);
                        pDialog.setMessage(getResources().getString(
                        		StringIds.checkingMessage));
                    }
                    dialog = pDialog;
                    break;
                }
            case 788: 
            	{
            		// Built from the static dialogTitle and dialogMessage. Its Ok button has no
            		// listener, so it only closes the dialog.
            		dialog = new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(dialogMessage)
            				.setPositiveButton("Ok", null).create();
            		// setOnShowListener exists only from API level 8. Because this dialog is
            		// cached after it is first created, the listener applies the current static
            		// title and message on every show, so later message-1 texts appear. Below API
            		// 8 the dialog keeps the text it was created with.
            		if(Build.VERSION.SDK_INT > 7) {
	                	((AlertDialog) dialog).setOnShowListener(new DialogInterface.OnShowListener() {
	
	    					@Override
	    					public void onShow(DialogInterface dialog) {
	    						((AlertDialog) dialog).setTitle(dialogTitle);
	    						((AlertDialog) dialog).setMessage(dialogMessage);
	    					}
	    				});
            		}
            		break;
            	}
            case 790:
            	{
            		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            		
                    LayoutInflater inflater = this.getLayoutInflater();
                    // The custom rate layout is inflated without a parent because the AlertDialog
                    // supplies the container through setView.
                    View dialogView = inflater.inflate(LayoutIds.rateDialogLayout, null);             
                    alertDialog.setView(dialogView)
                            .setPositiveButton("Rate Now",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                        try {
                                            dialog.dismiss();
                                            // The market: link is tried first. If no installed app
                                            // handles it, startActivity throws and the catch opens
                                            // the same listing on the web and logs the error.
                                            Intent marketIntent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id="+targetPackage));
                                            // FLAG_ACTIVITY_NO_HISTORY keeps the store screen out
                                            // of the back stack once the user leaves it.
                                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            SurePurchase.this.startActivity(marketIntent);
                                        }
                                        catch (Exception e) {
                                            Intent marketWebIntent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id="+targetPackage));
                                            marketWebIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            SurePurchase.this.startActivity(marketWebIntent);
                                            FileLogger.logError(e);
                                        }
                                            
                                       }})
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                // Close ends this activity as well as the dialog.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    SurePurchase.this.finish();
                                }                               
                            });            
                    dialog= alertDialog.create();
                    break;
            	}

        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Unlike onCreateDialog, this runs before every display of a managed dialog. Each
        // showDialog(786) therefore starts a new license check thread with its own handler.
        switch (id) {
            case 786:
                {
                    // Created here on the UI thread, so the license thread's messages are handled
                    // there. Only codes 1, 2 and 790 are acted on, and any other code is ignored.
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            switch (msg.what) {
                                case 1:
                                    {
                                        try {
                                            dialogTitle = getResources().getString(
                                            		StringIds.progressTitle);
                                            dialogMessage = (String) msg.obj;
                                            showDialog(788);
                                        }
                                        catch (Exception ex) {
                                            FileLogger.logError(ex);
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        try {
                                            // Case 2 dismisses this 786 progress dialog, which is
                                            // passed in as the method parameter, rather than
                                            // progressDialog.
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                        catch (Exception ex) {
                                            FileLogger.logError(ex);
                                        }
                                        break;
                                    }
                                case 790:
                                    {
                                        try {
                                            showDialog(790);
                                        }
                                        catch (Exception ex) {
                                            FileLogger.logError(ex);
                                            
                                        }
                                        break;
                                    }
                            }
                        }
                    };
                    // The thread gets this local handler, not messageHandler, so its results reach
                    // the cases above.
                    LicenseCheckThread licenseThrd = new LicenseCheckThread(this, handler);
                    licenseThrd.start();
                    break;
                }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The views are looked up again here. When onCreate finished early because the settings
        // store was missing, no layout was set and purchaseBtn is still null, so this block is
        // skipped.
        super.onResume();
        
        EditText orgET = (EditText) findViewById(ViewIds.organizationInput);
        EditText emailET =  (EditText) findViewById(ViewIds.emailInput);
        EditText phoneET = (EditText) findViewById(ViewIds.phoneInput);
        if(orgET != null && emailET != null && phoneET != null && purchaseBtn != null){
			// When isDeviceAdmin is false, the three fields are disabled and the purchase button
			// is removed. The stored values are filled in either way.
			if(ImportExportSettings.settingsManager != null && !ImportExportSettings.settingsManager.isDeviceAdmin())
			{
	            orgET.setEnabled(false);
	            orgET.clearFocus();
	            emailET.setEnabled(false);
	            emailET.clearFocus();
	            phoneET.setEnabled(false);
	            phoneET.clearFocus();
	            purchaseBtn.setVisibility(View.GONE);
	            purchaseBtn.clearFocus();
            }
            
            // Shows the values last saved by confirmDetails, so a confirmed form reappears when
            // the screen resumes.
            orgET.setText(ImportExportSettings.settingsManager.getGoogleInAppOrgName());
            emailET.setText(ImportExportSettings.settingsManager.getGoogleInAppEmailAddress());
            phoneET.setText(ImportExportSettings.settingsManager.getGoogleInAppPhone());

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Creates a warning dialog with an OK button and a button that opens the
     * configured URL in the browser.
     * 
     * @param titleId
     *            - string id for the title of the dialog
     * @param messageId
     *            - string id for the message of the dialog
     * @return the dialog to be displayed
     */
    private Dialog createInfoDialog(int titleId, int messageId) {
        // Locale tokens in the activation URL string are replaced once, when the dialog is built.
        // The parsed Uri is captured for the view button.
        String serverUrl = replaceLocaleTokens(getString(StringIds.activationUrl));
        FileLogger.logInfo(serverUrl);
        
        final Uri ActivationUrl = Uri.parse(serverUrl);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled by the user: OK only closes it, and the view button opens
        // the URL in a browser.
        alertDialog.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId).setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)                   
                .setNegativeButton(StringIds.viewButtonLabel,
                    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent browse = new Intent(Intent.ACTION_VIEW,ActivationUrl);                                       
                                startActivity(browse);                                      
                            }
                });
        return alertDialog.create();
    }
    
    /**
     * Returns the server URL from the settings store. fetchSku sends it as the pid query
     * parameter.
     */
    private String getProductId() {       
		return ImportExportSettings.settingsManager.getServerUrl();	
    }    
    
    /**
     * Posts the three form values to the getskubypid endpoint on ActivationClient's server from a
     * new thread. A result other than "true", a callback error or any thrown exception ends in
     * showWarning. On success skuId is set and no message is sent.
     */
    private final void fetchSku(boolean isCreate) {
        Thread dpThread = new Thread() {
            @Override
            public void run() {
                try {                    
                    Map<String, String> values = new HashMap<String, String>();
                    values.put("OrgName", organizationName);
                    values.put("UserMail", emailAddress);
                    values.put("WorkPhone", phoneNumber);
                    HttpPoster.ResponseCallback responseCallback = new HttpPoster.ResponseCallback() {
                        @Override
                        public void onSuccess(Dictionary<String, List<String>> response) {                      
                            try{
                                // A missing ResponseResult defaults to "false", so it is treated
                                // as a failure and the ResponseReason text is shown.
                                boolean result = AndroidUtils.getListItemOrDefault(response, "ResponseResult", 0, String.valueOf(false)).equalsIgnoreCase("true");
                                if(result) {
                                    skuId = AndroidUtils.getListItemOrDefault(response, "Responseskuid", 0, "Unknown");                                    
                                    skuId = "com.zallaren.surelockwear.inapp1";
                                }else{
                                    String message = AndroidUtils.getListItem(response, "ResponseReason", 0);
                                    showWarning(message);  
                                }
                            }catch(Exception ex) {
                                // Every failure, including exceptions inside the callback, is
                                // reported with the exception message through showWarning. That
                                // works from this background thread because showWarning posts to
                                // the handler.
                                showWarning(ex.getMessage());
                            }
                        }
                        @Override
                        public void onError(Exception ex) {
                            showWarning(ex.getMessage());
                        }
                    };          
                    HttpPoster.post(ActivationClient.getServerUrl() + "getskubypid.ashx?pid=" + getProductId(), values, responseCallback);
                } catch (Exception ex) {
                    showWarning(ex.getMessage());
                }
            }
        };
        dpThread.start();
    }
    
	/**
     * Handle exceptions from license checking thread and display the error message.
     * @param handler
     * @param exp
     */
    final void handleError(Handler handler, final Exception exp) {
        // Every caller path ends in message 2 from the finally block, so the progress dialog
        // closes whether or not building the error message succeeded.
        try {
            Message msg;
            // ProtocolException is a subclass of IOException, so it must be tested first to get
            // its own text. Both I/O cases show a fixed resource string and are not logged.
            if (exp instanceof ProtocolException) {
                msg = Message.obtain(handler, 1,
                        getResources().getString(StringIds.protocolErrorMessage));
            }
            else if (exp instanceof IOException) {
                msg = Message.obtain(handler, 1,
                        getResources().getString(StringIds.ioErrorMessage));
            }
            else {
                // Other exceptions show their own message, or the unknown-error text when that
                // message is null or empty. Only these exceptions are logged, and the early return
                // still runs the finally block.
                String message = exp.getMessage();
                if (AndroidUtils.isNullOrEmpty(message)) {
                    msg = Message.obtain(handler, 1, 
                            getResources().getString(StringIds.unknownErrorMessage));
                }
                else {
                    msg = Message.obtain(handler, 1, message);
                }
                handler.sendMessage(msg);
                FileLogger.logError(exp);
                return;
            }
            handler.sendMessage(msg);
        }
        catch (Exception e) {
            // If reading a resource or sending fails, only the original exception is logged.
            FileLogger.logError(exp);
        }
        finally {
            handler.sendMessage(Message.obtain(handler, 2));
        }
    }        
    
    /***
     * 
     * Replace locale tokens in the server url
     * 
     * @param serverUrl
     * @return
     */
    private String replaceLocaleTokens(String serverUrl)
    {
    	// Both tokens are filled from the default locale in lower case. For example, with locale
    	// en_US, "help/%lang%_%region%" becomes "help/en_us". A locale with no country replaces
    	// %region% with an empty string.
    	if(serverUrl.contains("%lang%")||serverUrl.contains("%region%"))
    	{
    		Locale current = Locale.getDefault();
    		serverUrl = serverUrl.replace("%lang%", current.getLanguage().toLowerCase());
    		serverUrl = serverUrl.replace("%region%", current.getCountry().toLowerCase());
    	}
    	
    	return serverUrl;
    }	
    
    /**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            - saved activity information
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Nothing on this screen works without the shared settings store. When it is missing, the
		// app's launch activity is started and this one finishes; a failed launch is ignored.
		SettingsStore settingsManager = ImportExportSettings.settingsManager; 
		if(settingsManager == null) {
			try {
				FileLogger.logInfo("Pref was null so going back to package launch><");
				String packageName = getApplicationContext().getPackageName();
				startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
			} catch (Exception e) {
			}
			finish();
			return;
		}
		AndroidUtils.setupActivityWindow(this, settingsManager.isServerSyncPending(), ImportExportSettings.settingsManager.isDriverSafetyActive(), false);
			
		setContentView(LayoutIds.purchaseLayout);
				
		purchaseBtn = (CircledImageView) findViewById(ViewIds.purchaseButton);

		purchaseBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	// The purchase flow runs only when isDeviceAdmin is true. Otherwise an
            	// already-activated notice is shown, and its button closes the activity.
            	if(ImportExportSettings.settingsManager.isDeviceAdmin())
            	{
            	validateAndSubmit();
            	}
            	else
            	{
            		AlertDialog.Builder alertDialog = new AlertDialog.Builder(SurePurchase.this);
	                // Setting Dialog Title
	                alertDialog.setTitle("Already Avtivated!!");
	                // Setting Dialog Message
	                alertDialog.setMessage("You are already running on activated version, no need to buy again.");
	                
	                alertDialog.setPositiveButton(android.R.string.yes, 
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(
	                                    DialogInterface dialog,
	                                    int whichButton) {    
	                             finish();
	                            }                                       
	                        })
	                 .show();     
            	}
            }});
        
		cancelBtn = (CircledImageView) findViewById(ViewIds.cancelButton);

		// Cancel closes the screen without saving anything.
		cancelBtn.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View arg0) {
		            finish();	  
		        }
		 });
		
	    activateText = (TextView) findViewById(ViewIds.activateText);			
	    activateText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	if(!ImportExportSettings.settingsManager.isDeviceAdmin())
            	{
            		finish();
            	}
            	 // The code is typed into a plain EditText placed inside an alert dialog.
            	 AlertDialog.Builder alert = new AlertDialog.Builder(SurePurchase.this);

                 alert.setTitle("Activation Code"); //Set Alert dialog title here
                 alert.setMessage("Enter Activation Code"); //Message here

                 // Set an EditText view to get user input 
                 final EditText input = new EditText(SurePurchase.this);
                 alert.setView(input);

                 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
                 public void onClick(DialogInterface dialog, int whichButton) { 
                 // Read the entered code; an empty code shows a toast

                 String srt;
                 if(input.getText() != null) {
                	 srt = input.getText().toString();
                 }else {
                	 srt = "";
                 }
                 // An empty code shows a toast instead of starting activation. A non-empty code
                 // goes to applyActivationCode, which shows dialog 786 and through it starts the
                 // license check.
                 if(AndroidUtils.isNullOrEmpty(srt))
                 {
                	 Toast.makeText(SurePurchase.this,"Invalid Activation code!", Toast.LENGTH_SHORT).show();
                 }else {
                	 applyActivationCode(srt);
                	 dialog.dismiss();
                 }
                 
                 } }); 
                 alert.setNegativeButton("Close", 
                	        new DialogInterface.OnClickListener() {
                	            @Override
                	            public void onClick(
                	                    DialogInterface dialog,
                	                    int whichButton) {                        
                	                 dialog.dismiss();
                	            }                                       
                	        });
                 alert.show();             		
            }});
	}
	
    
}
