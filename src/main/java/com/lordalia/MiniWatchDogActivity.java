package com.lordalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by MainFrm's Knox watch while a forced Knox activation is pending and another screen
 * has come to the front: it brings MainFrm back and closes.
 */
public class MiniWatchDogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainFrm.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }
}
