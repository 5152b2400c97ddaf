/*
 * Shows two four-column grids on the home tab: apps installed on the device, and web apps read
 * from the profile database as type-one profiles. onResume registers the fragment with
 * EnterpriseAppStoreService under TAG and reloads. onPause and onDestroy unregister it, so
 * profile-update broadcasts trigger reloads only while it is registered. Each reload queries both
 * sources again, toggles section visibility, and sets a new AppTileAdapter on each non-empty grid.
 */
package com.lordalia.enterpriseppstore.enterprisemainscreen.storetab;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordalia.NixService;
import com.lordalia.R;
import base.BaseFragment;
import listeners.AppStateListener;
import app.model2.DownloadingAppModel;
import com.lordalia.enterpriseppstore.profiledb.AppStoreProfileDao;
import com.lordalia.enterpriseppstore.service.EnterpriseAppStoreService;
import storeutil.AppInstallUtils;

import java.util.ArrayList;
import java.util.Map;

public class HomeAppsFragment extends BaseFragment implements AppStateListener {

    /**
     * This is the key under which the fragment registers with and unregisters from
     * EnterpriseAppStoreService.
     */
    private static final String TAG = "a";

    private TextView notInstallText,noMobileAppsText,noWebAppsText;
    private RecyclerView mobileAppsList, webAppsList;
    private LinearLayout noAppLayout,webAppsLayout,mobileAppsLayout;
    private void bindViews(View v) {
        notInstallText = (TextView) v.findViewById(R.id.not_install_app_text);
        noWebAppsText = (TextView) v.findViewById(R.id.textViewNoWebApps);
        noMobileAppsText = (TextView) v.findViewById(R.id.textViewNoMobileApps);
        noAppLayout = (LinearLayout) v.findViewById(R.id.no_app_layout);
        webAppsLayout = (LinearLayout) v.findViewById(R.id.linearWebApps);
        mobileAppsLayout = (LinearLayout) v.findViewById(R.id.linearMobileApps);

        mobileAppsList = (RecyclerView) v.findViewById(R.id.recyclerviewMoblieApps);
        webAppsList = (RecyclerView) v.findViewById(R.id.recyclerviewWebApps);

        // A fixed size lets RecyclerView skip re-measuring itself when its item contents change.
        mobileAppsList.setHasFixedSize(true);
        webAppsList.setHasFixedSize(true);

        // Each grid shows four columns per row, and each gets its own layout manager because a
        // RecyclerView cannot share one.
        GridLayoutManager gridLayoutModile = new GridLayoutManager(getContext(), 4);
        gridLayoutModile.setOrientation(1);
        mobileAppsList.setLayoutManager(gridLayoutModile);
        GridLayoutManager gridLayoutWeb = new GridLayoutManager(getContext(), 4);
        gridLayoutWeb.setOrientation(1);
        webAppsList.setLayoutManager(gridLayoutWeb);
    }
    private void loadApps() {
        final ArrayList<DownloadingAppModel> mobileApps = AppInstallUtils.getInstalledApps(getActivity().getApplicationContext());
        // The database is reached through NixService's static helper, which must already be set
        // when this runs.
        final ArrayList<DownloadingAppModel> webApps = AppStoreProfileDao.loadAppTypeOneProfiles(NixService.dbHelper.getReadableDatabase());
        // There are three outcomes. If both lists are empty, only the no-apps panel shows.
        // Otherwise both sections show, and an empty section swaps its grid for its own message.
        // For example, 0 web apps and 3 mobile apps shows the web message and a mobile grid of 3
        // tiles.
        if(webApps.size()==0&&mobileApps.size()==0){
            webAppsLayout.setVisibility(View.GONE);
            mobileAppsLayout.setVisibility(View.GONE);
            noAppLayout.setVisibility(View.VISIBLE);
        }else{
            noAppLayout.setVisibility(View.GONE);
            webAppsLayout.setVisibility(View.VISIBLE);
            mobileAppsLayout.setVisibility(View.VISIBLE);
            if(webApps.size()==0){
                webAppsList.setVisibility(View.GONE);
                noWebAppsText.setVisibility(View.VISIBLE);
            }else{
                webAppsList.setVisibility(View.VISIBLE);
                noWebAppsText.setVisibility(View.GONE);
                // An adapter is only set when its list has entries, so an earlier adapter stays
                // attached to a grid that is then hidden.
                AppTileAdapter webAppsListAdapter = new AppTileAdapter(getContext(),webApps);
                webAppsList.setAdapter(webAppsListAdapter);
            }
            if(mobileApps.size()==0){
                mobileAppsList.setVisibility(View.GONE);
                noMobileAppsText.setVisibility(View.VISIBLE);
            }else{
                mobileAppsList.setVisibility(View.VISIBLE);
                noMobileAppsText.setVisibility(View.GONE);
                AppTileAdapter mobileAppsListAdapter = new AppTileAdapter(getContext(),mobileApps);
                mobileAppsList.setAdapter(mobileAppsListAdapter);
            }
        }
    }

    /**
     * Each call reads the installed apps and the database again; nothing is cached between calls.
     */
    public void refresh() {
        loadApps();
    }

    @Override
    public void onAppStoreEvent(Intent intent) {
        // Only profile-update broadcasts matter here. When no profiles remain, the fragment
        // refreshes and then stops listening.
        if (intent.getAction().equals(EnterpriseAppStoreService.actionAppstoreProfileUpdate)) {
            if (AppStoreProfileDao.countProfiles(NixService.dbHelper.getReadableDatabase()) == 0) {
                refresh();
                // Listening starts again at the next onResume, which registers the fragment and
                // reloads.
                EnterpriseAppStoreService.unregisterListener(TAG);
            } else {
                refresh();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_tab_recyclerview, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EnterpriseAppStoreService.unregisterListener(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering in onPause stops events from reloading the grids while the fragment is not
        // in the foreground.
        EnterpriseAppStoreService.unregisterListener(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        EnterpriseAppStoreService.registerListener(TAG, this);
        // Reloading on every resume picks up installs and profile changes that happened while the
        // fragment was paused and received no events.
        refresh();
    }

    @Override
    public void onProgress(String packageName, int status) {

    }

    @Override
    public void onDetailsLoaded(Map<String, DownloadingAppModel> apps) {

    }
}
