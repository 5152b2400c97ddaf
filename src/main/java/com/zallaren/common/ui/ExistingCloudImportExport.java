/*
 * Lets the user type, scan or pick from history a cloud ID, then exports the current settings to
 * it, imports settings from it, or saves it as the auto-import ID. onCloudClick checks the ID and
 * stores it in the static cloudId field, then calls showDialog. onCreateDialog builds a progress
 * dialog, and onPrepareDialog starts an ExportThread or ImportThread with a handler. On that
 * handler, what 1 shows the server's text in dialog 788 and what 2 closes the progress dialog.
 * Decoded import results come back through messageHandler as what 1006, and what 3 reloads the
 * history of past cloud IDs, shown ten to a page.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fonts.FontApplier;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;
import app.util.AndroidUtils;
import app.util.CharacterSets;
import app.util.FileLogger;

import cloudsync.CachedItem;
import cloudsync.CloudAccessTable;
import cloudsync.CloudHistoryAdapter;

import com.zallaren.common.tool.ImportExportResult;

import license.LicenseLoader;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Date;

public class ExistingCloudImportExport extends Activity  {
	
	Button actionButton;
	TextView titleView;
	private EditText cloudIdInput;
	/**
	 * Read by ImportThread, ExportThread and ImportCallback on their worker threads, so it must be
	 * set before the dialog that starts a thread is shown. It holds the untrimmed text from the
	 * input field.
	 */
	static String cloudId = "";
	/**
	 * Set only by readIntentMode from the launch extras. In onCloudClick auto-import mode takes
	 * priority, and export is the case when neither flag is set.
	 */
	private boolean importMode = false;
	private boolean autoImportMode = false;
	private ListView historyList;
	private ArrayList<CachedItem> historyEntries;
	/**
	 * Count of ten-item pages. For 23 entries it is 23 / 10 = 2 plus 1 for the remainder 3, giving
	 * 3; for 20 entries it is exactly 2; for none it is 0.
	 */
	private int pageCount = 0;
	/**
	 * Zero-based index of the shown page, changed only by the next and previous buttons, which
	 * updatePageButtons hides at the ends.
	 */
	private int currentPage = 0;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private TextView pageLabel;
	/**
	 * The result dialog 788, returned unchanged by onCreateDialog while it is still showing.
	 */
	private Dialog cloudIdDialog;
	/**
	 * Assigned only when dialog 1006 is created; messageHandler dismisses it after an import
	 * result.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Title and text for dialog 788, set by the worker handlers just before showDialog(788) and
	 * read when onCreateDialog builds that dialog.
	 */
	private static String dialogTitle;
	private static String dialogMessage;
	/**
	 * Character set name sent to KeyBoardAct when the field is tapped on older SDKs.
	 */
	private String keyboardRequest = null;
	private String keyboardMessage = "";
	private ScrollView scrollView;

	
	/**
	 * Receives the ID confirmed in auto-import mode; onCloudClick does not read the boolean it
	 * returns.
	 */
	public interface CloudIdListener{
		public boolean onCloudId(String cloudId);
	}
	
	/**
	 * Static, so it is set through setListener before the screen is launched and cleared again in
	 * finish.
	 */
	private static CloudIdListener listener;
	
	// 1006: result of a cloud import, 3: reload the history list
	final Handler messageHandler = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
				switch ( msg.what ) {
					case 1006:
						try {
							ImportExportResult result;
							Toast errorMsg;
							// Only an ImportExportResult is decoded here; a null or any other
							// object gives the unexpected-result toast.
							if ( msg.obj != null && msg.obj instanceof ImportExportResult ) {
								result = (ImportExportResult) msg.obj;
								
								switch ( result ) {
									case SUCCESS:
										// A successful import records the ID with type 0 (the
										// export callback uses 1), then posts what 3 to this
										// handler so the new entry appears in the history.
										CloudAccessTable.insertRecord(ImportExportSettings.databaseHelper.getWritableDatabase(),
												cloudId, 0, new Date());
										
										messageHandler.sendEmptyMessage(3);
										
										Toast.makeText(ExistingCloudImportExport.this ,
										StringIds.IMPORT_COMPLETED_MSG,
										Toast.LENGTH_SHORT).show();
										break;
									case FILE_IS_EMPTY:
										errorMsg =  Toast.makeText(ExistingCloudImportExport.this ,
											StringIds.IMPORT_EMPTY_FILE_MSG, Toast.LENGTH_SHORT );
										errorMsg.show();
										break;
									case FILE_NOT_FOUND:
										errorMsg =  Toast.makeText(ExistingCloudImportExport.this ,
											StringIds.IMPORT_NO_FILE_MSG, Toast.LENGTH_SHORT );
										errorMsg.show();
										break;
										
									// Error occurred during operation
									default:
										// Any other result is spelled out by resultMessage and
										// appended after the general failure text.
										errorMsg =  Toast.makeText(ExistingCloudImportExport.this ,getResources().getString( StringIds.IMPORT_FAILED_MSG )+ ": "+ resultMessage( ExistingCloudImportExport.this , result ), 
											Toast.LENGTH_SHORT );
										errorMsg.show();
										break;
								}
								
							} else {
								errorMsg = Toast.makeText(ExistingCloudImportExport.this , StringIds.UNEXPECTED_RESULT_MSG, Toast.LENGTH_SHORT );
								errorMsg.show();
							}
						} catch ( Exception ex ) {
							FileLogger.logError( ex );
						} finally {
							// Closes the 1006 spinner whatever the outcome, even when decoding
							// threw; the field is null if that dialog was never created.
							if ( progressDialog != null ) {
								try {
									progressDialog.dismiss();
								} catch ( Exception ez ) {
									FileLogger.logError( ez );
								}
							}
						}
						break;
					case 3:
						try{
							historyEntries = AndroidUtils.loadDatabaseItems();
							
							// Rounds up to whole pages: 23 entries give 2 full pages plus 1, so 3.
							int pageRemainder = historyEntries.size() % 10 == 0 ? 0 : 1;
				        	pageCount = (historyEntries.size() / 10) + pageRemainder;
				        	
				        	// After the reload the list is redrawn from the first page.
				        	showPage(0);
				        	
				        	updatePageButtons();
				        	
				        	TextView historyHeader = (TextView)
				        			findViewById(ViewIds.exportcloudhistoryheaderlabel);
				        	TextView clearHistory = (TextView)
				        			findViewById(ViewIds.exportcloudclearhistorybutton);
				        	// Underlines the clear-history label so it reads as a link.
				        	clearHistory.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				        	LinearLayout historyWrapper = (LinearLayout)
				        			findViewById(ViewIds.exportcloudhistorywrapper);
							
							// With no entries the list and clear button are hidden and the header
							// says so; otherwise all three are shown.
							if(historyEntries.size() < 1){
								historyWrapper.setVisibility(View.GONE);
				        		historyHeader.setText("No History");
				        		clearHistory.setVisibility(View.GONE);
				        	}else {
				        		historyWrapper.setVisibility(View.VISIBLE);
				        		clearHistory.setVisibility(View.VISIBLE);
				        		historyHeader.setVisibility(View.VISIBLE);
				        		historyHeader.setText("History");
				        		
				        	}						
						}catch(Exception ex){
							FileLogger.logError(ex);
						}
						break;
					default:
						super.handleMessage( msg );
				}
		}
	};
	
	
	/**
	 * Handles the action button. In every mode the ID must be longer than nine characters after
	 * trimming, but the untrimmed text is what gets stored. Valid input returns early; anything
	 * else falls through to the invalid-ID toast.
	 */
	public void onCloudClick(View v) {
		int message = 0;
		if (!autoImportMode) {
			if (importMode) {
				// Show import progress dialog
				if(cloudIdInput.getText() != null && 
						cloudIdInput.getText().toString().trim().length() > 9){
					cloudId = cloudIdInput.getText().toString();
					FileLogger.logInfo("Importing from cloud:" + cloudId);
					// showDialog(1008) builds the import progress dialog on first use and then
					// runs onPrepareDialog, which starts the ImportThread that reads cloudId.
					message = 1008;
					showDialog(message);
					return;
				}
			} else {
				// Show export progress dialog
				if(cloudIdInput.getText() != null && 
						cloudIdInput.getText().toString().trim().length() > 9){
					cloudId = cloudIdInput.getText().toString();
					FileLogger.logInfo("Exporting to cloud:" + cloudId);
	        		// 1007 follows the same path for export and starts an ExportThread.
	        		message = 1007;
	        		showDialog(message);
	        		return;
				}
			}
		} else {
			
			if (cloudIdInput.getText() != null
					&& cloudIdInput.getText().toString().trim().length() > 9) {
				cloudId = cloudIdInput.getText().toString();
				
				FileLogger.logInfo("Auto Importing set from cloud:" + cloudId);
				// Auto-import mode only saves the ID, passes it to the listener and leaves the
				// screen; no sync is started here.
				ImportExportSettings.settingsManager.setAutoImportCloudId( cloudId );
				
				listener.onCloudId( cloudId );
				onBackPressed();
				return;
			}
		}
		Toast.makeText(this, "Invalid Cloud ID!",
			Toast.LENGTH_SHORT).show();
	}
	
		
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the settings manager nothing below can run, so the app's launch activity is
        // started and this one finishes before any view is touched.
        if (ImportExportSettings.settingsManager == null) {
        	try {
        		FileLogger.logInfo("Pref was null so going back to package launch><");
        		String pkg = getApplicationContext().getPackageName();
            	startActivity(getPackageManager().getLaunchIntentForPackage(pkg));
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
    		finish();
    		return;
    	}
        
        AndroidUtils.setupActivityWindow( this, ImportExportSettings.settingsManager.isServerSyncPending(), ImportExportSettings.settingsManager.isDriverSafetyActive(), false);
        int resId;
        // The content layout is chosen by a substring of the package name, and each layout must
        // supply every view id looked up below.
        if(getApplicationContext().getPackageName().contains("surelockwear")){
        	resId  = LayoutIds.importexportcloudasync_surelockwear;
        	setContentView(resId);
        }else if(getApplicationContext().getPackageName().contains("lordalia")){
        	resId  = LayoutIds.importexportcloudasync_lordalia;
        	setContentView(resId);
        }
        
        scrollView = (ScrollView) findViewById(ViewIds.exportcloudscrollview);
		
		titleView = (TextView) findViewById(ViewIds.exportcloudtitlelabel);
        actionButton = (Button) findViewById(ViewIds.exportcloudbutton);
        historyList = (ListView) findViewById(ViewIds.exportcloudhistorylist);
        cloudIdInput = (EditText)findViewById(ViewIds.exportcloudinputfield);
        prevButton = (ImageButton) findViewById(ViewIds.exportcloudhistoryprevbutton);
        nextButton = (ImageButton) findViewById(ViewIds.exportcloudhistorynextbutton);
        pageLabel = (TextView) findViewById(ViewIds.exportcloudhistorypagelabel);
        
		// Applies the condensed Roboto asset font to every view under the window root; a missing
		// asset or failed cast is only printed.
		try {
			Typeface fontType = Typeface.createFromAsset(getAssets(),
					"fonts/RobotoCondensed-Light.ttf");
			// getting root view
			View root = this.findViewById(android.R.id.content)
					.getRootView();
			FontApplier.applyFont((ViewGroup) root, fontType);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // On SDK 23 and below, tapping the field opens KeyBoardAct for digits with request code 1,
        // and onActivityResult reads its reply.
        if(Build.VERSION.SDK_INT <= 23){
        cloudIdInput.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent keyboardAct = new Intent(ExistingCloudImportExport.this,KeyBoardAct.class);
				keyboardRequest = CharacterSets.digits;
			    keyboardAct.putExtra("KEYBOARDREQ",keyboardRequest);
			    // This tag comes back as returnClass and tells onActivityResult which field to
			    // fill.
			    keyboardAct.putExtra("requestClass", "exportCloud");
			    startActivityForResult(keyboardAct, 1);
				
			}
        		
        });
        
        }
        
        // The mode must be read before the title and button text are chosen.
        readIntentMode();
        
        if (autoImportMode) {
        	titleView.setText("Auto Import Settings");
        	actionButton.setText("Ok");
        	// The stored auto-import ID is prefilled only when it would pass the same length test
        	// as onCloudClick.
        	if ( ImportExportSettings.settingsManager.getAutoImportCloudId().length() > 9){
        		cloudIdInput.setText(ImportExportSettings.settingsManager.getAutoImportCloudId());
            }
        } else {
        	if (importMode) {
        		titleView.setText("Import Settings");
        		actionButton.setText("Import");
        	} else {
        		titleView.setText("Export Settings");
        		actionButton.setText("Export");
        	}
        }
        	
        TextView historyHeader = (TextView)
    			findViewById(ViewIds.exportcloudhistoryheaderlabel);
    	
    	// Same history load and paging as what 3 in messageHandler, done here directly once the
    	// views are bound.
    	historyEntries = AndroidUtils.loadDatabaseItems();
    	
    	
    	int pageRemainder = historyEntries.size() % 10 == 0 ? 0 : 1;
    	pageCount = (historyEntries.size() / 10) + pageRemainder;
    	
    	showPage(0);
    	
    	updatePageButtons();
    	nextButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// updatePageButtons hides this button on the last page, and showPage then redraws
				// the new page.
				currentPage++;
				showPage(currentPage);
				updatePageButtons();
			}
		});
    	prevButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The previous button is hidden on page 0 in the same way.
				currentPage--;
				showPage(currentPage);
				updatePageButtons();
			}
		});
    	
    	TextView clearHistory = (TextView)
            findViewById(ViewIds.exportcloudclearhistorybutton);
        LinearLayout historyWrapper = (LinearLayout)
            findViewById(ViewIds.exportcloudhistorywrapper);
    	
    	if(historyEntries.size() < 1){
    		historyWrapper.setVisibility(View.GONE);
    		historyHeader.setText("No History");
    		clearHistory.setVisibility(View.GONE);
    	}else {
    		historyWrapper.setVisibility(View.VISIBLE);
    		clearHistory.setVisibility(View.VISIBLE);
    		historyHeader.setVisibility(View.VISIBLE);
    		historyHeader.setText("History");
    	}
    	
    	historyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Picking a history row copies its cloud ID into the field and places the cursor
				// after it.
				CachedItem item = (CachedItem) historyList.getItemAtPosition(position);
				cloudIdInput.setText(item.cloudId);
				cloudIdInput.setSelection(item.cloudId.length());
				
			}
        	
        });
        
    }
    
    /**
     * Builds an adapter for one zero-based page. On page 2 of 23 entries it takes indexes 20 to
     * 22, stopping at the list size before the ten-item limit. The label shows the page number
     * from one against pageCount.
     */
    private void showPage(int page){
    	ArrayList<CachedItem> pageItems = new ArrayList<CachedItem>();
    	pageLabel.setText("Page "+ (page + 1) + " of " + pageCount);
    	for(int i = (page * 10); i < (page * 10) + 10 && i < historyEntries.size() ; i++)
    		pageItems.add(historyEntries.get(i));
    	
    	CachedItem[] items = pageItems.toArray(new CachedItem[0]);
    	
    	historyList.setAdapter(null);
    	historyList.setAdapter(new CloudHistoryAdapter(this, items));
    }
    
    /**
     * Must be called before launching in auto-import mode, because onCloudClick calls the listener
     * directly.
     */
    public static void setListener(CloudIdListener listener){
    	ExistingCloudImportExport.listener = listener;
    }
    
    /**
     * Reads the string extra "importsettings", and reads "autoimportsettings" only when the first
     * is not "true" in any case. With no extras both flags stay false, which means export. Returns
     * importMode.
     */
    private boolean readIntentMode() {
    	
    	if(getIntent() != null && getIntent().getExtras() != null){
    		String isImport = getIntent().getExtras().getString("importsettings");
        	
        	if ( isImport.equalsIgnoreCase( String.valueOf( true ) ) ) {
        		importMode = true;
    		} else {
    			String isAutoImport = getIntent().getExtras().getString("autoimportsettings");
    			if (isAutoImport.equalsIgnoreCase( String.valueOf( true ))) {
    				autoImportMode = true;
    			}
    			
    		}
    	}
    	return importMode;
    }
    
    /**
     * Shows both arrows, then hides next on the last page and previous on the first. With a single
     * page both are hidden, since 0 + 1 == 1 and 0 == 0.
     */
    private void updatePageButtons(){
    	
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);

		if (currentPage + 1 == pageCount)
			nextButton.setVisibility(View.INVISIBLE);
		if (currentPage == 0)
			prevButton.setVisibility(View.INVISIBLE);
    	
    }
    
    /**
     * Runs on every showDialog call, so each accepted press of the action button starts a new
     * worker with its own handler. The dialog passed in is the progress dialog that what 2
     * dismisses.
     */
    @Override
    protected synchronized void onPrepareDialog( int id, Dialog dialog ) {
    	final Dialog shownDialog = dialog;
    	
    	// UI element to show; worker messages: 1 show result, 2 dismiss progress, 3 reload history
    	switch ( id ) {
	        case 1007:
	        	Handler exportHandler = new Handler() {
	            	@Override
	            	public void handleMessage( Message m ) {
	            		super.handleMessage( m );
	            		switch ( m.what ) {
	            		case 1:
	            			try {
	            				dialogTitle = getResources().getString( StringIds.EXPORT_SETTINGS_TITLE );
	            				// The server text or error text; what 1 from the callbacks and
	            				// report methods always carries a String.
	            				dialogMessage = (String) m.obj;
	            				// The title and text are staged in the static fields before the
	            				// result dialog is built anew.
	            				removeDialog( 788 );
	            				showDialog( 788 );
	            			} catch ( Exception ex ) { FileLogger.logError( ex ); }
	            			break;
	            		case 2:
	            			try {
	            				if ( shownDialog != null ) { 
	            					shownDialog.dismiss(); 
	            				}
	            			} catch ( Exception ex ) {
	            				FileLogger.logError( ex );
	            			} 
	            			break;
	            		case 3:
	            			// Reloads the entries and redraws page 0 for a what 3 posted to this
	            			// handler.
	            			try{
	    						historyEntries = AndroidUtils.loadDatabaseItems();
	    						
	    	    				showPage(0);
	                        	updatePageButtons();
	    					}catch(Exception ex){
	    						FileLogger.logError(ex);
	    					}
	            			break;
	            		}
	            	}
	        	};
		        // The thread reads the static cloudId set in onCloudClick.
		        ExportThread exportThread = new ExportThread(this, exportHandler);
        		exportThread.start();
        	break;
	        case 1008: {
	        		// This handler has no what 3; after an import the history is refreshed through
	        		// messageHandler's what 1006.
	        		Handler importHandler = new Handler() {
	            	@Override
	            	public void handleMessage( Message m ) {
	            		super.handleMessage( m );
	            		switch ( m.what ) {
	            		case 1:
	            			try {
	            				dialogTitle = getResources().getString( StringIds.IMPORT_SETTINGS_TITLE );
	            				dialogMessage = (String) m.obj;
	            				removeDialog( 788 );
	            				showDialog( 788 );
	            			} catch ( Exception ex ) { FileLogger.logError( ex ); }
	            			break;
	            		case 2:
	            			try {
	            				if ( shownDialog != null ) shownDialog.dismiss();
	            			} catch ( Exception ex ) {
	            				FileLogger.logError( ex );
	            			} 
	            			break;
	            		}
	            	}
	        	};
		        ImportThread importThread = new ImportThread(this, importHandler);
		        importThread.start();
	        }
	        break;
    	}
    }
    
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
    		super.onActivityResult(requestCode, resultCode, result);
    	switch(requestCode){
		case 1:
			// KeyBoardAct replies with result code 2, and only the "exportCloud" tag fills the
			// cloud ID field.
			if (resultCode == 2) {
				if(result!= null) {
					String requestClass = result.getStringExtra("returnClass");
					switch (requestClass){
					case "exportCloud":
						keyboardMessage  =  result.getStringExtra("KEYBOARDMSG");
						cloudIdInput.setText(keyboardMessage);
						break;
					}
				}				
			}
			break;
		// Barcode scanner result
		case 49374: {
			// A scan is kept only if it passes the same length test as typed input; otherwise the
			// field is left unchanged and a toast is shown.
			if(resultCode == Activity.RESULT_OK) {
				String scanResult = result.getStringExtra("SCAN_RESULT"); 	
				if(scanResult != null && scanResult.trim().length() > 9) 
					cloudIdInput.setText(scanResult);					
				else
					Toast.makeText(this, "Invalid CloudID!", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		
		}
		
	}
    
    /**
     * Deletes every stored cloud access record, then posts what 3 so the list, paging and header
     * are rebuilt from the empty table.
     */
    public void onClearHistoryClick(View v){
    	try{
    		FileLogger.logEntering();
    		CloudAccessTable.clearRecords(ImportExportSettings.databaseHelper.getWritableDatabase());
        	messageHandler.sendEmptyMessage(3);
    	}catch(Exception ex){
    		FileLogger.logError(ex);
    	}
    	FileLogger.logExiting();
    }
    
    /**Create and return a new modal dialog.*/
	@Override
	protected synchronized Dialog onCreateDialog( int id ) {
		LayoutInflater factory = LayoutInflater.from(this);
		
		switch ( id ) {
			// Wait Message
            case 788:
            	
            	int resId;
            	View dialogView = null;
            	
            	// The result layout is chosen by package name, with the 28mm variant on round
            	// screens.
            	if(getApplicationContext().getPackageName().contains("surelockwear")){
            		resId = AndroidUtils.isRoundScreen(getApplicationContext()) ? LayoutIds.licensewebactivationstart_surelockwear_28mm : 
            			LayoutIds.licensewebactivationstart_surelockwear;
            		dialogView = factory.inflate( resId, null);
                }else if(getApplicationContext().getPackageName().contains("lordalia")){
                	resId = AndroidUtils.isRoundScreen(getApplicationContext()) ? LayoutIds.licensewebactivationstart_lordalia_28mm : 
            			LayoutIds.licensewebactivationstart_lordalia;
                	dialogView = factory.inflate( resId, null);
                }
            	
                TextView messageText = (TextView)
                	dialogView.findViewById( ViewIds.dialog_waitMessage );
                TextView titleText = (TextView)
        			dialogView.findViewById( ViewIds.headerTextView );
                Button okButton = (Button) dialogView.findViewById(ViewIds.licenseDialogOkButton);
                Button copyButton = (Button) dialogView.findViewById(ViewIds.copyButton);
                
                // A 788 dialog that is still showing is returned as it is, so a second result
                // arriving while it is open does not replace its text.
                if ( cloudIdDialog == null || !cloudIdDialog.isShowing() ) {
                	cloudIdDialog = new Dialog( this, StyleIds.dialog );
                	cloudIdDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
                	cloudIdDialog.setContentView( dialogView ); 
                	             	
                	titleText.setText( dialogTitle );
                	messageText.setText( dialogMessage );
                	copyButton.setVisibility(View.GONE);
                	if(!cloudIdDialog.isShowing())
                	cloudIdDialog.show(); 
                	
                	// The copy button appears only when the message contains "cloud id:" in any
                	// letter case.
                	if(	dialogMessage.toLowerCase().contains("cloud id:") ){
                		copyButton.setVisibility(View.VISIBLE);
                	}
                	
                	// Copies the stored export cloud ID, not the message text, through the
                	// settings manager's context. The clipboard class used depends on the SDK
                	// level, and the dialog closes after the toast.
                	copyButton.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							final int sdk = Build.VERSION.SDK_INT;
							if(sdk > 10) {	
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
								ImportExportSettings.settingsManager.context.getSystemService(Context.CLIPBOARD_SERVICE);
								if(sdk < 11) { 
									clipboard.setText(ImportExportSettings.settingsManager.getCloudExportId()); 
								} else { 
									ClipData clip = ClipData.newPlainText("", ImportExportSettings.settingsManager.getCloudExportId()); 
									clipboard.setPrimaryClip(clip);
								}
							} else { 
								ClipboardManager clipboard = (ClipboardManager) ImportExportSettings.settingsManager.context.getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(ImportExportSettings.settingsManager.getCloudExportId()); 
							}  
							Toast.makeText( ImportExportSettings.settingsManager.context,
									"Successfully copied cloud id to clipboard!", Toast.LENGTH_SHORT ).show();
							cloudIdDialog.dismiss();
					    }
                		
                	});
                	
                	okButton.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								cloudIdDialog.dismiss();
							}

						});
                }
                
                return cloudIdDialog;
			case 1007:
				return (Dialog) createProgressDialog(getString(StringIds.EXPORT_SETTINGS_TITLE), 
						getString(StringIds.EXPORTING_SETTINGS_MSG));
			case 1008:
				return (Dialog) createProgressDialog(getString(StringIds.IMPORT_SETTINGS_TITLE), 
						getString(StringIds.IMPORTING_SETTINGS_MSG));
				// Operation just shows this modal dialog, it does not require multi-threading 	
			case 1006:
				// Unlike 1007 and 1008, this uses the stock spinner with fixed English text and
				// cannot be cancelled; messageHandler dismisses it.
				progressDialog = ProgressDialog.show(this, "Import Settings", 
						"Importing file... Please Wait.....", true);
				progressDialog.setCancelable(false);
				return progressDialog;
			default:
				return super.onCreateDialog( id );
		}
	}
	
	
	/**
	 * Turns a worker failure into what 1 with a user-facing text, and the finally block always
	 * follows with what 2, even after the early return. ProtocolException is tested first because
	 * it is itself an IOException. Any other exception uses its own message, or the unknown-error
	 * text when that is null or empty, and is logged.
	 */
	final void reportExportError( Handler handler, Exception ex ) {
		try {
			Message msg;
			if ( ex instanceof ProtocolException ) {
				msg = Message.obtain( handler, 1, getResources().getString( StringIds.EXPORT_PROTOCOL_ERROR_MSG ) );
			} else if ( ex instanceof IOException ) {
				msg = Message.obtain( handler, 1, getResources().getString( StringIds.EXPORT_CONNECTION_ERROR_MSG ));
			} else {
				final String m = ex.getMessage();
				handler.sendMessage( Message.obtain( handler, 1, 
						AndroidUtils.isNullOrEmpty( m ) ? getResources().getString( StringIds.UNKNOWN_ERROR_MSG ) : m ) );
				FileLogger.logError( ex );
				return;		
			} 
			handler.sendMessage( msg );
	    } catch ( Exception ez ) {
	    	FileLogger.logError( ex );
	    } finally {
	    	handler.sendMessage( Message.obtain( handler, 2 ) );
	    }
	}
	
	/**
	 * Same mapping as reportExportError, using the import texts.
	 */
	final void reportImportError( Handler handler, Exception ex ) {
		try {
			Message msg;
			if ( ex instanceof ProtocolException ) {
				msg = Message.obtain( handler, 1, getResources().getString( StringIds.IMPORT_PROTOCOL_ERROR_MSG ) );
			} else if ( ex instanceof IOException ) {
				msg = Message.obtain( handler, 1, getResources().getString( StringIds.IMPORT_CONNECTION_ERROR_MSG ));
			} else {
				final String m = ex.getMessage();
				handler.sendMessage( Message.obtain( handler, 1, 
						AndroidUtils.isNullOrEmpty( m ) ? getResources().getString( StringIds.UNKNOWN_ERROR_MSG ) : m ) );
				FileLogger.logError( ex );
				return;
			} 
			handler.sendMessage( msg );
	    } catch ( Exception ez ) {
	    	FileLogger.logError( ex );
	    } finally {
	    	handler.sendMessage( Message.obtain( handler, 2 ) );
	    }
	}
	
	
    @Override
    protected void onResume() {
        super.onResume();
        // Moves the cursor to the end of any text the field already holds, such as a keyboard or
        // scan result set before resuming.
        String str=cloudIdInput.getText().toString();
        
        if(!str.equals(null) && !str.equals("")){
        	cloudIdInput.setSelection(cloudIdInput.getText().length());
        }
        
        // Gives focus to the scroll view on devices for which AndroidUtils.isGoogleDevice returns
        // true.
        if ( scrollView != null && AndroidUtils.isGoogleDevice() ) {
        	scrollView.requestFocus();
        }
    }
	
	/**
	 * Maps the result to a message by its ordinal: ordinals 0 to 7 and 12 have their own text, and
	 * any other falls through to the not-activated text. Reordering the enum's constants would
	 * change which message each one gets.
	 */
	private static String resultMessage( Context context, ImportExportResult iresult ) {
		switch ( iresult.ordinal() ) {
		case 0:
			return context.getResources().getString( StringIds.IMPORT_COMPLETED_MSG );
		case 1:
			return context.getResources().getString( StringIds.DUPLICATE_IMEI_MSG );
		case 2:
			return context.getResources().getString( StringIds.INVALID_FILE_MSG );
		case 3:
			return context.getResources().getString( StringIds.CANT_CONNECT_MSG );
		case 4:
			return context.getResources().getString( StringIds.SYNCHRONISATION_DISABLED_MSG );
		case 5:
			// This one text is localized through LicenseLoader rather than read from the app
			// resources.
			return LicenseLoader.getLocalizedString( StringIds.IMEI_NOT_ALLOWED_MSG, context );
		case 6:
			return context.getResources().getString( StringIds.FILE_NOT_FOUND_MSG );
		case 7:
			return context.getResources().getString( StringIds.FILE_IS_EMPTY_MSG );
		case 12:
			return context.getResources().getString( StringIds.DUPLICATE_CLOUD_ID_MSG );
			
		}
		return context.getResources().getString( StringIds.NOT_ACTIVATED_MSG );
	}
	

	public void onGoBackClick(View v) {
		onBackPressed();
	}
	
    @Override
    public synchronized void finish() {
    	AndroidUtils.unregisterActivity(this);
    	listener = null;
		super.finish();
    }
    
    /**
     * Shows the dialog first, only while the activity is not finishing, then swaps in the
     * package's own progress layout and fills its title and message views. A BadTokenException
     * from showing is printed, and the dialog is still returned.
     */
    public ProgressDialog createProgressDialog(String title, String msg ) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		// Catch the exception which can occur when the activity is not running.
		try{
			if(!isFinishing())
				progressDialog.show();
		}catch( WindowManager.BadTokenException e){
			e.printStackTrace();
		}
		progressDialog.setCancelable( false );
		int resId;
		if(getApplicationContext().getPackageName().contains("surelockwear")){
			resId = LayoutIds.wear_progressdialog_surelockwear;
			progressDialog.setContentView(resId);
        }else if(getApplicationContext().getPackageName().contains("lordalia")){
        	resId  = LayoutIds.wear_progressdialog_lordalia;
        	progressDialog.setContentView(resId);
        }
    	
		TextView progressMessage = (TextView)
			progressDialog.findViewById( ViewIds.progressMessageTextView );
		TextView progressTitle = (TextView)
			progressDialog.findViewById( ViewIds.progressTitleTextView );
		progressTitle.setText(title);
    	progressMessage.setText(msg);
    	return progressDialog;
    }
}
