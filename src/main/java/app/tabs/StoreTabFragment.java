/*
 * Shows the store tab: a vertical list of app profiles from the app store database, each tagged
 * with an install state flag and drawn by a StoreAppsAdapter whose button callbacks land here.
 * Resuming registers with EnterpriseAppStoreService and asks it for task details. loadApps reloads
 * the profiles and either applies a supplied details map or requests details from the server, at
 * most once per expiry period. Button actions set the flag and progress in both apps and the
 * adapter's items, then start the service or the system uninstall screen.
 */
package app.tabs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.jobs.DeviceServiceRequest;
import app.jobs.ResultListener;
import app.model2.AppDetailsResponse;
import app.model2.DownloadingAppModel;
import app.util.AndroidUtils;
import app.util.FileLogger;

import appstore.db.AppStoreProfileDao;

import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;
import com.lordalia.DeviceUtils;
import com.lordalia.enterpriseppstore.service.EnterpriseAppStoreService;

import base.BaseFragment;
import listeners.AppStateListener;
import storeutil.AppInstallUtils;
import storeutil.DebugLog;
import storeutil.FileIdList;
import storeutil.NetworkUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class StoreTabFragment extends BaseFragment implements StoreAppsAdapter.ActionListener,
		AppStateListener {
	/**
	 * 180000 ms is three minutes; fetchDetails sends a new request only when more time than this
	 * has passed since lastFetchTime.
	 */
	private final static long APP_DATA_REQUEST_EXPIRY_PERIOD = 180000;
	// Debugging
	private static final String TAG = StoreTabFragment.class.getSimpleName();

	private ArrayList<DownloadingAppModel> apps;

	// view data
	private RecyclerView appsList;
	private ProgressBar progressBar;
	private StoreAppsAdapter appsAdapter;

	/**
	 * Zero lets the first fetchDetails call through, and profile updates reset it to zero to force
	 * the next request.
	 */
	private long lastFetchTime = 0;

	private LinearLayoutManager layoutManager;

	/**
	 * Package names in the order given by getSortedPackageNames. Their indexes are used directly
	 * as row positions in apps and the adapter, so both database reads must return the same order.
	 */
	private FileIdList packageNames;

	private LinearLayout emptyLayout;

	/**
	 * Re-reads the profiles and sorted names on every call. An empty store shows only the empty
	 * layout. Otherwise the spinner stays visible until applyDetails hides it: an empty details
	 * map triggers fetchDetails with all app ids, and a non-empty one is applied directly.
	 */
	private void loadApps(Map<String, DownloadingAppModel> detailsMap) {

		apps = AppStoreProfileDao.getAllAppProfiles(NixService.dbHelper
				.getReadableDatabase());
		packageNames = AppStoreProfileDao.getSortedPackageNames(NixService.dbHelper
				.getReadableDatabase());

		if (apps.size() == 0) {
			progressBar.setVisibility(View.GONE);
			appsList.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			appsList.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.INVISIBLE);
			if (detailsMap.size() == 0) {
				fetchDetails(AppStoreProfileDao.getAppIds(NixService.dbHelper
						.getReadableDatabase()));
			} else {

				applyDetails(detailsMap);
			}
		}

	}

	/**
	 * Details from the latest successful server response, keyed by package; applyDetails compares
	 * their version codes with the installed ones. The map is cleared only when a successful
	 * response arrives, so a failed request keeps the earlier entries.
	 */
	private HashMap<String, DownloadingAppModel> fetchedDetails;

	private void initViews(View view) {
		emptyLayout = (LinearLayout) view.findViewById(R.id.no_app_layout);
		fetchedDetails = new HashMap<String, DownloadingAppModel>();
		progressBar = (ProgressBar) view.findViewById(R.id.progressbar_blue);
		appsList = (RecyclerView) view.findViewById(R.id.recyclerview_parent);

		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		appsList.setLayoutManager(layoutManager);

	}

	private void startStoreService() {
		Intent is = new Intent(getActivity().getBaseContext(),
				EnterpriseAppStoreService.class);
		is.setAction(EnterpriseAppStoreService.actionGetTaskDetails);
		getActivity().startService(is);
	}

	/**
	 * Runs only while the fragment is attached. Each row is either replaced by the supplied detail
	 * for its package or given a state. An installed row gets flag 6 when its warning flag is 1;
	 * otherwise it gets 4, 7 or 2 from the version check, or 2 when no fetched detail exists. A
	 * row that is not installed gets 0.
	 */
	private void applyDetails(final Map<String, DownloadingAppModel> detailsMap) {

		if (getActivity() != null) {
			FileIdList installedPackageNames = AppInstallUtils
					.getInstalledPackageNames(getActivity());
			for (int i = 0; i < apps.size(); i++) {
				String packageName = apps.get(i).getAppPackage();

				if (detailsMap.containsKey(packageName)) {

					apps.set(i, detailsMap.get(packageName));
				} else if (installedPackageNames.contains(packageName)) {// if installed
					// The installed version name is set first; the branches below overwrite it
					// with the fetched name when the version codes differ.
					apps.get(i).setAppVersion(
							AppInstallUtils.getVersionName(packageName,
									getActivity()));
					if (!apps.get(i).getWarningFlag().equals("1")) {
						// Check for version
						if (fetchedDetails.containsKey(packageName)) {
							Integer local_version = AppInstallUtils.getVersionCode(packageName,
									getActivity());
							Integer global_version = new Integer(
									fetchedDetails.get(packageName)
											.getAppVersionCode());
							// For example, a fetched version code of 12 against an installed 10
							// gives flag 4, and 9 against 10 gives flag 7, which onUpdateClicked
							// turns into the downgrade dialog.
							if (global_version > local_version) {
								// update
								apps.get(i).setActionProgressFlag("4");
								apps.get(i).setAppVersion(
										fetchedDetails.get(packageName)
												.getAppVersion());
							} else if (global_version < local_version) {
								// lower version
								apps.get(i).setActionProgressFlag("7");
								apps.get(i).setAppVersion(
										fetchedDetails.get(packageName)
												.getAppVersion());
							} else {
								// same version
								apps.get(i).setActionProgressFlag("2");
							}

						} else {
							apps.get(i).setActionProgressFlag("2");
						}
					} else {
						apps.get(i).setActionProgressFlag("6");
					}

				} else {
					apps.get(i).setActionProgressFlag("0");
				}
			}

			// The list is rebuilt into a new adapter inside runOnUiThread, because this method is
			// also reached from the request callback.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressBar.setVisibility(View.INVISIBLE);
					int topVisibleItem = layoutManager.findFirstVisibleItemPosition();
					DebugLog.log(" * * * topVisibleItem * * * " + topVisibleItem);
					appsAdapter = new StoreAppsAdapter(StoreTabFragment.this, apps, getActivity());
					appsList.setAdapter(appsAdapter);
					// The first visible row is read before the adapter swap and restored after it.
					// If the list shrank below that row, for example top row 12 with 10 apps, the
					// list scrolls to the last row, 9.
					if (apps.size() >= topVisibleItem + 1) {
						layoutManager.scrollToPosition(topVisibleItem);
					} else {
						layoutManager.scrollToPosition(apps.size() - 1);
					}
				}
			});
		}
	}

	/**
	 * applies the local install states without fetched details
	 */
	private void applyLocalStates() {
		applyDetails(new HashMap<String, DownloadingAppModel>());
	}

	/**
	 * 
	 * @param app
	 */
	private void showDowngradeDialog(final DownloadingAppModel app) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(getString(R.string.app_degrade_warning));
		builder.setCancelable(true);
		builder.setTitle(app.getAppCategory());

		// With no icon string, or the text "null", the dialog has no icon; a decode that throws
		// falls back to download_icon.
		if (app.getAppIcon() != null && !app.getAppIcon().equals("null")) {

			try {
				byte[] decodedString = Base64.decode(app.getAppIcon(),
						Base64.DEFAULT);
				Bitmap decodedByte = BitmapFactory.decodeByteArray(
						decodedString, 0, decodedString.length);

				Drawable d = new BitmapDrawable(getResources(), decodedByte);
				builder.setIcon(d);

			} catch (Exception e) {
				builder.setIcon(R.drawable.download_icon);

			}

		}

		// The positive button opens the system uninstall screen for the installed app; cancel only
		// dismisses the dialog.
		builder.setPositiveButton(R.string.uninstall,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						uninstallApp(app);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * opens the system uninstall screen for an app
	 * @param app
	 */
	private void uninstallApp(final DownloadingAppModel app) {
		Uri packageUri = Uri.parse("package:"
				+ app.getAppPackage());
		// ACTION_UNINSTALL_PACKAGE is used from API 14 (Ice Cream Sandwich) on, and ACTION_DELETE
		// before it; FLAG_ACTIVITY_NEW_TASK starts the uninstaller in its own task.
		@SuppressLint("NewApi")
		Intent uninstallIntent = new Intent(
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Intent.ACTION_UNINSTALL_PACKAGE
						: Intent.ACTION_DELETE), packageUri);
		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(uninstallIntent);
	}

	
	/**
	 * Hands the model to the service under DebugLog.EXTRA_APP_MODEL, with the start-download
	 * action.
	 */
	private void startInstallService(DownloadingAppModel app) {
		Intent iInstall = new Intent(getActivity().getBaseContext(),
				EnterpriseAppStoreService.class);

		iInstall.setAction(EnterpriseAppStoreService.actionStartDownload);

		iInstall.putExtra(DebugLog.EXTRA_APP_MODEL, app);

		getActivity().startService(iInstall);
	}

	/**
	 * fetch the information against specified id from appstore
	 * @param appIds
	 */
	private void fetchDetails(FileIdList appIds) {

		// Inside the expiry window no request is sent, and only local states are applied at the
		// end. lastFetchTime is set before sending, so even a failed request blocks new ones for
		// three minutes.
		if (System.currentTimeMillis() - lastFetchTime > APP_DATA_REQUEST_EXPIRY_PERIOD) {
			lastFetchTime = System.currentTimeMillis();

			XmlSerializer eq = Xml.newSerializer();
			StringWriter wr = new StringWriter();
			try {

				eq.setOutput(wr);
				// The body is an XML Request element holding CustomerID, AppGUIDs, MsgType and
				// SubMsgType; endDocument closes the still-open Request tag before the flush.
				eq.startDocument(null, Boolean.valueOf(true));
				eq.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				eq.startTag(null, "Request");

				eq.startTag(null, "CustomerID");
				eq.text(NixSettings.getCustomerId());
				eq.endTag(null, "CustomerID");

			
				
				String appGUIDS = null;
				// The id list's string form loses its square brackets and all spaces, so a form
				// like "[a, b]" becomes "a,b".
				appGUIDS = appIds
						.toString()
						.replace("[", "").replace("]", "")
						.trim()
						.replaceAll(" ", "");

				eq.startTag(null, "AppGUIDs");
				eq.text(appGUIDS);
				eq.endTag(null, "AppGUIDs");

				eq.startTag(null, "MsgType");
				eq.text("Admission");
				eq.endTag(null, "MsgType");

				eq.startTag(null, "SubMsgType");
				eq.text("GetEAMAppDetails");
				eq.endTag(null, "SubMsgType");

				// end structure
				eq.endDocument();
				eq.flush();

				DeviceServiceRequest xmlBasedRequest = new DeviceServiceRequest(
						wr.toString());

				// Once the request is sent the method returns here, and the callback applies local
				// states itself after handling the response or its failure.
				xmlBasedRequest
						.send(new ResultListener() {
							@Override
							public void onComplete(
									DeviceServiceRequest.RequestResult result) {

								try {
									if (result != null && result.success) {
										if (result.response != null) {

											// The JSON under ResponseAppDetailsJSON lists apps;
											// each one is stored in fetchedDetails by package and
											// written back to its profile row.
											fetchedDetails.clear();

											Hashtable<String,List<String>> response = new Hashtable<String,List<String>>();

											DeviceUtils
													.parseResponse(
															response,
															result.response);

											String appData = DeviceUtils
													.getResponseValue(
															response,
															"ResponseAppDetailsJSON",
															0);

											AppDetailsResponse appDetailsResponse = AppDetailsResponse
													.fromJson(appData);

											if (appData != null
													&& !AndroidUtils
															.isNullOrEmpty(appData)) {

												for (int i = 0; i < appDetailsResponse.eamApplist
														.size(); i++) {
													fetchedDetails.put(
															appDetailsResponse.eamApplist
																	.get(i)
																	.getAppPackage(),
															appDetailsResponse.eamApplist
																	.get(i));
													
													AppStoreProfileDao
															.updateProfile(
																	appDetailsResponse.eamApplist
																			.get(i),
																	NixService.dbHelper
																			.getWritableDatabase());

												}

											}

										}

									}
								} catch (Exception e) {
									// Parsing or database errors are logged and do not stop
									// applyLocalStates from running below.
									FileLogger.logError(e);
								}

								applyLocalStates();

							}
						});

				return;
			} catch (Exception e) {
				DebugLog.log("***** result getAppsUpdateFromConsole Exception****** " + e.toString());
				FileLogger.logError(e);
			}

		}

		// Reached when the expiry window is still open or when building the request threw.
		applyLocalStates();
	}

	
	@Override
	public void onProgress(final String appId, final int progress) {
		DebugLog.log("*** progress" + progress);
		// An unknown package or a detached fragment drops the update.
		final int index = packageNames.indexOf(appId);
		if (getActivity() != null && index != -1) {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The visible row's bar is set directly, so progress shows without a rebind;
					// findViewByPosition returns null for rows off screen, and the model values
					// keep the amount either way.
					View item = layoutManager.findViewByPosition(index);
					if (item != null) {
						ProgressBar appProgress = (ProgressBar) item
								.findViewById(R.id.progressBarStoreTab);
						appProgress.setProgress(progress);
					}

					apps.get(index).setProgressAmount(
							progress);

					if (appsAdapter != null && index < appsAdapter.items.size()) {
						appsAdapter.items.get(index).setProgressAmount(
								progress);
					}
				}
			});
		}
	}

	/**
	 * check network availability and changes flag of app
	 * if flag is not already 1
	 */
	@Override
	public void onInstallClicked(View view, int position, ProgressBar progressBar) {

		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			if (!apps.get(position).getActionProgressFlag().equals("1")) {
				TextView textView = (TextView) view
						.findViewById(R.id.textViewInstallText);
				textView.setText(getResources().getString(
						R.string.installing));

				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);

				// Both apps and the adapter's items are updated, because onProgress and
				// onAppStoreEvent read and write rows in both by index.
				appsAdapter.items.get(position).setActionProgressFlag(
						"1");

				appsAdapter.items.get(position).setProgressAmount(0);

				apps.get(position).setActionProgressFlag(
						"1");

				apps.get(position).setProgressAmount(0);
				startInstallService(apps.get(position));
				appsAdapter.notifyItemChanged(position);
			}
		} else {
			NetworkUtils.showMessage(getResources().getString(
					R.string.network_warning), getActivity());
		}

	}

	/**
	 * check network availability and changes flag of app
	 */
	@Override
	public void onUpdateClicked(View view, int position,
			ProgressBar progressBar) {

		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			// Flag 7, which applyDetails sets when the server version code is lower than the
			// installed one, opens the downgrade dialog instead of starting a download.
			if (apps.get(position).getActionProgressFlag().equals("7")) {
				showDowngradeDialog(apps.get(position));
			} else {
				TextView textView = (TextView) view
						.findViewById(R.id.textViewInstallText);
				textView.setText(getResources().getString(
						R.string.updating));

				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);

				// Flag 5 marks an update in progress, and a later cancel event turns it back to 4.
				// Unlike onInstallClicked, this path does not call notifyItemChanged.
				appsAdapter.items.get(position).setActionProgressFlag(
						"5");

				appsAdapter.items.get(position).setProgressAmount(0);

				apps.get(position).setActionProgressFlag(
						"5");

				apps.get(position).setProgressAmount(0);
				startInstallService(apps.get(position));
			}
		} else {
			NetworkUtils.showMessage(getResources().getString(
					R.string.network_warning), getActivity());
		}
	}

	@Override
	public void onCancelClicked(final int position) {
		// Only progress is reset here; flags change in onAppStoreEvent when a cancel event names
		// this package.
		apps.get(position).setProgressAmount(0);
		appsAdapter.items.get(position).setProgressAmount(0);
		Intent cancelIntent = new Intent(getActivity()
				.getBaseContext(), EnterpriseAppStoreService.class);
		cancelIntent
				.setAction(EnterpriseAppStoreService.actionCancelDownload);

		cancelIntent.putExtra("packageName",
				apps.get(position).getAppPackage());
		getActivity().startService(cancelIntent);
	}

	/**
	 * handles events sent by the app store service
	 */
	@Override
	public void onAppStoreEvent(Intent intent) {

		// A download-start event carries the model, and its size is copied into the matching row.
		if (intent.getAction().equals(EnterpriseAppStoreService.actionDownloadStarted)) {
			DownloadingAppModel app = (DownloadingAppModel) intent
					.getExtras().getSerializable(DebugLog.EXTRA_APP_MODEL);
			int index = packageNames.indexOf(app
					.getAppPackage());
			if (index != -1) {

				apps.get(index).setAppSize(app.getAppSize());
				appsAdapter.items.get(index).setAppSize(
						app.getAppSize());
			}
		} else if (intent.getAction().equals(EnterpriseAppStoreService.actionInstallCompleted)
				|| intent.getAction().equals(EnterpriseAppStoreService.actionTaskFailed)
				|| intent.getAction().equals(
						EnterpriseAppStoreService.actionInstallUninstallAcknowledgement)) {

			// Completion, failure and acknowledgement all re-request task details from the
			// service.
			startStoreService();
		} else if (intent.getAction()
				.equals(EnterpriseAppStoreService.actionAppstoreProfileUpdate)) {

			// Clearing lastFetchTime makes the next fetchDetails call go to the server whatever
			// the expiry window. With no profiles left, the hosting activity is finished and no
			// request follows.
			lastFetchTime = 0;
			if (AppStoreProfileDao
					.countProfiles(NixService.dbHelper
							.getReadableDatabase()) == 0) {

				EnterpriseAppStoreService.unregisterListener(TAG);
				getActivity().finish();

				return;
			}

			startStoreService();
		}else if(intent.getAction().equals(EnterpriseAppStoreService.actionCancelDownload))
		{
			
			String appName =intent.getStringExtra("packageName");
			
			int index = packageNames.indexOf(appName);
			
			// states are reset only after the details request has expired
			if (index != -1 && appName.equals(apps.get(index).getAppPackage())
					&& System.currentTimeMillis() - lastFetchTime > APP_DATA_REQUEST_EXPIRY_PERIOD) {
			
				// A cancelled update (5) goes back to 4 and a cancelled install (1) back to 0;
				// both checks can never match, because the first leaves the flag at 4.
				if (apps.get(index).getActionProgressFlag().equals("5") ) {
					apps.get(index).setActionProgressFlag("4");
					appsAdapter.items.get(index).setActionProgressFlag("4");
					
				}
				if (apps.get(index).getActionProgressFlag().equals("1") ) {
					apps.get(index).setActionProgressFlag("0");
					appsAdapter.items.get(index).setActionProgressFlag("0");
					
				}
				appsAdapter.notifyItemChanged(index);
			}
			
			startStoreService();
		}
	}

	/**
	 * uninstalls the app at the given position and changes its flag
	 */
	@Override
	public void onUninstallClicked(View view, int position,
			ProgressBar progressBar) {
		String packageName = apps.get(position).getAppPackage();

		// Flag 2 and zero progress are set before the system uninstall screen opens, and the row
		// is not rebound here.
		appsAdapter.items.get(position).setActionProgressFlag("2");
		appsAdapter.items.get(position).setProgressAmount(0);

		apps.get(position).setActionProgressFlag("2");
		apps.get(position).setProgressAmount(0);

		uninstallApp(apps.get(position));
	}

	@Override
	public void onDetailsLoaded(Map<String, DownloadingAppModel> detailsMap) {
		// Details delivered by the service go straight to loadApps, which applies them directly
		// when the map is non-empty.
		loadApps(detailsMap);
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
	}// onActivityCreated

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.store_tab_recyclerview,
				container, false);

		initViews(view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EnterpriseAppStoreService.unregisterListener(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();

		EnterpriseAppStoreService.unregisterListener(TAG);

	}

	@Override
	public void onResume() {
		super.onResume();

		EnterpriseAppStoreService.registerListener(TAG, this);

		// Each resume re-registers, undoing the unregister in onPause, and asks the service for
		// task details.
		startStoreService();

	}

	
}
