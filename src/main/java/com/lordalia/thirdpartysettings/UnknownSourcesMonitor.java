/*
 * Watches the secure INSTALL_NON_MARKET_APPS setting. When a change leaves non-market installs
 * allowed, it broadcasts "com.lordalia.thirdpartysettings" with message code 3 and no productType,
 * which CommandReader's receiver forwards for any product.
 */
package com.lordalia.thirdpartysettings;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.lordalia.capture.Logger;
import com.lordalia.NixSettings;

public class UnknownSourcesMonitor {
    public static void registerUnknownSourcesObserver(final Context context) {
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
                Settings.Secure.INSTALL_NON_MARKET_APPS),
                false, new ContentObserver(new Handler()) {
                    @Override
                    public boolean deliverSelfNotifications() {
                        // Returning true means changes made through this same observer are
                        // reported too.
                        return true;
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);

                        try {
                            boolean isAllowed = RemoteSettingsHelper.isNonMarketInstallAllowed();

                            // Nothing is broadcast when the setting is turned off.
                            if (isAllowed) {
                                // Notify listeners that installs from unknown sources are allowed now.
                                Intent intent = new Intent();
                                intent.setAction("com.lordalia.thirdpartysettings");
                                int code = 3;
                                intent.putExtra("message", code);
                                NixSettings.appContext.getApplicationContext().sendBroadcast(intent);
                            }
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    }

                });
    }
}
