/*
 * One inbox message is shown, chosen by the _id extra. onCreate loads that row from the
 * InboxMessages table and fills the subject, date, sender and body views. If the row is UNREAD, it
 * is marked READ with the current time in time2, and when the row's notificationRequest is 1 a
 * read receipt is queued as a SENDMAIL job and a mail sync is triggered. Reply opens
 * ReplyMessageFrm with the subject under request code 42, and a RESULT_OK answer to that request
 * closes this activity too.
 */
package com.lordalia.mailbox;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.MailSyncer;
import app.jobs.QueuedJob;
import app.util.FileLogger;

import com.lordalia.Beverage;
import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;
import com.lordalia.R;
import com.lordalia.ReplyMessageFrm;

import fonts.FontApplier;

public class OpenMailItem extends Activity {

	private String subject;
	private SQLiteDatabase database;
	private Cursor cursor;
	private int mailId;

	/**
	 * The receipt subject keeps the original subject as given, while the body uses it trimmed, for
	 * example "Hi " gives "Read: Hi " and a body line "Subject: Hi".
	 */
	private static void sendReadReceipt(String sentTo, String subject, String timesent, String time) {
		FileLogger.logEntering();
		String notifySubject="Read: " + subject;
		String notifyBody = " Your Message \n\n" + "\tTo: " +sentTo +"\n"
		+"\t" + "Subject: " + subject.trim() + "\n" +"\t" + "Sent: " + timesent+"\n\n";
		notifyBody += " was read on " + time +"\n";

		String command = NixXmlMessages.buildApplicationDataMessage(notifySubject, notifyBody);
		QueuedJob jobManager = new QueuedJob(command, "SENDMAIL", Beverage.WINE);
		jobManager.send(null);
		MailSyncer.sync();
		FileLogger.logExiting();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FileLogger.logEntering();
		// 42 is the request code used by onReplyButtonClick, so only a completed reply closes the
		// message.
		if (requestCode == 42) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
		FileLogger.logExiting();
	}


	/**
	 * The public method with a single View parameter has the signature that an android:onClick
	 * layout attribute requires.
	 */
	public void onCancelButtonClick(View v) {
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FileLogger.logEntering();
		super.onCreate(savedInstanceState);
		int layoutId = DeviceUtils.isScreenRound(getApplicationContext()) ? R.layout.round_dispalymail :R.layout.square_display_mail;
		setContentView(layoutId);
		Typeface font = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Light.ttf");
		ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
		FontApplier.applyFont(rootView, font);

		Bundle extras = getIntent().getExtras();
		// A missing _id extra reads as 0.
		mailId = extras.getInt("_id");

		database = NixService.dbHelper.getWritableDatabase();
		// With null columns the query returns every column of the matching row.
		cursor = database.query("InboxMessages", null, "_id = '" + mailId + "'", null, null, null, null);

		TextView textViewSubject = findViewById(R.id.textViewSubject);
		TextView textViewDate = findViewById(R.id.textViewDate);
		TextView textViewFrom = findViewById(R.id.textViewFrom);
		TextView textViewBody = findViewById(R.id.textViewBody);

		// The views are filled only if all four exist and the row was found; otherwise subject
		// stays null and Reply passes a null subject.
		if (textViewSubject != null && textViewDate != null && textViewFrom != null && textViewBody != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			textViewSubject.setText(cursor.getString(cursor.getColumnIndex("subject")));
			textViewDate.setText(cursor.getString(cursor.getColumnIndex("time1")));
			textViewFrom.setText(cursor.getString(cursor.getColumnIndex("sendToreceivedBy")));
			textViewBody.setText(cursor.getString(cursor.getColumnIndex("body")));
			subject = cursor.getString(cursor.getColumnIndex("subject"));
		}

		// The cursor is moved to the first row again, so readStatus is null when no row matched,
		// and comparing against the literal first avoids a null dereference.
		String readStatus= cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("readStatus")) : null;
		if("UNREAD".equals(readStatus) )
		{
			ContentValues values = new ContentValues();
			Time time = new Time();
			time.setToNow();
			// The pattern gives month/day/year followed by hour:minute:second.
			String readTime = time.format("%D %T");
			values.put("readStatus","READ");
			values.put("time2", readTime);

			database.update("InboxMessages",values,"_id = '"+  mailId + "'",  null);

			// The cursor still holds the row as loaded before the update, so notificationRequest
			// and time1 are the original values.
			if(cursor.getInt(cursor.getColumnIndex("notificationRequest")) == 1)
			{
				String sentTo = NixSettings.getDeviceName();
				String timesent = cursor.getString(cursor.getColumnIndex("time1"));

				sendReadReceipt(sentTo, subject,timesent, readTime);
			}
		}
		cursor.close();
		FileLogger.logExiting();
	}

	public void onReplyButtonClick(View v) {
		FileLogger.logEntering();

		Intent intent =new Intent(this, ReplyMessageFrm.class);
		intent.putExtra("subject",subject);
		// The result comes back to onActivityResult under request code 42.
		startActivityForResult(intent, 42);
		FileLogger.logExiting();
	}
}
