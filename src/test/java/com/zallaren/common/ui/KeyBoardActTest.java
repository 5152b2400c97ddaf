package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.util.CharacterSets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AgentHost;
import res.StringIds;
import res.ViewIds;

/** The in-app keyboard: keys type into the field, Done returns the text to the screen that asked. */
@RunWith(RobolectricTestRunner.class)
public class KeyBoardActTest {

    private static void press(KeyBoardAct keyboard, String key) {
        ViewGroup keys = keyboard.findViewById(ViewIds.keysContainer);
        for (int i = 0; i < keys.getChildCount(); i++) {
            Button button = (Button) keys.getChildAt(i);
            if (button.getText().toString().equals(key)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no key " + key);
    }

    @Test
    public void typedTextIsReturnedToTheCaller() {
        // as ExistingCloudImportExport asks for a cloud id
        Intent request = new Intent(AgentHost.app(), KeyBoardAct.class)
                .putExtra("requestClass", "exportCloud").putExtra("KEYBOARDREQ", CharacterSets.lowerCaseLetters);
        KeyBoardAct keyboard = Robolectric.buildActivity(KeyBoardAct.class, request).setup().get();
        EditText field = keyboard.findViewById(ViewIds.inputField);
        assertEquals(AgentHost.app().getString(StringIds.exportCloudHint), field.getHint().toString());

        press(keyboard, "a");
        press(keyboard, "b");
        keyboard.findViewById(ViewIds.spaceKey).performClick();
        keyboard.findViewById(ViewIds.shiftKey).performClick();
        press(keyboard, "C");
        keyboard.findViewById(ViewIds.modeKey).performClick();
        press(keyboard, "7");
        press(keyboard, "@");
        keyboard.findViewById(ViewIds.deleteKey).performClick();
        assertEquals("ab C7", field.getText().toString());

        keyboard.findViewById(ViewIds.doneKey).performClick();
        assertTrue(keyboard.isFinishing());
        assertEquals(2, shadowOf(keyboard).getResultCode());
        Intent result = shadowOf(keyboard).getResultIntent();
        assertEquals("ab C7", result.getStringExtra("KEYBOARDMSG"));
        assertEquals("exportCloud", result.getStringExtra("returnClass"));
    }

    @Test
    public void digitKeyboardHasNoModeOrShift() {
        Intent request = new Intent(AgentHost.app(), KeyBoardAct.class)
                .putExtra("requestClass", "activate").putExtra("KEYBOARDREQ", CharacterSets.digits);
        KeyBoardAct keyboard = Robolectric.buildActivity(KeyBoardAct.class, request).setup().get();
        assertEquals(View.GONE, keyboard.findViewById(ViewIds.modeKey).getVisibility());
        assertEquals(View.GONE, keyboard.findViewById(ViewIds.shiftKey).getVisibility());
        assertEquals(10, ((ViewGroup) keyboard.findViewById(ViewIds.keysContainer)).getChildCount());
    }
}
