package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

/**
 * Stand-in for the library's constants. The Play Store's signing certificates and the minimum
 * Play Store version the work account API needs belong to the Play Store and are not part of this
 * tree: the two keys below are placeholders that no real Play Store matches (PlayStoreDownloader
 * then fails with PLAY_STORE_SIGNATURE_MISMATCH), and the version floor is this project's own.
 */
final class Constants {
    static final String PLAY_STORE_PACKAGE = "com.android.vending";
    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    static final int MIN_PLAY_STORE_VERSION_CODE = 80000000;

    static final Signature PLAY_STORE_RELEASE_KEY = new Signature("00");
    static final Signature PLAY_STORE_DEBUG_KEY = new Signature("01");

    private Constants() {
    }
}
