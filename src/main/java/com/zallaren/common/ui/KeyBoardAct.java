/*
 * Provides an on-screen keyboard activity that builds its keys from a string of characters and
 * returns the typed text to the caller. initViews reads the requesting field and the layout from
 * the intent, sets the hint and masking, and calls buildKeys, which lays out one button per
 * character in rows of four. The mode key swaps letters and symbols. The shift key swaps lower and
 * upper case while letters show. The done key returns the text with result code 2 and the
 * requesting field's name.
 */
package com.zallaren.common.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.util.AndroidUtils;
import app.util.CharacterSets;

import java.util.ArrayList;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class KeyBoardAct extends Activity {

    /**
     * Grows by one button per character on every build and is never cleared, so index i keeps the
     * button created at index i by the first build.
     */
    ArrayList<Button> keyButtons = new ArrayList<Button>();

    Button deleteButton;
    Button modeButton;
    RelativeLayout keysLayout;
    public String keyboardType = "";
    public String requestClass = "";
    /**
     * True while upper-case letters show. Only the shift key toggles it.
     */
    private boolean shifted = false;

    /**
     * Static, so these views are shared by every instance and stay referenced after the activity
     * finishes.
     */
    static EditText inputField;
    static ImageButton spaceButton;
    static ImageButton shiftButton;
    static ImageButton doneButton;
    static String typedText;

    private void initViews() {
        keysLayout = (RelativeLayout) findViewById(ViewIds.keysContainer);
        inputField = (EditText) findViewById(ViewIds.inputField);
        inputField.setSelection(inputField.getText().length());
        doneButton = (ImageButton) findViewById(ViewIds.doneKey);
        modeButton = (Button) findViewById(ViewIds.modeKey);
        shiftButton = (ImageButton) findViewById(ViewIds.shiftKey);
        deleteButton = (Button) findViewById(ViewIds.deleteKey);
        spaceButton = (ImageButton) findViewById(ViewIds.spaceKey);

        // Read the caller and the requested keyboard layout from the intent extras.
        try {

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Without extras, requestClass stays empty and the lower-case layout is used. A
                // bundle lacking requestClass yields null, which makes the switch below throw. The
                // catch then skips the digit check, but keys are still built from the requested
                // type.
                requestClass = bundle.getString("requestClass");

                //get the requested keyboard type.
                keyboardType = bundle.getString("KEYBOARDREQ");

            } else {
                keyboardType = CharacterSets.lowerCaseLetters;
            }

            // set the input hint for the requesting field.
            switch (requestClass) {
            case "oldPswd":
                inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                inputField.setHint(getString(StringIds.oldPasswordHint));
                break;
            case "newPswd":
                inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                inputField.setHint(getString(StringIds.newPasswordHint));
                break;
            case "confirmPswd":
                inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                inputField.setHint(getString(StringIds.confirmPasswordHint));
                break;
            case "exportCloud":
                inputField.setHint(getString(StringIds.exportCloudHint));
                break;
            case "activate":
                inputField.setHint(getString(StringIds.activateHint));
                break;
            case "miscTap":
                inputField.setHint(getString(StringIds.miscTapHint));
                break;
            case "singleAppMode":
                inputField.setHint(getString(StringIds.singleAppModeHint));
                break;
            case "inputName":
                inputField.setHint(getString(StringIds.inputNameHint));
                break;
            case "inputEmail":
                inputField.setHint(getString(StringIds.inputEmailHint));
                break;
            case "inputNumber":
                inputField.setHint(getString(StringIds.inputNumberHint));
                break;
            case "font":
                inputField.setHint(getString(StringIds.fontHint));
                break;
            case "icon":
                inputField.setHint(getString(StringIds.iconHint));
                break;
            }
            // hide the mode and shift keys for the numeric layout.
            if (keyboardType.equalsIgnoreCase(CharacterSets.digits)) {
                modeButton.setVisibility(View.GONE);
                shiftButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        buildKeys(keyboardType);
    }

    /**
     * Lays out one 40 dp square key per character, four per row, with each key's id equal to its
     * index. Row 0 sits below the input field, and key 1 is offset by one key width instead of
     * being placed right of key 0. In later rows, key i sits below key i−4 and right of key i−1,
     * while a row's first key (i divisible by 4) sits below key i−3 at the left edge. For example,
     * key 6 goes below key 2 and right of key 5.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void buildKeys(String buttons) {
        for (int i = 0; i < buttons.length(); i++) {
            Button button = new Button(getApplicationContext());
            button.setBackground(getResources().getDrawable(DrawableIds.keyBackground));
            button.setId(i);
            button.setTextSize(16);
            keyButtons.add(button);
            button.setAllCaps(false);
            // the key at this index is reused from earlier builds when present
            Button buttonTemp = keyButtons.get(i);
            // Converts 40 dp to pixels for the current density, for example 120 px at a density of
            // 3.
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
                    .getDisplayMetrics());
            RelativeLayout.LayoutParams r2 = new RelativeLayout.LayoutParams(pixel, pixel);
            int temp;
            if (i > 0) {
                if ((i % 4 != 0)) {
                    if (i >= 4)
                        temp = keyButtons.get(i - 4).getId();
                    else
                        temp = ViewIds.inputField;

                    r2.addRule(RelativeLayout.BELOW, temp);

                    if (i == 1) {
                        r2.setMargins(pixel, r2.topMargin, r2.rightMargin, r2.bottomMargin);
                    } else {
                        temp = keyButtons.get(i - 1).getId();
                        r2.addRule(RelativeLayout.RIGHT_OF, temp);
                    }
                } else {
                    temp = keyButtons.get(i - 3).getId();
                    r2.addRule(RelativeLayout.BELOW, temp);
                }
            } else {
                temp = ViewIds.inputField;
                r2.addRule(RelativeLayout.BELOW, temp);
            }
            buttonTemp.setLayoutParams(r2);

            buttonTemp.setText("" + buttons.charAt(i));
            buttonTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap vibrates for 50 ms, appends the key's label and moves the cursor to
                    // the end of the text.
                    Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                    Button button = (Button) v;
                    String s1 = "";
                    s1 = s1 + inputField.getText() + button.getText();
                    inputField.setText(s1);
                    inputField.setSelection(inputField.getSelectionEnd());
                    inputField.setSelection(inputField.getText().length());
                }
            });
            // A key reused from an earlier build may still have a parent, and a view can have only
            // one, so it is detached before being added.
            if (buttonTemp.getParent() != null)
                ((ViewGroup) buttonTemp.getParent()).removeView(buttonTemp);
            keysLayout.addView(buttonTemp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Round screens get a separate layout file. initViews looks up the same ids in either
        // layout.
        if (AndroidUtils.isRoundScreen(getApplicationContext()))
            setContentView(LayoutIds.roundKeyboardLayout);
        else
            setContentView(LayoutIds.keyboardLayout);

        initViews();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 2 carries the text under KEYBOARDMSG and the requesting field under
                // returnClass. The text is also kept in the static typedText.
                typedText = inputField.getText().toString();
                Intent i = new Intent();
                i.putExtra("KEYBOARDMSG", typedText);
                i.putExtra("returnClass", requestClass);

                setResult(2, i);
                finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last character only when the field is not empty, then puts the
                // cursor at the end.
                if (inputField.getText().toString().length() > 0) {
                    inputField.setText(inputField.getText().toString()
                            .substring(0, inputField.getText().length() - 1));
                    inputField.setSelection(inputField.getText().length());
                }
            }
        });

        spaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s1 = inputField.getText() + " ";
                inputField.setText(s1);
                inputField.setSelection(inputField.getText().length());
            }
        });

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(View v) {
                keysLayout.removeAllViews();
                // A label of 123 means letters are showing, so the press switches to symbols and
                // relabels the key Eng. The reverse press returns to lower-case letters.
                if (modeButton.getText().toString().equals("123")) {
                    modeButton.setText("Eng");
                    buildKeys(CharacterSets.symbols);
                } else {
                    modeButton.setText("123");
                    buildKeys(CharacterSets.lowerCaseLetters);
                }

            }
        });
        shiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(View v) {
                // Shift works only while letters show. Each press toggles between upper and lower
                // case and rebuilds the keys.
                if (modeButton.getText().toString().equals("123")) {
                    keysLayout.removeAllViews();
                    if (!shifted) {
                        shifted = true;
                        buildKeys(CharacterSets.upperCaseLetters);
                    } else {
                        shifted = false;
                        buildKeys(CharacterSets.lowerCaseLetters);
                    }
                }

            }
        });

    }
}
