/*
 * Binds rows of a mail cursor to list items that show a subject, sender and time, with a checkbox
 * for picking messages and a tappable area that opens one. newView inflates a round or square row,
 * and bindView fills it, storing the row's _id in a hidden TextView that both listeners read back
 * when they fire. Checked ids live in one static list shared by all adapter instances, and each
 * checkbox change reports that list's size to InboxActivity's deletion controls.
 */
package com.lordalia.mailbox;

import com.lordalia.DeviceUtils;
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

import com.lordalia.R;
import com.lordalia.capture.Logger;

import java.util.ArrayList;
import java.util.List;

public class MailListAdapter extends CursorAdapter {

	/**
	 * Row _id values currently checked; being static, the selection outlives rebinding and is seen
	 * by every adapter.
	 */
	protected static final List<Integer> checkedIds = new ArrayList<Integer>();

	private final LayoutInflater inflater;

	boolean isSelecting = false;

	public MailListAdapter(final Context context, final Cursor cursor) {
		super(context, cursor);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(final View itemView, final Context context, final Cursor cursor) {
		Logger.logEntry();
		final LinearLayout layout = (LinearLayout) itemView;
		LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.textClicked);
		final TextView viewId = (TextView) layout.findViewById(R.id.id);
		CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkMailItem);
		// The id is kept in the view rather than read from the cursor, because the cursor moves to
		// other rows before the listeners run.
		viewId.setText(cursor.getString(cursor.getColumnIndex("_id")));
		viewId.setVisibility(View.GONE);
		
		// An empty list short-circuits the check, so no id is parsed.
		if (checkedIds.size()< 1 || !checkedIds.contains(Integer.parseInt(viewId.getText().toString()))) {
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(true);
		}

		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TextView viewId = (TextView) itemView.findViewById(R.id.id);
				if (isChecked) {
					if (!checkedIds.contains(Integer.parseInt(viewId.getText().toString()))) {
						checkedIds.add(Integer.parseInt(viewId.getText().toString()));
					}
				} else {
					// The cast selects remove(Object), so id 5 is removed by value instead of
					// removing the element at index 5.
					checkedIds.remove((Integer) Integer.parseInt(viewId.getText().toString()));
				}
				// Unchecking the last id gives size 0, which hides the deletion controls.
				if (checkedIds.size() < 1) {
					InboxActivity.setDeletionControlsVisible(false, checkedIds.size());
				} else {
					InboxActivity.setDeletionControlsVisible(true, checkedIds.size());
				}

			}
		});
		linearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout layout = (LinearLayout) v;
				TextView viewId = (TextView) layout.findViewById(R.id.id);
				context.startActivity(new Intent(context, OpenMailItem.class).putExtra("_id", Integer.parseInt((String) viewId.getText())));
			}
		});
		TextView subjectView = (TextView) layout.findViewById(R.id.subject);
		subjectView.setText("Subject: " + cursor.getString(cursor.getColumnIndex("subject")));
		// Unread messages get a bold subject, and the else branch resets a recycled view to
		// normal.
		if (cursor.getString(cursor.getColumnIndex("readStatus")).equals("UNREAD")) {
			subjectView.setTypeface(null, Typeface.BOLD);
		} else {
			subjectView.setTypeface(null, Typeface.NORMAL);
		}
		TextView dateView = (TextView) layout.findViewById(R.id.date);
		TextView personView = (TextView) layout.findViewById(R.id.person);
		// Sender and time are filled in only for received messages.
		if (cursor.getString(cursor.getColumnIndex("messageType")).equals("RECEIVED")) {
			personView.setText("From: " + cursor.getString(cursor.getColumnIndex("sendToreceivedBy")));
			dateView.setText(cursor.getString(cursor.getColumnIndex("time1")));
		}
		Logger.logExit();
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		// Round screens get the round row layout, and false leaves attaching the row to the list
		// view.
		return (DeviceUtils.isScreenRound(context) ? inflater.inflate(R.layout.round_newmailitem, parent, false) : inflater.inflate(
				R.layout.square_newmailitem, parent, false));
	}
}
