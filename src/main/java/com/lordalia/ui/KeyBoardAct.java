/*
 * On-screen keyboard activity that collects one line of text and returns it to its caller.
 * onCreate inflates a WatchViewStub. Once it inflates, the callback reads the NUMBERS extra as the
 * starting character set and ETHINT as the hint, then wires the send, backspace, space, numbers
 * and capital buttons. buildKeyboard lays out one 40 dp key per character, four to a row, and each
 * key appends its character to textEdit. Send stores the text in NixSettings and returns it in the
 * KEYBOARDMSG extra with result code 2, while keyboardActive lets DeviceAuthentication keep
 * activityVisible set while this screen is open.
 */
package com.lordalia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WatchViewStub;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import fonts.FontApplier;
import app.util.CharacterSets;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.R;

import java.util.ArrayList;

public class KeyBoardAct extends WearableActivity implements View.OnClickListener {
    
     public EditText textEdit;
    public ImageButton sendButton;
    public Button numbersButton;
    public ImageButton capitalButton;
    public Button backspaceButton;
    public ImageButton spaceButton;
    public RelativeLayout scrollLayout;
    public String message;
    /**
     * Refilled by each buildKeyboard call; each key's view id equals its index, which the layout
     * rules use to find neighbouring keys.
     */
    public final ArrayList<Button> keyButtons = new ArrayList<Button>();
    /**
     * Records which letter case the capital button last chose.
     */
    public boolean capsOn = false;
    /**
     * Set on inflate only when DeviceAuthentication is visible, and cleared on send and in onStop.
     */
    public static boolean keyboardActive = false;
    public boolean sent = false;
    public String numberKeys = null;
    public String hint = null;
    
      public void buildKeyboard(String characters) {
        // Only the list is cleared, not scrollLayout. Callers that rebuild must remove the old
        // views first, as the numbers and capital handlers do.
        keyButtons.clear();
        for (int i = 0; i < characters.length(); i++) {
            Button button = new Button(getApplicationContext());
            button.setBackground(getResources().getDrawable(R.drawable.keyboard_button));
            // The id is the index so that later keys can refer to this one in their BELOW and
            // RIGHT_OF rules.
            button.setId(i);
            button.setTextSize(16);
            keyButtons.add(button);
            button.setAllCaps(false);
            Button buttonAdded = keyButtons.get(i);

            // 40 dp converted to pixels; at a density of 2.0 this is 80. It is used for the key
            // width, the key height and the second key's offset.
            float px = TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            40,
                            getResources()
                                    .getDisplayMetrics());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) px, (int) px);

            // Four keys per row: each key sits below the key four places before it
            if (i > 0) {
                // Key 1 is pushed right by a left margin of one key width instead of being placed
                // RIGHT_OF key 0. Later keys in a row sit right of the previous key. A row start
                // (4, 8, ...) gets no horizontal rule, so it aligns left and sits below key i-3 in
                // the row above. Example: 10 characters give rows 0-3, 4-7 and 8-9.
                if (i % 4 != 0) {
                    params.addRule(RelativeLayout.BELOW, i >= 4 ? keyButtons.get(i - 4).getId() : R.id.textedit);
                    if (i == 1) {
                        params.setMargins((int) px,
                                    params.topMargin,
                                params.rightMargin,
                                    params.bottomMargin);
                    } else {
                        params.addRule(RelativeLayout.RIGHT_OF, keyButtons
                                .get(i - 1).getId());
                    }
                } else {
                    params.addRule(RelativeLayout.BELOW, keyButtons
                            .get(i - 3).getId());
                }
            } else {
                params.addRule(RelativeLayout.BELOW, R.id.textedit);
            }

            buttonAdded.setLayoutParams(params);
            // The label is the character itself, and the click handler appends exactly this text.
            buttonAdded.setText("" + characters.charAt(i));
            buttonAdded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(50);
                        Button aButton = (Button) view;
                        // The whole text is rebuilt and the cursor moved to the end, so input
                        // always appends wherever the cursor was.
                        textEdit.setText("" + textEdit.getText()
                                + aButton.getText());
                        textEdit.setSelection(textEdit.getText().length());
                    } catch (Exception e) {
                        FileLogger.logError(e);
                    }
                }
            });

            scrollLayout.addView(buttonAdded);
        }
    }
    
    @Override
    public void onClick(View view) {
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
        Button aButton = (Button) view;
        textEdit.setText("" + textEdit.getText() + aButton.getText());
        textEdit.setSelection(textEdit.getSelectionEnd());
        textEdit.setSelection(textEdit.getText().length());
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
         
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            int id = R.layout.keyboard_shape;
            setContentView(id);
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
            FontApplier.applyFont((ViewGroup) findViewById(android.R.id.content).getRootView(), tf);
            WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
            stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                @Override
                public void onLayoutInflated(WatchViewStub watchViewStub) {
                    // Only a keyboard opened while DeviceAuthentication is visible marks itself
                    // active.
                    if(DeviceAuthentication.activityVisible){
                        keyboardActive=true;
                    }
                    scrollLayout = (RelativeLayout) findViewById(R.id.scroll);
                    textEdit = (EditText) findViewById(R.id.textedit);
                    textEdit.setSelection(textEdit.getText().length());
                    sendButton = (ImageButton) findViewById(R.id.send);
                    numbersButton = (Button) findViewById(R.id.numbers);
                    capitalButton = (ImageButton) findViewById(R.id.capital);
                    backspaceButton = (Button) findViewById(R.id.backspace);
                    spaceButton = (ImageButton) findViewById(R.id.space);
                    Bundle extras = getIntent().getExtras();
                    // The extras must hold both NUMBERS and ETHINT; if either is missing, the
                    // calls below throw.
                    numberKeys = extras.getString("NUMBERS");
                    hint = extras.getString("ETHINT");
                    textEdit.setHint(hint);
                    textEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Any hint containing "Password" switches the field to masked password input.
                    if (hint.contains("Password")) {
                        textEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // A digits-only set hides the numbers and capital toggles, leaving a fixed
                    // numeric pad.
                    if(numberKeys.equalsIgnoreCase("1234567890")){
                        numbersButton.setVisibility(View.GONE);
                        capitalButton.setVisibility(View.GONE);
                    }
                    buildKeyboard(numberKeys);
                    sent = false;
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            message = textEdit.getText().toString();
                            NixSettings.setKeyBoardValue(message);
                            sent = true;
                            keyboardActive=false;
                            NixSettings.setOnKeyboardOkPress(true);
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("KEYBOARDMSG", message);
                            // Callers read the KEYBOARDMSG extra in onActivityResult. The text is
                            // also kept in NixSettings together with the OK-press flag.
                            setResult(2, returnIntent);
                            finish();
                        }
                    });

                    backspaceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removes the last character and leaves an empty field alone.
                            if (textEdit.getText().toString().length() > 0) {
                                textEdit.setText(textEdit.getText().toString().substring(0, textEdit.getText().length() - 1));
                                textEdit.setSelection(textEdit.getText().length());
                            }
                        }
                    });

                    spaceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            textEdit.setText(textEdit.getText() + " ");
                            textEdit.setSelection(textEdit.getText().length());
                        }
                    });

                    numbersButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            scrollLayout.removeAllViews();

                            // The label names the set that is not on screen. "123" means letters
                            // are showing, so a press switches to symbols and changes the label to
                            // "abc"; the reverse returns to lowercase letters.
                            if (numbersButton.getText().toString().equals("123")) {
                                numbersButton.setText("abc");
                                buildKeyboard(CharacterSets.symbols);
                            } else {
                                numbersButton.setText("123");
                                buildKeyboard(CharacterSets.lowerCaseLetters);
                            }
                        }
                    });

                    capitalButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Case toggles only while letters are showing, that is, while the
                            // numbers label reads "123".
                            if(numbersButton.getText().toString().equals("123")) {
                                scrollLayout.removeAllViews();
                                if (!capsOn) {
                                    capsOn = true;
                                    buildKeyboard(CharacterSets.upperCaseLetters);
                                } else {
                                    capsOn = false;
                                    buildKeyboard(CharacterSets.lowerCaseLetters);
                                }
                            }
                        }
                    });

                }
            });
        }catch(Exception e){
            FileLogger.logError(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared whenever the keyboard stops, whether or not text was sent.
        keyboardActive=false;
    }
}
