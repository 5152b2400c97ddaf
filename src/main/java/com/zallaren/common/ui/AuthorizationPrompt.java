package com.zallaren.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallaren.common.tool.PermissionChoice;

import app.util.AndroidUtils;

import res.ViewIds;
import res.LayoutIds;
import res.StringIds;

/**
 * Asks the user to allow or deny, once or until reboot. With no answer within 10 seconds, it
 * denies this time.
 */
public class AuthorizationPrompt extends Activity {

    private String permission;
    private String message;
    private int decision;
    private Button allowOnceButton;
    private Button allowRebootButton;
    private Button denyOnceButton;
    private Button denyRebootButton;
    private TextView countdownView;
    private TextView messageView;

    /**
     * Broadcasts the choice under the requested permission string, or under "RS_PERMISSION" when
     * that is null or empty. The choice goes in the "permission" extra. The prompt then closes.
     */
    private void sendResult(final int choice) {
        Intent localIntent = new Intent();
        if (AndroidUtils.isNullOrEmpty(permission)) {
            localIntent.setAction("RS_PERMISSION");
        } else {
            localIntent.setAction(permission);
        }
        localIntent.putExtra("permission", choice);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back counts as deny this time.
        decision = PermissionChoice.DENYTHISTIME.getValue();
        sendResult(decision);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.authorizationPrompt);

        countdownView = (TextView) findViewById(ViewIds.countdownText);
        allowOnceButton = (Button) findViewById(ViewIds.allowOnceButton);
        allowRebootButton = (Button) findViewById(ViewIds.allowTillRebootButton);
        denyOnceButton = (Button) findViewById(ViewIds.denyOnceButton);
        denyRebootButton = (Button) findViewById(ViewIds.denyTillRebootButton);
        messageView = (TextView) findViewById(ViewIds.messageText);
        Intent launchedIntent = getIntent();
        message = launchedIntent.getStringExtra("message");

        permission = launchedIntent.getStringExtra(getString(StringIds.actionExtraName));

        messageView.setText(message);
        // Runs 10000 ms in total and ticks every 1000 ms. The shown seconds are truncated, so 9500
        // ms shows "9".
        final CountDownTimer countDownTimer = new CountDownTimer(10000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                countdownView.setText("" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // No choice in time is treated as deny this time.
                decision = PermissionChoice.DENYTHISTIME.getValue();
                finish();
                sendResult(decision);
            }
        };
        countDownTimer.start();

        allowOnceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decision = PermissionChoice.ALLOWTHISTIME.getValue();
                // finish() only requests the close, so the broadcast below is still sent.
                finish();
                countDownTimer.cancel();
                sendResult(decision);
            }
        });

        allowRebootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    decision = PermissionChoice.ALLOWTILLREBOOT.getValue();
                    finish();
                    countDownTimer.cancel();
                    sendResult(decision);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        denyOnceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decision = PermissionChoice.DENYTHISTIME.getValue();
                finish();
                countDownTimer.cancel();
                sendResult(decision);
            }
        });

        denyRebootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decision = PermissionChoice.DENYTILLREBOOT.getValue();
                finish();
                countDownTimer.cancel();
                sendResult(decision);
            }
        });
    }

}
