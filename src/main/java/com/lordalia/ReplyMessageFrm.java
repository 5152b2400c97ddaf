/*
 * Composes a reply to an administrator message with a subject and a body field. onSendButtonClick
 * checks both fields and either sends or, when one is blank, shows a dialog that still lets the
 * user send. sendMessage queues the text as a SENDMAIL job, calls a mail sync and keeps a copy in
 * the local InboxMessages table. It then shows a toast and closes the form through the static
 * instance set in onCreate. Text typed on an external keyboard screen comes back through
 * onActivityResult.
 */
package com.lordalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import wear.util.WearLog;
import app.jobs.QueuedJob;
import app.device.MailSyncer;
import fonts.FontApplier;

public class ReplyMessageFrm extends Activity {
    private EditText subjectField;
    private EditText messageField = null;
    /**
     * Set in onCreate so that the static sendMessage can close the form; it holds the most
     * recently created screen.
     */
    private static ReplyMessageFrm instance;
    private CircledImageView sendButton;
    private CircledImageView cancelButton;

    /**
     * RESULT_OK tells the caller the reply was sent or queued; onCancelButtonClick returns
     * RESULT_CANCELED instead.
     */
    private void finishWithOk() {
        this.setResult(Activity.RESULT_OK);
        finish();
    }

    private void showErrorDialog(String errorString, final String subject, final String message) {
        // The dialog reuses another screen's layout with its title hidden, so only the error text
        // shows.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.clear_device_id_dialog, null);
        TextView heading = (TextView) view.findViewById(R.id.clrDeviceIDTitle);
        TextView descText = (TextView) view.findViewById(R.id.clrDeviceIDMsg);
        descText.setTextColor(getResources().getColor(R.color.title1));
        heading.setVisibility(View.GONE);
        descText.setText(errorString);
        // These fields now hold the dialog's buttons. Accept sends the reply even with the blank
        // part, while cancel only closes the dialog and leaves the form open for editing.
        sendButton = (CircledImageView) view.findViewById(R.id.acceptbutton);
        cancelButton = (CircledImageView) view.findViewById(R.id.CancelButton);
        dialog.setContentView(view);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendMessage(subject, message, false);

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Returns once the job is queued, without waiting for delivery. With scanMode false it closes
     * the form through instance, so onCreate must have set instance before any such call.
     */
    protected static void sendMessage(String subject, String message, boolean scanMode) {
        WearLog.debugStart();
        String applicationDataXmlMessage = NixXmlMessages.buildApplicationDataMessage(subject, message);
        new QueuedJob(applicationDataXmlMessage, "SENDMAIL", Beverage.WINE).send(null);
        MailSyncer.sync();
        Time time = new Time();
        time.setToNow();
        // "%D %T" formats as month/day/year followed by hours:minutes:seconds, which is stored in
        // the time1 column.
        String timeNow = time.format("%D %T");

        SQLiteDatabase db = null;
        // Without a helper the local copy is skipped, but the message has already been queued
        // above.
        if (NixService.dbHelper != null)
            db = NixService.dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();


        if (db != null) {
            values.put("subject", subject);
            values.put("body", message);
            values.put("sendToreceivedBy", "Sure MDM Administrator");
            values.put("messageType", "SENT");
            values.put("time1", timeNow);
            values.put("readStatus", "READ");
            // The row records the reply as SENT and already READ, with a fixed label as the other
            // party.
            db.insert("InboxMessages", null, values);
            // The database is closed right after the single insert.
            db.close();
        }


        // Only the toast text differs between online and offline; in both branches the form closes
        // unless scanMode is true.
        if (MainFrm.online && MainFrm.started) {
            Toast.makeText(NixSettings.instance.context, NixSettings.instance.context.getString(R.string.successfullysent), Toast.LENGTH_SHORT).show();
            if (!scanMode) {
                instance.finishWithOk();
            }
        } else {
            Toast.makeText(NixSettings.instance.context, NixSettings.instance.context.getString(R.string.connectivitymsg), Toast.LENGTH_SHORT).show();
            if (!scanMode) {
                instance.finishWithOk();
            }
        }

        WearLog.debugEnd();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // Text entered for the subject
            if (requestCode == 22) {
                // The returned text replaces the whole field, and the cursor moves to its end.
                String voiceMessage = data.getStringExtra("KEYBOARDMSG");
                subjectField.setText(voiceMessage);
                subjectField.setSelection(subjectField.getText().length());
                subjectField.requestFocus();
            }

            // Text entered for the message body
            if (requestCode == 23) {
                String voiceMessage = data.getStringExtra("KEYBOARDMSG");
                messageField.setText(voiceMessage);
                messageField.setSelection(messageField.getText().length());
                messageField.requestFocus();
            }
        }
    }

    public void onCancelButtonClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WearLog.debugStart();
        super.onCreate(savedInstanceState);
        // Round screens get a separate layout from square ones; both must contain editTextSub and
        // editTextMsg, which are looked up below.
        if (DeviceUtils.isScreenRound(this.getApplicationContext()))
            setContentView(R.layout.replymsgfrm);
        else
            setContentView(R.layout.replymsgfrm_square);
        Typeface font = Typeface.createFromAsset(super.getAssets(), "fonts/RobotoCondensed-Light.ttf");
        FontApplier.applyFont((ViewGroup) findViewById(android.R.id.content).getRootView(), font);
        instance = this;
        Bundle data = getIntent().getExtras();
        subjectField = (EditText) findViewById(R.id.editTextSub);
        messageField = (EditText) findViewById(R.id.editTextMsg);

        messageField.requestFocus();
        if (data != null) {
            // A subject extra is shown as a reply, so "Hello" becomes "Re: Hello"; extras without
            // a subject leave the field as the layout set it.
            String text = data.getString("subject") != null ? "Re: " + data.getString("subject") : null;
            if (text != null && subjectField != null) {
                subjectField.setText(text);
                subjectField.setSelection(subjectField.getText().length());
            }
        } else {
            // With no extras at all, the subject starts empty and takes focus instead of the body.
            subjectField.setText("");
            subjectField.requestFocus();
        }
        WearLog.debugEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onSendButtonClick(View view) {
        WearLog.debugStart();
        // The fields are looked up again here instead of relying on the values stored in onCreate.
        subjectField = (EditText) findViewById(R.id.editTextSub);
        messageField = (EditText) findViewById(R.id.editTextMsg);
        if (subjectField != null && messageField != null) {
            String subject = subjectField.getText().toString();
            String message = messageField.getText().toString();
            messageField.setSelection(message.length());
            // Blank means empty after trimming, so a subject of only spaces counts as missing. The
            // subject is checked before the body, so at most one error dialog appears per tap.
            if (subject != null && !subject.trim().equalsIgnoreCase("")) {
                if (!message.trim().equalsIgnoreCase("")) {
                    sendMessage(subject, message, false);
                } else {

                    showErrorDialog(getString(R.string.emptymessage), subject, message);
                }
            } else {
                // The typed text is passed along so the dialog's accept button can send it
                // unchanged.
                showErrorDialog(getString(R.string.emptysubject), subject, message);
            }
        }
        WearLog.debugEnd();
    }

    @Override
    protected void onStart() {
        WearLog.debugStart();
        super.onStart();
        WearLog.debugEnd();

    }

    @Override
    public void onStop() {
        WearLog.debugStart();
        super.onStop();

        WearLog.debugEnd();
    }

}
