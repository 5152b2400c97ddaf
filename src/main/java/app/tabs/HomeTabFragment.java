/*
 * Shows two four-column grids on the home tab, each through its own AppListAdapter: apps returned
 * by AppInstallUtils.getInstalledApps, and web app profiles read from the app store database.
 * onCreateView finds the views and sets up the grids. Every resume registers the fragment with
 * EnterpriseAppStoreService under its TAG and rebuilds both lists. Pause and destroy unregister
 * that TAG, so profile update events reach the fragment only while it is resumed. The progress and
 * details callbacks do nothing here.
 */
package app.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appstore.db.AppStoreProfileDao;
import app.model2.DownloadingAppModel;

import com.lordalia.NixService;
import com.lordalia.R;
import com.lordalia.enterpriseppstore.service.EnterpriseAppStoreService;

import base.BaseFragment;
import listeners.AppStateListener;
import storeutil.AppInstallUtils;

import java.util.ArrayList;
import java.util.Map;

public class HomeTabFragment extends BaseFragment implements AppStateListener{
	// Debugging
	private static final String TAG = HomeTabFragment.class.getSimpleName();
	
	
	// view data
	private RecyclerView	webAppsList;
	private RecyclerView	mobileAppsList;
	private LinearLayout noAppLayout;
	private LinearLayout webAppsLayout;
	private LinearLayout mobileAppsLayout;
	private TextView noMobileAppsText;
	private TextView noWebAppsText;
	
	private void initViews(View view) {
		TextView header;
		header = (TextView) view.findViewById(R.id.not_install_app_text);
		
		noWebAppsText = (TextView) view.findViewById(R.id.textViewNoWebApps);
		noMobileAppsText = (TextView) view.findViewById(R.id.textViewNoMobileApps);
		
		noAppLayout = (LinearLayout)view.findViewById(R.id.no_app_layout);
		webAppsLayout = (LinearLayout)view.findViewById(R.id.linearWebApps);
		mobileAppsLayout = (LinearLayout)view.findViewById(R.id.linearMobileApps);
		mobileAppsList = (RecyclerView) view.findViewById(R.id.recyclerviewMoblieApps);
		webAppsList = (RecyclerView) view.findViewById(R.id.recyclerviewWebApps);
		mobileAppsList.setHasFixedSize(true);
		webAppsList.setHasFixedSize(true);
		
		// GridLayoutManager extends LinearLayoutManager, so this cast succeeds and sets vertical
		// scrolling. Each list gets its own manager because a layout manager can be attached to
		// only one RecyclerView.
		RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), 4) ;
		((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
		mobileAppsList.setLayoutManager(layoutManager);
		
		RecyclerView.LayoutManager webLayoutManager = new GridLayoutManager(getContext(), 4) ;
		((LinearLayoutManager) webLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
		webAppsList.setLayoutManager(webLayoutManager);
		
	}
	/**
	 * Both sources are re-read on every call and fresh adapters are built, so a reload shows the
	 * current data instead of updating the old adapters.
	 */
	private void refreshList(){
		ArrayList<DownloadingAppModel> mobileAppArrayList = AppInstallUtils.getInstalledApps(getActivity().getApplicationContext());
		   ArrayList<DownloadingAppModel> webAppArrayList = AppStoreProfileDao.getOtherAppProfiles(NixService.dbHelper.getReadableDatabase());
		   
		   // When both lists are empty, only the no-app layout shows. Otherwise both sections
		   // show, and each one shows either its grid or its own empty text; for example, zero web
		   // apps and three installed apps give the no-web-apps text and a grid of three.
		   if(webAppArrayList.size() == 0 && mobileAppArrayList.size() == 0){
			webAppsLayout.setVisibility(View.GONE);
			mobileAppsLayout.setVisibility(View.GONE);
			noAppLayout.setVisibility(View.VISIBLE);
			
		} else{
			noAppLayout.setVisibility(View.GONE);
			webAppsLayout.setVisibility(View.VISIBLE);
			mobileAppsLayout.setVisibility(View.VISIBLE);
			if(webAppArrayList.size() == 0){
				webAppsList.setVisibility(View.GONE);
				noWebAppsText.setVisibility(View.VISIBLE);
				
			}else{
				webAppsList.setVisibility(View.VISIBLE);
				noWebAppsText.setVisibility(View.GONE);
				
				AppListAdapter webAppsAdapter = new AppListAdapter(getContext(), webAppArrayList);
				webAppsList.setAdapter(webAppsAdapter);
			}
			if(mobileAppArrayList.size() == 0){
				mobileAppsList.setVisibility(View.GONE);
				noMobileAppsText.setVisibility(View.VISIBLE);
			}else{
				mobileAppsList.setVisibility(View.VISIBLE);
				noMobileAppsText.setVisibility(View.GONE);
				
				AppListAdapter mobileAppsAdapter = new AppListAdapter(getContext(), mobileAppArrayList);
				mobileAppsList.setAdapter(mobileAppsAdapter);
			}
			
			
		}
		
	
	}	
	@Override
	public void onProgress(String appId, int progress) {
		
		
	
	}
	/**
	 * Only the profile update action is handled and other actions are ignored; getAction() is
	 * compared directly, so each event intent must carry an action.
	 */
	@Override
	public void onAppStoreEvent(Intent intent) {
		if(intent.getAction().equals(EnterpriseAppStoreService.actionAppstoreProfileUpdate)){
			// With no profiles left, this tab reloads once and stops listening; it listens
			// again on the next resume.
			if(AppStoreProfileDao.countProfiles(NixService.dbHelper.getReadableDatabase()) == 0){
				EnterpriseAppStoreService.unregisterListener(TAG);
				reload();
				
			}else{
				reload();
			}
		}
		
	}
	@Override
	public void onDetailsLoaded(Map<String, DownloadingAppModel> detailsMap) {
		
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.home_tab_recyclerview,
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

		// Registering on every resume restores listening after onPause, or after onAppStoreEvent
		// unregistered the tab because no profiles were left.
		EnterpriseAppStoreService.registerListener(TAG, this);
		reload();
	}
	/**
	 * Rebuilds both lists; it is called on resume and on profile updates.
	 */
	public void reload() {
		refreshList();
		
	
		
	}

	
	
}
