package listeners;

import android.content.Intent;

import app.model2.DownloadingAppModel;

import java.util.Map;

/**
 * What EnterpriseAppStoreService tells the app store screens registered with it: download
 * progress, its events (the intent it handled or sends), and its queue of apps by package name.
 */
public interface AppStateListener {

    void onProgress(String packageName, int progress);

    void onAppStoreEvent(Intent intent);

    void onDetailsLoaded(Map<String, DownloadingAppModel> apps);
}
