/*
 * Shows the splash fragment with the title bar and bottom shadow hidden, then opens the main
 * screen after a 1.2 second delay. While the delay runs, it restarts the download service if
 * queued downloads exist and the service is not running. It also makes sure an "EFSS" folder
 * exists under the storage path.
 */
package com.lordalia.efss.splashscreen;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lordalia.DeviceUtils;
import com.lordalia.R;
import com.lordalia.efss.common_ui.EFSSBaseActivity;
import com.lordalia.efss.main_screen.MainScreenActivity;
import com.lordalia.efss.service.EFSSTaskService;

import app.database.DownloadQueueDb;
import app.efss.FileUtils;
import app.splash.SplashFragment;
import helpers.FragmentNavigator;

import java.io.File;

public class EFSSSplashScreen extends EFSSBaseActivity {


    /**
     * Left empty, so the splash screen does no sync of its own.
     */
    @Override
    protected void performSync() {
    }
    @Override
    protected void initScreen() {
        // Views must be bound before their visibility is changed on the next two lines.
        bindViews();
        titleView.setVisibility(View.GONE);
        bottomShadow.setVisibility(View.GONE);
        FragmentNavigator.replaceFragment(this, R.id.fragmentContent,
                SplashFragment.newInstance(getIntent().getExtras()));

        boolean isRunning = FileUtils.isServiceRunning(EFSSTaskService.class, EFSSSplashScreen.this);
        // The service is started only when the queue is non-empty and the service is not already
        // running, so a second start is not sent.
        if (DownloadQueueDb.getAllDownloads().size() != 0 && !isRunning) {
            Intent intent = new Intent(this, EFSSTaskService.class);
            intent.setAction(EFSSTaskService.ACTION_START_DOWNLOAD);
            this.startService(intent);
        }

        // The callback runs on this thread after initScreen returns, so the folder check below
        // finishes before the main screen opens.
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                openMainScreen();
                return false;
            }
        }).sendEmptyMessageDelayed(100, 1200);

        String storagePath = FileUtils.getStoragePath();

        // With no storage path there is nowhere to create the folder, so folder creation is
        // skipped.
        if (DeviceUtils.isBlank(storagePath)) {
            return;
        }

        File file = new File(storagePath, "EFSS");

        if (!file.exists()) {
            file.mkdir();
        }

    }


    private void openMainScreen() {
        Intent handlerIntent = new Intent(this, MainScreenActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the splash from the back stack, and finish()
        // also ends this activity.
        handlerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        this.startActivity(handlerIntent);
        this.finish();
    }
}
