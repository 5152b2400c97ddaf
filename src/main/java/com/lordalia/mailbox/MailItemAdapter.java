/*
 * An adapter binds inbox rows from a cursor into list item views and tracks which mail ids are
 * checked. The selection lives in a static list shared by all instances. bindView restores each
 * row's checkbox from that list. The checkbox listener adds or removes the row's id and tells
 * InboxActivity whether to show the deletion controls and with what count. Tapping the text area
 * opens OpenMailItem with the row's _id, and newView picks a round or square layout by screen
 * shape.
 */
package com.lordalia.mailbox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordalia.DeviceUtils;
import com.lordalia.R;

import java.util.ArrayList;
import java.util.List;

import app.util.FileLogger;

public class MailItemAdapter extends CursorAdapter {

	private final LayoutInflater inflater;
	/**
	 * This list is static, so the selection outlives any one adapter within the process; ids are
	 * added only when absent, so it holds no duplicates.
	 */
	protected static final List<Integer> selectedIds = new ArrayList<>();

	public MailItemAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(final View convertView, final Context context, Cursor cursor) {
		FileLogger.logEntering();
		LinearLayout messageView = (LinearLayout) convertView;
		LinearLayout textClicked = messageView.findViewById(R.id.textClicked);
		TextView id =  messageView.findViewById(R.id.id);
		CheckBox checkBox = messageView.findViewById(R.id.checkMailItem);
		// The hidden id view stores the row's _id so the listeners can read it later, after the
		// cursor has moved on.
		id.setText(cursor.getString(cursor.getColumnIndex("_id")));
		id.setVisibility(View.GONE);
		// setChecked runs before the listener below is replaced, so on a recycled view the
		// previous listener may fire, reading the id just written above.
		if (selectedIds.size() >= 1 && selectedIds.contains(Integer.parseInt(id.getText().toString()))) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				TextView id = (TextView) convertView.findViewById(R.id.id);
				if (isChecked) {
					if (!selectedIds.contains(Integer.parseInt(id.getText()
							.toString()))) {
						selectedIds.add(Integer.parseInt(id.getText()
								.toString()));
					}
				} else {
					// Integer.valueOf makes this call remove(Object), removing the id itself
					// rather than the element at that index.
					selectedIds.remove(Integer.valueOf(Integer.parseInt(id.getText()
							.toString())));
				}
				// The controls are hidden when the selection is empty and shown with the current
				// count otherwise.
				if (selectedIds.size() < 1) {
					InboxActivity.setDeletionControlsVisible(false, selectedIds.size());
				} else {
					InboxActivity.setDeletionControlsVisible(true, selectedIds.size());
				}
			}
		});
		textClicked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout messageView = (LinearLayout) v;
				// The id view is looked up inside the clicked text area, so it must be a
				// descendant of that layout.
				TextView id = messageView.findViewById(R.id.id);
				context.startActivity(new Intent(context, OpenMailItem.class).putExtra("_id", Integer.parseInt((String) id.getText())));
			}
		});

		TextView subjectTextView = messageView.findViewById(R.id.subject);
		subjectTextView.setText("Subject: " + cursor.getString(cursor.getColumnIndex("subject")));

		// Unread messages get a bold subject line.
		if (cursor.getString(cursor.getColumnIndex("readStatus")).equals("UNREAD")) {
			subjectTextView.setTypeface(null, Typeface.BOLD);
		} else {
			subjectTextView.setTypeface(null, Typeface.NORMAL);
		}

		TextView dateTextView = messageView.findViewById(R.id.date);
		TextView personTextView = messageView.findViewById(R.id.person);

		// Only RECEIVED messages set the sender and date; other message types leave these two
		// views untouched.
		if (cursor.getString(cursor.getColumnIndex("messageType")).equals("RECEIVED")) {
			personTextView.setText("From: " + cursor.getString(cursor.getColumnIndex("sendToreceivedBy")));
			dateTextView.setText(cursor.getString(cursor.getColumnIndex("time1")));
		}

		FileLogger.logExiting();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The row layout follows the screen shape, round or square.
		int layoutId = DeviceUtils.isScreenRound(context) ? R.layout.round_newmailitem :R.layout.square_newmailitem;
		return inflater.inflate(layoutId, parent, false);
	}
}
