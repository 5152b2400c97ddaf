/*
 * Main EFSS browser screen: initScreen loads the folder data saved in NixSettings into a
 * MainScreenFragment and sends search text to that fragment's filter. Sync goes from performSync
 * through getFolderNames and requestFolderSync to saveFolders. saveFolders merges the server's
 * entries into the saved data, stores the result, clears the fragment stack and recreates the
 * activity so initScreen rebuilds from the new data. Back presses are handled in this order: end
 * selection mode, collapse search, pop a nested folder, finish.
 */
package com.lordalia.efss.main_screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.efss.EfssFileCache;
import app.efss.FileUtils;
import app.jobs.DeviceServiceRequest;
import app.jobs.ResultListener;
import storeutil.NetworkUtils;
import app.util.AndroidUtils;
import files.FileEntry;

import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;
import com.lordalia.R;
import com.lordalia.DeviceUtils;
import com.lordalia.efss.common_ui.EFSSBaseActivity;
import com.lordalia.efss.common_ui.EFSSBaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MainScreenActivity extends EFSSBaseActivity {
    static {
        new ArrayList<>();
    }

    /**
     * Parses the saved folder data and returns the ids that collectDownloadIds gathers from it; an
     * empty list makes performSync report everything up to date without contacting the server.
     */
    private ArrayList<String> getFolderNames() {
        EfssFileCache cache = new EfssFileCache(NixSettings.getEfssFolderData());
        cache.collectDownloadIds(cache.getFiles());
        return cache.getDownloadIds();
    }

    private void requestFolderSync(ArrayList<String> folderNames, final ProgressDialog dialog) {
        // ArrayList.toString gives a bracketed list separated by comma and space, so stripping the
        // brackets and spaces gives a plain comma list: [a1, b2] becomes a1,b2. Spaces inside an
        // id are removed as well.
        new DeviceServiceRequest(NixXmlMessages.buildFolderDataMessage(folderNames.toString().replace("[", "").replace("]", "").trim().replaceAll(" ", ""))).send(new ResultListener() {
            public void onComplete(DeviceServiceRequest.RequestResult result) {
                // Failure covers an unsuccessful request, a blank response, or a response whose
                // ResponseFoldersJSON value is blank; each case shows the same toast.
                if (result.success && !AndroidUtils.isBlank(result.response)) {
                    Hashtable<String, List<String>> hashtable = new Hashtable();
                    DeviceUtils.parseResponse(hashtable, result.response);
                    String folders = DeviceUtils.getResponseValue(hashtable, "ResponseFoldersJSON", 0);
                    if (AndroidUtils.isBlank(folders)) {
                        NetworkUtils.showShortToast("Sync failed!", MainScreenActivity.this);
                    } else {
                        MainScreenActivity.this.saveFolders(new EfssFileCache(folders).getFiles());
                    }
                } else {
                    NetworkUtils.showShortToast("Sync failed!", MainScreenActivity.this);
                }
                // The progress dialog is dismissed on the UI thread after success and failure
                // alike, whichever thread delivers the result.
                MainScreenActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.cancel();
                    }
                });
            }
        });
    }

    private void saveFolders(ArrayList<FileEntry> files) {
        // Keys the server entries by guid; when two entries share a guid, the later one wins.
        Map<String, FileEntry> fileMap = new HashMap();
        for (FileEntry entry : files) {
            fileMap.put(entry.getGuid(), entry);
        }
        // Merges into the currently saved data rather than replacing it, and removes cached files
        // through deleteCachedFiles before the merged JSON is saved back.
        EfssFileCache cache = new EfssFileCache(NixSettings.getEfssFolderData());
        cache.setFileMap(fileMap);
        cache.replaceWithFileMap(cache.getFiles());
        cache.setResponseJson(cache.getFiles().toString());
        cache.deleteCachedFiles();
        NixSettings.setEfssFolderData(cache.getResponseJson());
        // The stack is cleared before recreate so that old fragments are not restored into the
        // recreated activity.
        clearFragmentStack();
        recreate();
    }

    protected void performSync() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // The non-cancelable dialog stays up until requestFolderSync's callback or the
            // empty-list path cancels it; without a network only a warning toast appears.
            ProgressDialog dialog = ProgressDialog.show(this, "Syncing..",
                    "Updating the EFSS data from the server. please wait..", true);
            dialog.setCancelable(false);
            dialog.show();
            ArrayList<String> folderNames = getFolderNames();
            if (folderNames.size() == 0) {
                NetworkUtils.showLongToast("Everything is upto date", this);
                dialog.cancel();
                return;
            }
            requestFolderSync(folderNames, dialog);
            return;
        }
        NetworkUtils.showLongToast(getString(R.string.network_warning), this);
    }

    protected void initScreen() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        bindViews();
        MainScreenFragment mainScreenFragment = new MainScreenFragment();
        // If the EFSS folder under storage is missing, neither the list nor the empty layout is
        // set up, but the search listeners below are still wired.
        File rootFile = new File(FileUtils.getStoragePath(), "EFSS");
        if (rootFile.exists() && rootFile.isDirectory()) {
            JSONArray filesArray = null;
            try {
                filesArray = new JSONArray(NixSettings.getEfssFolderData());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Saved data that fails to parse and an empty array both lead to the empty-folder
            // layout with the plain EFSS title.
            if (filesArray == null || filesArray.length() == 0) {
                this.emptyFolderLayout.setVisibility(0);
                this.fragmentContainer.setVisibility(8);
                this.hierarchyText.setVisibility(8);
                showTitle(getResources().getString(R.string.efss));
            } else {
                try {
                    Bundle args = new Bundle();
                    args.putString("hierarchy", "Home");
                    args.putBoolean("backButton", false);
                    // With syncIcon true, showToolbarIcons brings the sync icon back when a search
                    // closes on this root list.
                    args.putBoolean("syncIcon", true);
                    args.putString("Title", "EFSS");
                    mainScreenFragment.setArguments(args);
                    mainScreenFragment.loadFileList(filesArray);
                    replaceFragment(mainScreenFragment, R.id.fragmentContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        this.searchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainScreenActivity.this.hideToolbarIcons();
            }
        });
        // Every text change filters the topmost list; returning false leaves the SearchView's
        // default handling in place.
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            public boolean onQueryTextChange(String s) {
                MainScreenFragment currentFragment = MainScreenActivity.this.getCurrentFragment();
                if (currentFragment != null) {
                    currentFragment.getFilter().filter(s);
                }
                return false;
            }
        });
        ImageView closeButton = (ImageView) this.searchView.findViewById(R.id.search_close_btn);
        // Clearing the text field, clearing the query and collapsing the view together put the
        // toolbar back in its pre-search state.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditText) MainScreenActivity.this.findViewById(R.id.search_src_text)).setText("");
                MainScreenActivity.this.searchView.setQuery("", false);
                MainScreenActivity.this.searchView.onActionViewCollapsed();
                MainScreenActivity.this.showToolbarIcons();
            }
        });
    }

    public void onBackPressed() {
        MainScreenFragment currentFragment = getCurrentFragment();
        // Selection mode comes first: a back press while items are being selected only clears the
        // selection.
        if (currentFragment == null || currentFragment.getAdapter() == null || !currentFragment.getAdapter().isInSelectionMode()) {
            if (!this.searchView.isIconified()) {
                this.searchView.onActionViewCollapsed();
                showToolbarIcons();
            } else {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                EFSSBaseFragment fragment = null;
                if (!(fragments == null || fragments.size() == 0)) {
                    // The scan stops at index 1, so a fragment at index 0 is treated as the root:
                    // with [root] the activity finishes, and with [root, folder] the folder is
                    // popped.
                    for (int i = fragments.size() - 1; i >= 1; i--) {
                        Fragment f = (Fragment) fragments.get(i);
                        if (!(f == null || !(f instanceof EFSSBaseFragment))) {
                            fragment = (EFSSBaseFragment) f;
                            break;
                        }
                    }
                }
                if (fragment == null) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        } else {
            currentFragment.resetSelection();
        }
    }

    public void showBackButton() {
        super.showBackButton();
    }
}
