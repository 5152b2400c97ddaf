/*
 * Shows one inbox message and offers a reply. onCreate rebuilds the message from a string array of
 * at least four entries, taken from saved state when present and otherwise from the launching
 * intent, and fills four text views. The reply button starts ReplyMessageFrm with the message's
 * subject under request code 42 and closes this screen; a result returning with that code also
 * closes it.
 */
package com.lordalia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import wear.util.WearLog;

/**
 * Shows a message from the admin and lets the user reply to it using the message's subject
 */

public class MessageFrm extends Activity {

    /**
     * Null until onCreate receives a well-formed array; the reply button does nothing while it is
     * null.
     */
    private NixService.InboxMessage message;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        WearLog.debugStart();

        if (requestCode == 42) {
            finish();
        }

        WearLog.debugEnd();
    }

    public void onCancelButtonClick (View view) {
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        WearLog.debugStart();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.messagefrm);

        String[] msgStrings = null;
        Bundle args = getIntent().getExtras();
        if (args != null) {
            // Saved state is consulted only when the intent has extras; if the saved state lacks a
            // "Message" array, the intent's array is used instead.
            if(savedInstanceState != null) {
                msgStrings = savedInstanceState.getStringArray("Message");
                if (msgStrings == null) {
                    msgStrings = args.getStringArray("Message");
                }
            } else {
                msgStrings = args.getStringArray("Message");
            }

            // Gracefully handle malformed message
            if (msgStrings != null && msgStrings.length >= 4) {
                // Entries beyond the fourth are ignored; a shorter or missing array leaves the
                // layout's default text on screen and the message null.
                message = new NixService.InboxMessage(msgStrings[0], msgStrings[1], msgStrings[2], msgStrings[3]);

                TextView subject, date, from, body;
                subject = (TextView) findViewById(R.id.textViewSubject);
                date = (TextView) findViewById(R.id.textViewDate);
                from = (TextView) findViewById(R.id.textViewFrom);
                body = (TextView) findViewById(R.id.textViewBody);

                if (subject != null && date != null && from != null && body != null) {
                    subject.setText(message.subject);
                    date.setText(message.time);
                    from.setText(message.sender);
                    body.setText(message.body);
                }
            }
        }

        WearLog.debugEnd();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    public void onReplyButtonClick (View view) {

        WearLog.debugStart();
        if (message == null) {
            WearLog.debugEnd();
            return;
        }
        Intent intent = new Intent(MessageFrm.this, ReplyMessageFrm.class);
        intent.putExtra("subject", message.subject);
        startActivityForResult(intent, 42);
        finish();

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
