/*
 * Runs a sign-up form that collects company, email, mobile and country for a trial registration.
 * Register validates the company, email and mobile fields in that order, builds a RegistrationInfo
 * and shows a progress dialog; the dialog's show listener starts the background request. Results
 * come back through the handler field and are shown by showDialog, whose OK button finishes the
 * activity. On SDK 23 and below, tapping a field opens KeyBoardAct, and onActivityResult writes
 * the typed text back. Text watchers revalidate each field as it changes.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.CircledImageView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.util.CharacterSets;
import app.util.RegistrationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import res.ArrayIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class SubscriberDetail extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    List<String> listOftype = new ArrayList<>();
    /**
     * Holds the country last reported by onItemSelected and is copied into RegistrationInfo on
     * submit.
     */
    private String selectedCountry;
    private CircledImageView closeButton;
    private EditText emailField;
    private EditText companyField;
    private EditText mobileField;
    private Button registerButton;
    /**
     * Replaced by RegisterOnShowListener on every registration attempt. The background thread and
     * callback read it to post result codes 1, 2 and 3.
     */
    Handler handler;
    TextView emailError;
    TextView companyError;
    TextView mobileError;
    private LinearLayout focusLayout;
    /**
     * Holds the character set last sent to KeyBoardAct under "KEYBOARDREQ".
     */
    private String keyboardRequest = null;

    /**
     * Every registration outcome ends here. Pressing OK finishes the activity, so the form closes
     * after both success and failure.
     */
    final void showDialog(String message)
    {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle("Sign-up 7 days free trial: ");
        builder.setMessage(message);
        builder.setPositiveButton(StringIds.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        AlertDialog dialog = builder.show();

    }
    private static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void requestFocusAndShowKeyboard(View view) {
        // The keyboard is forced visible only when the view actually accepted focus.
        if(view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        }
    }

    /**
     * Does Registration. Calls the activation client for doing the same
     * @param info registration info which contains company, email, phone and country
     */
    private void register(RegistrationInfo info){
        ProgressDialog progressDialog;

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Registering");
        progressDialog.setMessage("Creating your SureLock account. Please wait...");
        // The listener is attached before show() so that showing the dialog is what starts the
        // request.
        progressDialog.setOnShowListener(new RegisterOnShowListener(this,info));
        progressDialog.show();
    }

    /**
     * Validates the fields, constructs the registration info object
     * and submits it for registration
     */

    private void submit() {
        // Validation stops at the first invalid field, so only that field shows its error and
        // takes focus.
        if (!validateCompany()) {
            return;
        }

        if (!validateEmail()) {
            return;
        }
        if (!validateMobile()){
            return;
        }

        RegistrationInfo info = new RegistrationInfo();
        // The values are stored as typed, while validation checked only trimmed copies.
        info.email = emailField.getText().toString();
        info.companyName = companyField.getText().toString();
        info.phone = mobileField.getText().toString();
        info.country = selectedCountry;
        register(info);
    }

    private boolean validateEmail() {
        String email = emailField.getText().toString().trim();

        if (email.isEmpty() || !isValidEmail(email)) {
            emailField.setHint("Email");
            emailError.setVisibility(View.VISIBLE);
            requestFocusAndShowKeyboard(emailField);
            return false;
        } else {
            emailError.setVisibility(View.GONE);
        }

        return true;
    }

    private boolean validateCompany() {
        // Text made only of whitespace counts as empty.
        if (companyField.getText().toString().trim().isEmpty()) {
            companyField.setHint("Company");
            companyError.setVisibility(View.VISIBLE);
            requestFocusAndShowKeyboard(companyField);
            return false;
        } else {
            companyError.setVisibility(View.GONE);
        }

        return true;
    }

    private boolean validateMobile() {
        // The mobile number is checked only for being non-empty; there is no format check.
        if (mobileField.getText().toString().trim().isEmpty()) {
            mobileField.setHint("Mobile");
            mobileError.setVisibility(View.VISIBLE);
            requestFocusAndShowKeyboard(mobileField);
            return false;
        } else {
            mobileError.setVisibility(View.GONE);
        }

        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only replies to request code 1 (the KeyBoardAct launches below) with result code 2 and
        // non-null data are handled.
        if ((requestCode == 1) && (resultCode == 2) && (data != null)) {
            String class_name = data.getStringExtra("returnClass");
            // The returnClass value matches the requestClass sent by each field's click listener,
            // which tells which field receives the KEYBOARDMSG text.
            switch (class_name) {
                case "inputNumber":
                    mobileField.setText(data.getStringExtra("KEYBOARDMSG"));
                    break;
                case "inputName":
                    companyField.setText(data.getStringExtra("KEYBOARDMSG"));
                    break;
                case "inputEmail":
                    emailField.setText(data.getStringExtra("KEYBOARDMSG"));
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Close finishes the activity without registering.
        if (view.getId() == ViewIds.closeButton) {
            finish();
        } else if (view.getId() == ViewIds.registerButton) {
            submit();
        }
    }

    /**
     * Revalidates the field it watches on each edit, including text set from onActivityResult.
     */
    private class FieldTextWatcher implements TextWatcher {
        private View watchedView;

        private FieldTextWatcher(View view) {
            watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Calls where no characters were removed or added are ignored. A failed check also
            // moves focus to that field and shows the keyboard.
            if (before != 0 || count != 0) {
                if (watchedView.getId() == ViewIds.companyField) {
                    validateCompany();
                } else if (watchedView.getId() == ViewIds.emailField) {
                    validateEmail();
                } else if (watchedView.getId() == ViewIds.mobileField) {
                    validateMobile();
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(LayoutIds.subscriberDetail);
        focusLayout = (LinearLayout)findViewById(ViewIds.focusLayout);
        // Focus is given to the layout so that no text field starts focused.
        focusLayout.requestFocus();
        closeButton = (CircledImageView) findViewById(ViewIds.closeButton);
        registerButton = (Button) findViewById(ViewIds.registerButton);
        companyError = (TextView) findViewById(ViewIds.companyError);
        emailError = (TextView) findViewById(ViewIds.emailError);
        mobileError = (TextView) findViewById(ViewIds.mobileError);
        companyField = (EditText) findViewById(ViewIds.companyField);
        emailField = (EditText) findViewById(ViewIds.emailField);
        mobileField = (EditText) findViewById(ViewIds.mobileField);

        closeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        // Above SDK 23 the system keyboard is used with per-field input types. At 23 and below
        // only the company type is set, and the click listeners below open KeyBoardAct instead.
        if(Build.VERSION.SDK_INT > 23){
            companyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mobileField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }else{
            companyField.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        companyField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(android.os.Build.VERSION.SDK_INT <= 23){
                    Intent intent = new Intent(SubscriberDetail.this, KeyBoardAct.class);
                    // The company and email fields request lowercase letters; the mobile field
                    // requests digits.
                    keyboardRequest = CharacterSets.lowerCaseLetters;
                    intent.putExtra("KEYBOARDREQ", keyboardRequest);
                    intent.putExtra("requestClass", "inputName");
                    startActivityForResult(intent, 1);
                }

            }
        });

        emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(android.os.Build.VERSION.SDK_INT <= 23){
                    Intent intent = new Intent(SubscriberDetail.this, KeyBoardAct.class);
                    keyboardRequest = CharacterSets.lowerCaseLetters;
                    intent.putExtra("KEYBOARDREQ", keyboardRequest);
                    intent.putExtra("requestClass", "inputEmail");
                    startActivityForResult(intent, 1);
                }

            }
        });

        mobileField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(android.os.Build.VERSION.SDK_INT <= 23){
                    Intent intent = new Intent(SubscriberDetail.this, KeyBoardAct.class);
                    keyboardRequest = CharacterSets.digits;
                    intent.putExtra("KEYBOARDREQ", keyboardRequest);
                    intent.putExtra("requestClass", "inputNumber");
                    startActivityForResult(intent, 1);
                }

            }
        });

        companyField.addTextChangedListener(new FieldTextWatcher(companyField));
        emailField.addTextChangedListener(new FieldTextWatcher(emailField));
        mobileField.addTextChangedListener(new FieldTextWatcher(mobileField));

        // countries
        String[] array = getResources().getStringArray(ArrayIds.countries);
        // Arrays.asList is backed by the array, so the sort reorders the resource array copy in
        // place.
        List<String> list = Arrays.asList(array);
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this, LayoutIds.spinnerItem, list);
        Spinner spinner = (Spinner) findViewById(ViewIds.countrySpinner);
        spinner.setAdapter(arrayAdapter);

        String otherCountryName = "United States";
        // The spinner starts on "United States" wherever it lands after the case-insensitive sort.
        spinner.setSelection(arrayAdapter.getPosition(otherCountryName));

        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The item's text becomes the country sent in RegistrationInfo.
        selectedCountry = parent.getItemAtPosition(pos).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // The previous selectedCountry is kept; only a toast is shown.
        Toast.makeText(parent.getContext(), "Selected: Nothing ", Toast.LENGTH_LONG).show();
    }
}
