/*
 * Shows download progress in a DownloadStatusFragment under the shared EFSS toolbar, with sync
 * doing nothing and the hierarchy, status and search views hidden. The back button gets its own
 * listener, so it skips the base onClick. Every back press finishes the activity after the default
 * handling.
 */
package com.lordalia.efss.downloading_status_screen;

import android.view.View;

import app.download.DownloadStatusFragment;

import com.lordalia.R;
import com.lordalia.efss.common_ui.EFSSBaseActivity;

public class DownloadStatusActivity extends EFSSBaseActivity {
    protected void performSync() {
    }

    protected void initScreen() {
        bindViews();
        showBackButton();
        this.hierarchyText.setVisibility(8);
        this.statusButton.setVisibility(8);
        this.searchView.setVisibility(8);
        replaceFragment(new DownloadStatusFragment(), R.id.fragmentContent);
        showTitle(getResources().getString(R.string.efss_downloads_status));
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DownloadStatusActivity.this.onBackPressed();
            }
        });
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
