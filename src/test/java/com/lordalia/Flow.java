package com.lordalia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import host.AgentHost;

/** Test helper: follows the screens the app starts and finds views on them. */
public final class Flow {

    private Flow() {
    }

    /** The next activity start for that screen (earlier starts of other screens are skipped), waiting up to 10 s. */
    public static Intent started(Class<? extends Activity> screen) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            while ((intent = shadowOf(AgentHost.app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            AgentHost.pump(50);
        }
        fail(screen.getSimpleName() + " was not started");
        return null;
    }

    /** The next activity start with that action, waiting up to 10 s. */
    public static Intent startedAction(String action) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            while ((intent = shadowOf(AgentHost.app()).getNextStartedActivity()) != null) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            AgentHost.pump(50);
        }
        fail(action + " was not started");
        return null;
    }

    /** Opens the screen the app started, as the system would. */
    public static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** Whether that screen was started since the last check (nothing waited for). */
    public static boolean wasStarted(Class<? extends Activity> screen) {
        Intent intent;
        boolean found = false;
        while ((intent = shadowOf(AgentHost.app()).getNextStartedActivity()) != null) {
            found |= intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName());
        }
        return found;
    }

    /** The shown view (a button, usually) with that text under root. */
    public static View withText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no view with text " + text, found);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
