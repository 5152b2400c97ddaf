/*
 * Reacts to connectivity broadcasts by making sure the services are running, applying the mobile
 * data policy when the active network is mobile, and telling the enterprise app store and EFSS
 * services about the change. The policy path checks the context, phone hardware and current thread
 * name, then asks shouldApplyMobileDataPolicy before reading the stored mobile data setting. On
 * Knox-enabled devices the setting is also passed to the service provider as a numeric state. Both
 * policy methods are static synchronized, so they share the class lock and calls from different
 * threads run one at a time.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lordalia.efss.service.EFSSTaskService;
import com.lordalia.enterpriseppstore.service.EnterpriseAppStoreService;
import app.datausage.DataUsageController;
import wear.util.WearLog;
import threads.ThreadCleaner;
import app.util.AndroidUtils;
import app.util.FileLogger;

/**
 * This class apply Mobile data settings based on the device admin/network changes.
 */
public class MobileConnectivityReceiver extends BroadcastReceiver {

    /** Applies Mobile data settings, It's a synchronized function */
    public synchronized static void applyMobileDataPolicy() {

        WearLog.debugStart();

        // Uses the stored application context rather than a receiver context; if that context is
        // null, the method only logs.
        Context context = NixSettings.appContext;
        if (context != null) {
            applyMobileDataPolicyForContext(context);
        } else {
            WearLog.debugInfo("Unable to apply mobile data policy 1");
        }

        WearLog.debugEnd();

    }

    /** Applies Mobile Data settings, passed through 'context' object */
    private static synchronized void applyMobileDataPolicyForContext(Context context){
        WearLog.debugStart();
        // Skipped when there is no context, no phone hardware, or ThreadCleaner reports a blank
        // thread name.
        if (context == null || !DeviceUtils.hasPhoneHardware(context) || DeviceUtils.isBlank(ThreadCleaner.getCurrentThreadName())) {
            WearLog.debugInfo("Unable to apply mobile data policy 2");
        } else {
            try{
                if(shouldApplyMobileDataPolicy(context)){
                    boolean disableMobileData = false;
                    if(NixSettings.instance.isKnoxEnabled()){
                        String mobileData = NixSettings.getMobileData();
                        // Knox state: "true" in any letter case gives 1, "false" gives 2, and
                        // blank or any other value gives 0.
                        int dataType = 0;
                        if(!AndroidUtils.isBlank(mobileData)){
                            if(mobileData.equalsIgnoreCase("true")){
                                dataType = 1;
                            }else if(mobileData.equalsIgnoreCase("false")){
                                dataType = 2;
                            }
                        }
                        NixApplication.getServiceProvider(context).setMobileDataState(dataType);
                        // parseBoolean turns any value other than "true" into false, so a blank
                        // setting passes false on.
                        disableMobileData = Boolean.parseBoolean(mobileData);
                    }else{
                        disableMobileData = Boolean.parseBoolean(NixSettings.getMobileData());
                    }
                    setMobileDataEnabled(context,disableMobileData);
                }
            }catch(Exception ex){
                FileLogger.logError(ex);
            }
        }
        WearLog.debugEnd();
    }

    /**
     * Check's whether we need to apply mobile data policy
     * @param context Context (Application)
     * @return always false
     */
    private static boolean shouldApplyMobileDataPolicy(Context context) {
        return false;
    }

    @SuppressWarnings("unused")
    private static void setMobileDataEnabled(Context context, boolean enable) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WearLog.debugStart();

        DeviceUtils.startServiceIfEnabled(context);
        NixService.ensureStarted(context);

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network skips the policy step, but the
        // service notifications below still run.
        NetworkInfo info = connManager != null ? connManager.getActiveNetworkInfo() : null;

        if ((info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE)) {
            applyMobileDataPolicy();
            DataUsageController.updateDataBlockState();
        }

		// Both services are started on every broadcast, whatever the network type.
		Intent intentEnterpriseStoreSvc = new Intent(context, EnterpriseAppStoreService.class);
        intentEnterpriseStoreSvc.setAction(EnterpriseAppStoreService.actionNetworkStateChange);
        context.startService(intentEnterpriseStoreSvc);

        Intent intentEFSSSvc = new Intent(context, EFSSTaskService.class);
        intentEFSSSvc.setAction(EFSSTaskService.ACTION_NETWORK_STATE_CHANGE);
        context.startService(intentEFSSSvc);

        WearLog.debugEnd();
    }
}
