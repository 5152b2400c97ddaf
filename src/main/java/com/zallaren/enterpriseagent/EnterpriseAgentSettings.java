package com.zallaren.enterpriseagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.util.FileLogger;

import settings.EncoderSettings;

/**
 * The enterprise agent's settings (the EnterpriseAgent screen opens it): whether screen frames
 * are encoded with Google's encoder (EnterpriseAgentSettings.xml, UseGoogleEncoder, which
 * EncoderSettings reads). Also makes the dialog that uninstalls the agent where the device is not
 * allowed.
 */
public class EnterpriseAgentSettings extends Activity {

    static final String PREFERENCES = "EnterpriseAgentSettings.xml";
    static final String USE_GOOGLE_ENCODER = "UseGoogleEncoder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Enterprise Agent Settings");
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        CheckBox encoder = new CheckBox(this);
        encoder.setText("Use Google encoder");
        encoder.setChecked(EncoderSettings.isGoogleEncoderEnabled(this));
        encoder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                SharedPreferences preferences = getSharedPreferences(PREFERENCES, 0);
                preferences.edit().putBoolean(USE_GOOGLE_ENCODER, checked).apply();
            }
        });
        content.addView(encoder);
        setContentView(content);
    }

    /**
     * Asks to remove the agent: the provider uninstalls it silently where it can, else the
     * system's uninstall screen opens.
     */
    public static Dialog createUninstallDialog(final EnterpriseAgentService3 agent, final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle("Uninstall")
                .setMessage("This device is not allowed to use the agent. Uninstall it?")
                .setPositiveButton("Uninstall", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = activity.getPackageName();
                        boolean removed = false;
                        try {
                            removed = agent != null && agent.uninstallPackage(packageName);
                        } catch (Exception e) {
                            FileLogger.logError(e);
                        }
                        if (!removed) {
                            activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
