/*
 * Shows the details screen for one store app and runs its install, update, downgrade and uninstall
 * buttons. onCreateView takes the app model from a static field and then binds the views;
 * refreshViews turns the model's string action flag into which button layouts are visible and
 * which label they show. While the fragment is resumed it is registered as a listener with the app
 * store service. Progress callbacks move the bar, and store events trigger service refreshes or a
 * fresh state check. When a details map lacks the app, a details request to the console, limited
 * to once every two minutes, fills latestApp, which resolveAppState compares version codes
 * against.
 */
package app.details;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import base.BaseFragment;
import storeutil.AppInstallUtils;
import storeutil.DebugLog;
import storeutil.NetworkUtils;
import app.jobs.DeviceServiceRequest;
import app.jobs.ResultListener;
import listeners.AppStateListener;
import app.model2.AppDetailsResponse;
import app.model2.DownloadingAppModel;
import app.util.AndroidUtils;
import app.util.FileLogger;

import appstore.db.AppStoreProfileDao;

import com.lordalia.NixSettings;
import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.R;
import com.lordalia.enterpriseppstore.service.EnterpriseAppStoreService;

import java.io.StringWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * this fragment is responsible to display details of an application of the store
 * it handles events of install update and uninstall application for store tab app
 *
 *  responsible for gathering latest details of app, gathers updated details of app from {@link AppStateListener#onAppStoreEvent(Intent)}
 *  and {@link AppStateListener#onDetailsLoaded(Map)}.
 *  For updating downloading/installing progress it implements {@link AppStateListener#onProgress(String, int)}
 * */
public class AppDetailsFragment extends BaseFragment implements AppStateListener {
    /**
     * Key for registering and unregistering this fragment with the app store service. Every
     * instance of this class uses the same string, so a later registration under this key meets
     * the earlier one's.
     */
    private final String tag = AppDetailsFragment.class.getSimpleName();

    /**
     * current app shown by this screen
     * */
    private DownloadingAppModel app;

    private TextView titleView, descriptionView, categoryView ,versionView,warningView,waitingText;
    private ImageView iconView ,cancelButton;
    private ProgressBar progressBar;
    private RelativeLayout installLayout, uninstallLayout, updateLayout, progressLayout;
    /**
     * Button labels indexed by the numeric value of the action flag, so flag "5" reads element 5.
     * The array must have an entry for every flag value that refreshViews can reach.
     */
    private String[] progressTexts;
    /**
     * {@link DownloadingAppModel} refreshed from the console's app details response
     * */
    private DownloadingAppModel latestApp = null;
    /**
     * Time of the last app details request
     * */
    private long lastRequestTime = 0;


    /**
     * The current app is looked up in the given map and assigned to {@link #app}.
     *
     * @param appsMap contains available apps based on event and console response
     * */
    private void refreshFromMap(Map<String, DownloadingAppModel> appsMap) {
            // Callbacks can arrive after the fragment is detached; with no activity, nothing is
            // touched.
            if (getActivity() != null) {
                // Callers must pass a map that holds the current package; onDetailsLoaded checks
                // containsKey before calling here.
                app = appsMap.get(app.getAppPackage());
                progressBar.setProgress(app.getProgressAmount());
                refreshViews();
            }
    }

    /**
     * verifies the app state to check if it is installed or not on the device.
     * It also stores the installed or latest app version
     * */
    private void resolveAppState() {
        if (getActivity() != null) {
            // Installed state is read from the device, not from the model, so a change made
            // outside this screen, such as an uninstall, is picked up here.
            if(AppInstallUtils.isInstalled(app.getAppPackage(), getActivity())){
                // A warning-flagged installed app always gets flag "6", which shows uninstall plus
                // the warning text, whatever versions are known. Its version line shows the
                // installed version name.
                if(app.getWarningFlag().equals("1")){
                    app.setActionProgressFlag("6");
                    String appVersion = AppInstallUtils.getInstalledVersionName(app.getAppPackage(), getActivity()); app.setAppVersion(appVersion);
                }else {
                    if (latestApp != null) {
                        Integer installedVersionCode = AppInstallUtils.getInstalledVersionCode(app.getAppPackage(), getActivity());
                        // The console's version code arrives as text and is trimmed before
                        // parsing. For example, latest " 12" against installed 10 gives 12 > 10,
                        // so the flag becomes "4" (update offered) and the version line shows the
                        // latest version name.
                        Integer latestVersionCOde = new Integer(latestApp.getAppVersionCode().trim());
                        if (latestVersionCOde > installedVersionCode) {
                            app.setActionProgressFlag("4");
                            String appVersion =  latestApp.getAppVersion(); app.setAppVersion(appVersion);
                        } else if (latestVersionCOde < installedVersionCode) {
                            // A console version lower than the installed one gives flag "7". That
                            // flag shows the update button, but startUpdate then opens the
                            // downgrade dialog instead of downloading.
                            app.setActionProgressFlag("7");
                            String appVersion =  latestApp.getAppVersion(); app.setAppVersion(appVersion);
                        } else {
                            // Equal version codes mean the app is current: flag "2" shows only
                            // uninstall, with the installed version name.
                            app.setActionProgressFlag("2");
                            String appVersion = AppInstallUtils.getInstalledVersionName(app.getAppPackage(), getActivity()); app.setAppVersion(appVersion);
                        }
                    } else if (app.getActionProgressFlag().equals("4") || app.getActionProgressFlag().equals("5")) {
                        // no newer details fetched while an update is available or in progress: keep the current state
                    } else {
                        app.setActionProgressFlag("2");
                        String appVersion = AppInstallUtils.getInstalledVersionName(app.getAppPackage(), getActivity()); app.setAppVersion(appVersion);
                    }
                }
            } else {
                // app isn't installed: close this screen if it is flagged with a warning, else offer install
                if (app.getWarningFlag().equals("1")) {
                    getActivity().finish();
                }else {
                    app.setActionProgressFlag("0");
                }
            }
            refreshViews();
        }
    }

    /**
     * Hook invoked on every button click, does nothing
     * */
    private void onActionClick(View view) {
    }


    /**
     * sets title, icon, description, progressbar and corresponding views for all different cases.
     * */
    private void refreshViews(){
        String pendingString = getString(R.string.pending);
        // The icon is a Base64 string; both null and the literal text "null" skip decoding and
        // leave the current image in place.
        if (  app.getAppIcon() != null && !app.getAppIcon().equals("null")) {

			byte[] decodedString = Base64.decode(app.getAppIcon(), Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			iconView.setImageBitmap(decodedByte);
        }
        titleView.setText(app.getAppCategory());
        descriptionView.setText(Html.fromHtml(app.getAppDescription()));

        categoryView.setText("Category: " +  app.getAppTitle());

        versionView.setText("Version: " + app.getAppVersion());

        // Hidden by default on every refresh; only the in-progress flags "1" and "5" turn it back
        // on below.
        progressLayout.setVisibility(View.GONE);


        // Update views and buttons according to current state of app
        TextView txtTemp = null;

        // Flag to layout mapping: "0" install; "1" install with progress; "2"/"3" uninstall;
        // "4"/"7" uninstall and update; "5" update with progress; "6" uninstall with warning. The
        // label view is always looked up inside the layout being shown.
        if (app.getActionProgressFlag().equals("0")) {
            installLayout.setVisibility(View.VISIBLE);
            uninstallLayout.setVisibility(View.INVISIBLE);
            updateLayout.setVisibility(View.INVISIBLE);
            warningView.setVisibility(View.INVISIBLE);
            txtTemp = (TextView) installLayout.findViewById(R.id.textViewInstallText);
        } else if (app.getActionProgressFlag().equals("1")) {
            installLayout.setVisibility(View.VISIBLE);
            uninstallLayout.setVisibility(View.INVISIBLE);
            updateLayout.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            warningView.setVisibility(View.INVISIBLE);
            txtTemp = (TextView) installLayout.findViewById(R.id.textViewInstallText);
        } else if (app.getActionProgressFlag().equals("2") || app.getActionProgressFlag().equals("3")) {
            installLayout.setVisibility(View.INVISIBLE);
            uninstallLayout.setVisibility(View.VISIBLE);
            updateLayout.setVisibility(View.INVISIBLE);
            warningView.setVisibility(View.INVISIBLE);
            txtTemp = (TextView) uninstallLayout.findViewById(R.id.textViewInstallText);
        } else if (app.getActionProgressFlag().equals("4") || app.getActionProgressFlag().equals("7")) {
            installLayout.setVisibility(View.INVISIBLE);
            uninstallLayout.setVisibility(View.VISIBLE);
            updateLayout.setVisibility(View.VISIBLE);
            warningView.setVisibility(View.INVISIBLE);
            txtTemp = (TextView) updateLayout.findViewById(R.id.textViewInstallText);
        } else if (app.getActionProgressFlag().equals("5")) {
            installLayout.setVisibility(View.INVISIBLE);
            uninstallLayout.setVisibility(View.INVISIBLE);
            updateLayout.setVisibility(View.VISIBLE);
            warningView.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            txtTemp = (TextView) updateLayout.findViewById(R.id.textViewInstallText);
        } else if (app.getActionProgressFlag().equals("6")) {
            installLayout.setVisibility(View.INVISIBLE);
            uninstallLayout.setVisibility(View.VISIBLE);
            updateLayout.setVisibility(View.INVISIBLE);
            warningView.setVisibility(View.VISIBLE);
            txtTemp = (TextView) uninstallLayout.findViewById(R.id.textViewInstallText);
        }

        // The flag string is parsed as an integer and used as the index into progressTexts to pick
        // the label.
        txtTemp.setText(progressTexts[new Integer(app.getActionProgressFlag()).intValue()]);
    }

    private void updateWaitingText(){
        // Only the in-progress flags "1" and "5" have a waiting line to update. When progress is
        // still 0, the line reads pending if online and waiting for network if offline. Once bytes
        // have arrived, it shows the formatted progress, with the network note appended when
        // offline.
        if(app.getActionProgressFlag().equals("1") || app.getActionProgressFlag().equals("5")){
            boolean isOnline = NetworkUtils.isOnline(getActivity());
            String pendingString = (isOnline ? getString(R.string.pending) :  getString(R.string.waiting_for_network));
            if (app.getProgressAmount() != 0){
                String appended = isOnline ? "" : getString(R.string.waiting_for_network);
                pendingString =  formatProgress(app.getProgressAmount()) + "  " + appended;
            }
            waitingText.setText(pendingString);
        }
    }


    private void loadArguments() {
        // The model comes from a static field, not from the arguments bundle. That field must
        // therefore be set before onCreateView runs, since bindViews calls refreshViews, which
        // reads app.
        app = DebugLog.currentApp;
		
		Bundle bundle = getArguments();
    }

    /**
     * App Details Update request for app
     *
     * @param appGuid App GUID whose details update is requested from console
     *
     * */
    private void requestAppDetails(String appGuid) {

        // Two minutes is 2 * 60 * 1000 = 120000 ms. A call 90 seconds after the last request skips
        // the network and goes straight to resolveAppState with whatever latestApp holds.
        if (System.currentTimeMillis() - lastRequestTime > (2 * 60 * 1000)) {
            // The time is recorded before the request is sent, so a failing request still blocks
            // repeats for the full window.
            lastRequestTime = System.currentTimeMillis();
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            try {
                serializer.setOutput(writer);
                // XmlPull startDocument takes the encoding, left null here, and the standalone
                // flag, set to true. The tags written below form one Request element holding the
                // customer id, the app GUID and the message type and subtype.
                serializer.startDocument(null, Boolean.valueOf(true));
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                serializer.startTag(null, "Request");
                serializer.startTag(null, "CustomerID");
                serializer.text(NixSettings.getCustomerId());
                serializer.endTag(null, "CustomerID");
                serializer.startTag(null, "AppGUIDs");
                serializer.text(appGuid);
                serializer.endTag(null, "AppGUIDs");
                serializer.startTag(null, "MsgType");
                serializer.text("Admission");
                serializer.endTag(null, "MsgType");

                serializer.startTag(null, "SubMsgType");
                serializer.text("GetEAMAppDetails");
                serializer.endTag(null, "SubMsgType");

                serializer.endDocument();
                serializer.flush();
                DeviceServiceRequest request = new DeviceServiceRequest(writer.toString());
                DebugLog.log("*****  getAppsUpdateFromConsole executeRequest writer" + writer.toString());
                // The listener runs when the request completes and does not check whether the
                // fragment is still attached. Only sendServiceRefresh guards against a missing
                // activity.
                request.send(new ResultListener() {

                    @Override
                    public void onComplete(DeviceServiceRequest.RequestResult result) {
                        DebugLog.log("*****  getAppsUpdateFromConsole result " + result.toString());
                        try {
                            if (result.success) {
                                if (result.response != null) {
                                    latestApp = null;
                                    Hashtable<String, List<String>> targetApps = new Hashtable<String, List<String>>();
                                    DeviceUtils.parseResponse(targetApps, result.response);
                                    // The parsed response is a map from tag name to a list of
                                    // values; the JSON payload is the first value under
                                    // ResponseAppDetailsJSON.
                                    String strJson = DeviceUtils.getResponseValue(targetApps,"ResponseAppDetailsJSON" , 0);
                                    AppDetailsResponse response1 = AppDetailsResponse.fromJson(strJson);

                                    if (strJson != null && !AndroidUtils.isNullOrEmpty(strJson)) {
                                        if (response1.eamApplist.size() != 0) {
                                            // Only the first entry of the returned list is used,
                                            // since the request names a single GUID.
                                            latestApp = response1.eamApplist.get(0);

                                            // The fetched model is also written to the store
                                            // profile table, so later reads of the profile see the
                                            // console's latest details.
                                            AppStoreProfileDao.updateProfile(response1.eamApplist.get(0), NixService.dbHelper.getWritableDatabase());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            FileLogger.logError(e);
                        }

                        // Runs after both success and failure, asking the service for task details
                        // again. If the package is still missing from what onDetailsLoaded
                        // receives, the two-minute window turns the next call into resolveAppState
                        // rather than another request.
                        sendServiceRefresh();
                    }
                });

            } catch (Exception e) {
                // If building or sending the request throws, the screen is still brought up to
                // date from the device state and latestApp.
                resolveAppState();
                FileLogger.logError(e);
            }
        } else {
            resolveAppState();
        }
    }

    /**
     * The app size is a byte count in a string, converted to megabytes before scaling by the
     * percentage. For example, with a size of 50 MB and progress 40, downloaded is 40 / 100 * 50 =
     * 20, and the text ends with " MB (40%)".
     */
    private String formatProgress(int progress){
        String appSize = app.getAppSize();
        double appSizeMb = NetworkUtils.bytesToMb(new Long(appSize));
        double downloaded = ((double) progress / (double) 100) * appSizeMb;
        return  NetworkUtils.formatSize(downloaded, 1)+ "/" + NetworkUtils.formatSize(appSizeMb, 1) + " MB (" + progress + "%)";
    }


    private void bindViews(View rootView) {
        categoryView = (TextView) rootView.findViewById(R.id.app_category);
        versionView = (TextView) rootView.findViewById(R.id.app_Version);
        titleView = (TextView) rootView.findViewById(R.id.title_app_store);
        warningView = (TextView) rootView.findViewById(R.id.textViewWarning);
        waitingText = (TextView) rootView.findViewById(R.id.textViewWaitingForNetwork);
        descriptionView = (TextView) rootView.findViewById(R.id.description);
        iconView = (ImageView) rootView.findViewById(R.id.app_store_icon_netwrk_img);
        cancelButton = (ImageView) rootView.findViewById(R.id.image_button_cancel);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarStoreTab);
        // Labels are loaded here, before refreshViews at the end of this method needs them.
        progressTexts = getResources().getStringArray(R.array.progressText);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.relative_progress);
        installLayout = (RelativeLayout) rootView.findViewById(R.id.relative_install_button);
        uninstallLayout = (RelativeLayout) rootView.findViewById(R.id.relative_uninstall_button);
        updateLayout = (RelativeLayout) rootView.findViewById(R.id.relative_update_button);
        warningView.setVisibility(View.INVISIBLE);



        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each button runs the shared click hook first and then its own action.
                onActionClick(v);
                cancelDownload();
            }
        });

        installLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onActionClick(v);

                startInstall(v, progressBar);
            }
        });
        uninstallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(v);
                startUninstall(v, progressBar);
            }
        });
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(v);
                startUpdate(v, progressBar);
            }
        });
        // Draws the initial state. This needs app to be set already, which onCreateView ensures by
        // calling loadArguments before this method.
        refreshViews();

    }

    /**
     *
     * @return App details Fragment using bundle as arguments
     * */
    public static AppDetailsFragment newInstance(Bundle bundle){
        // The bundle is stored as the fragment's arguments, but loadArguments reads the model from
        // the static field, not from the bundle.
        AppDetailsFragment fragment = new AppDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    private void cancelDownload(){
        // The local progress is cleared before the service is asked to cancel the download for
        // this package name. The flag itself is only reset when the cancel event arrives in
        // onAppStoreEvent.
        app.setProgressAmount(0);
        Intent startIntent = new Intent(getActivity().getBaseContext(), EnterpriseAppStoreService.class);
        startIntent.setAction(EnterpriseAppStoreService.actionCancelDownload);
        startIntent.putExtra("packageName", app.getAppPackage());
        getActivity().startService(startIntent);
    }

    private void startInstall(View v, ProgressBar progressBar) {

		FileLogger.logInfo("onInstallClicked");
        // Offline clicks only show a toast; the flag and the view stay unchanged. When online, the
        // view is switched to the installing state at once, with flag "1" and progress 0, before
        // the service reports back.
        if(NetworkUtils.isOnline(getActivity())) {
            ((TextView) v.findViewById(R.id.textViewInstallText)).setText(getResources().getString(R.string.installing));
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            app.setActionProgressFlag("1");
            app.setProgressAmount(0);
            waitingText.setVisibility(View.VISIBLE);
            String pendingString = getString(R.string.pending);
            waitingText.setText(pendingString);
            startInstallService(app);
        }else{
            NetworkUtils.showToast(getResources().getString(R.string.network_warning), getActivity());
        }
    }

    /**
     * Opens the system uninstall screen for the current app
     *
     * */
    private void startUninstall(View v, ProgressBar progressBar) {
        // The view and progress bar are not used; uninstall goes straight to the system screen.
        DownloadingAppModel currentApp = app;
        launchUninstall(currentApp);
    }

    private void startUpdate(View v, ProgressBar progressBar) {
        if (NetworkUtils.isOnline(getActivity())) {
            // Flag "7" means the console version is older than the installed one. A downgrade
            // cannot be installed over the current app, so the dialog offers to uninstall first.
            if (app.getActionProgressFlag().equals("7")) {
                showDowngradeDialog(app);
            } else {
                ((TextView) v.findViewById(R.id.textViewInstallText)).setText(getResources().getString(R.string.updating));
                progressLayout.setVisibility(View.VISIBLE);
                // Uninstall is hidden while an update runs; flag "5" keeps it hidden on the next
                // refreshViews as well.
                uninstallLayout.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
                app.setActionProgressFlag("5");
                app.setProgressAmount(0);
                waitingText.setVisibility(View.VISIBLE);
                String pendingString = getString(R.string.pending);
                waitingText.setText(pendingString);
                startInstallService(app);
            }
        } else {
            NetworkUtils.showToast(getResources().getString(R.string.network_warning), getActivity());
        }
    }



    private void sendServiceRefresh() {
        if (getActivity() != null) {
            Intent startIntent = new Intent(getActivity().getBaseContext(), EnterpriseAppStoreService.class);
            // Asks the service for task details. Its answers arrive through the listener methods
            // below while this fragment is registered.
            startIntent.setAction(EnterpriseAppStoreService.actionGetTaskDetails);
            getActivity().startService(startIntent);
        }
    }

    private void showDowngradeDialog(final DownloadingAppModel currentApp) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog = alertDialog.setMessage(getString(R.string.app_degrade_warning));
        alertDialog = alertDialog.setCancelable(true);
        alertDialog = alertDialog.setTitle(currentApp.getAppCategory());

        // With no usable icon string the dialog has no icon. A decode that throws falls back to
        // the bundled download icon.
        if (currentApp.getAppIcon() != null && !currentApp.getAppIcon().equals("null")) {
            try {
                byte[] decodedString = Base64.decode(currentApp.getAppIcon(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), decodedByte);
                alertDialog = alertDialog.setIcon(drawable);
            }catch(Exception e) {
                alertDialog = alertDialog.setIcon(R.drawable.download_icon);
            }
        }


        alertDialog = alertDialog.setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The dialog is closed before the system uninstall screen opens for the same
                // package.
                launchUninstall(currentApp);
            }
        });

        alertDialog = alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }


    private void launchUninstall(DownloadingAppModel currentApp) {
        Uri packageURI = Uri.parse("package:" + currentApp.getAppPackage());
        Intent uninstallIntent = null;
        // ACTION_UNINSTALL_PACKAGE exists from API 14 (Ice Cream Sandwich); older devices use
        // ACTION_DELETE with the same package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
        } else {
            uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        }
        // Starts the uninstall screen in a new task rather than in this activity's back stack.
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(uninstallIntent);
    }

    /**
     * @param app {@link DownloadingAppModel} instance sent, and the corresponding event is triggered for this app
     * */
    private void startInstallService(DownloadingAppModel app) {
        Intent startIntent = new Intent(getActivity().getBaseContext(), EnterpriseAppStoreService.class);
        startIntent.setAction(EnterpriseAppStoreService.actionStartDownload);
        // The whole model travels as an extra under the same key that onAppStoreEvent reads back
        // with getSerializable.
        startIntent.putExtra(DebugLog.EXTRA_APP_MODEL, app);
        getActivity().startService(startIntent);
    }

    @Override
    public void onProgress(final String appPackage, final int progress) {
        DebugLog.log("*** progress" + progress);
        if (getActivity() != null) {
            // Progress for other packages is ignored. The update is posted to the UI thread
            // because views may only be changed there, and the callback may arrive on another
            // thread.
            if (app.getAppPackage().equals(appPackage)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(progress);
                        app.setProgressAmount(progress);
                        waitingText.setText(formatProgress(progress));
                    }
                });
            }
        }
    }

    @Override
    public void onAppStoreEvent(Intent intent) {

        // Download started: only the app size is copied, so formatProgress can use the size
        // reported by the service. An event for another package falls through to the end of the
        // method.
        if (intent.getAction().equals(EnterpriseAppStoreService.actionDownloadStarted)) {
            DownloadingAppModel fetchedApp = (DownloadingAppModel) intent.getExtras().getSerializable(DebugLog.EXTRA_APP_MODEL);
            if (fetchedApp.getAppPackage().equals(app.getAppPackage())) {
                app.setAppSize(fetchedApp.getAppSize());
                return;
            }
        }else if (intent.getAction().equals(EnterpriseAppStoreService.actionInstallCompleted) || intent.getAction().equals(EnterpriseAppStoreService.actionTaskFailed) || intent.getAction().equals(EnterpriseAppStoreService.actionInstallUninstallAcknowledgement)) {
            // Install finished, task failed or install/uninstall acknowledged: the service is
            // asked again, and its details answer redraws the screen.
            sendServiceRefresh();

        }else if(intent.getAction().equals(EnterpriseAppStoreService.actionAppstoreProfileUpdate)){
            // The profile changed, so the two-minute limit is cleared. If the app is no longer in
            // the stored profile, the listener is removed and the screen closes instead of
            // refreshing.
            lastRequestTime = 0;
            boolean exist = AppStoreProfileDao.existsByPackageName(app.getAppPackage(), NixService.dbHelper.getReadableDatabase());
            if (!exist) {
                if (getActivity() != null) {
                    EnterpriseAppStoreService.unregisterListener(tag);
                    getActivity().finish();
                }
                return;
            }
            sendServiceRefresh();
        }else if(intent.getAction().equals(EnterpriseAppStoreService.actionCancelDownload)){
            sendServiceRefresh();
            // The state is re-resolved only for this package and only when no details request went
            // out in the last two minutes. An interrupted update, flag "5", goes back to "4" so
            // the update button is offered again.
            if(intent.getStringExtra("packageName").equals(app.getAppPackage()) && (System.currentTimeMillis() - lastRequestTime > (2*60*1000))) {
                    if (app.getActionProgressFlag().equals("5")) {
                        app.setActionProgressFlag("4");
                    }
                    resolveAppState();
            }
            return;
        }else if(intent.getAction().equals(EnterpriseAppStoreService.actionNetworkStateChange)){
            // Connectivity changed; the waiting line switches between the pending and
            // waiting-for-network texts.
            updateWaitingText();
        }
    }

    @Override
    public void onDetailsLoaded(Map<String, DownloadingAppModel> appsMap) {
        // If the service's map holds this package, it replaces the model directly. Otherwise the
        // console is asked for details, which is subject to the two-minute limit.
        if (appsMap.containsKey(app.getAppPackage())) {
            app = appsMap.get(app.getAppPackage());
            refreshFromMap(appsMap);

        } else {
            requestAppDetails(app.getGuid());
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_app_details_ui, container, false);
        // Model first, views second: bindViews draws the model through refreshViews.
        loadArguments();
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here and in onPause, with registration only in onResume, means events
        // reach this fragment only while it is in the foreground.
        EnterpriseAppStoreService.unregisterListener(tag);
    }

    @Override
    public void onPause() {
        super.onPause();
        EnterpriseAppStoreService.unregisterListener(tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        EnterpriseAppStoreService.registerListener(tag, this);
        // Registration comes before the refresh, so the service's answer can reach this fragment.
        // The waiting line is then brought up to date for the current network state.
        sendServiceRefresh();
        updateWaitingText();
    }
}
