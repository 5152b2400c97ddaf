package com.lordalia.mailbox;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.MailSyncer;
import app.jobs.QueuedJob;
import app.jobs2.JobCleanup;
import app.jobs2.NixDatabaseHelper;
import app.util.FileLogger;
import app.util.FileLogger;

import com.lordalia.Beverage;
import com.lordalia.DeviceUtils;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.NixXmlMessages;
import com.lordalia.R;
import com.lordalia.ReplyMessageFrm;

import fonts.FontApplier;

/**
 * Lists received messages with multi-select deletion. Views, cursor and adapter live in static
 * fields so MailItemAdapter and refreshList can reach them without an instance. They point at the
 * most recently created activity.
 */
public class InboxActivity extends ListActivity {

    private static ListView listView;

    static TextView deleteMailLabel;
    private static LinearLayout deletionLayout;
    private static CircledImageView cancelButton;
    private static CircledImageView deleteButton;

    private static ListActivity instance;

    private static Cursor cursor;
    private static MailItemAdapter adapter;
    private static SQLiteDatabase database;

    /**
     * Called from the adapter's checkbox listener. It needs onCreate to have run, since the view
     * fields are null before that. size is shown as the count of selected mails.
     */
    protected static void setDeletionControlsVisible(boolean isVisible, int size) {
        FileLogger.logEntering();

        if (isVisible) {
            deletionLayout.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteMailLabel.setVisibility(View.VISIBLE);
            deleteMailLabel.setText(size + "");
        } else {
            deletionLayout.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            deleteMailLabel.setVisibility(View.GONE);
        }

        FileLogger.logExiting();
    }

    /**
     * Does nothing until onCreate has set the list view and onResume the adapter. Re-queries
     * received messages newest first and installs a fresh adapter. When none remain, the
     * empty-state text replaces the list.
     */
    public static void refreshList() {
        FileLogger.logEntering();
        try {
            if (adapter != null && listView != null) {
                adapter.notifyDataSetChanged();
                database = NixService.dbHelper.getWritableDatabase();
                if (database != null) {
                    cursor = database.query("InboxMessages", null, "messageType = 'RECEIVED'", null, null, null, "_id DESC");
                }
                if (instance != null && cursor != null) {
                    TextView myTextView = instance.findViewById(R.id.message);
                    if (cursor.getCount() > 0 && instance != null) {
                        listView.setVisibility(View.VISIBLE);
                        if (myTextView != null) {
                            myTextView.setVisibility(View.GONE);
                        }
                        adapter = new MailItemAdapter(instance, cursor);
                        instance.setListAdapter(adapter);
                    } else {
                        listView.setVisibility(View.GONE);
                        myTextView.setVisibility(View.VISIBLE);
                        Toast.makeText(instance.getApplicationContext(), "No messages ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    /**
     * selectedIds is static and outlives the activity, so it is dropped here to keep it from
     * showing on the next visit.
     */
    public void onCancel(View view) {
        MailItemAdapter.selectedIds.clear();
        finish();
    }

    public void onComposeMail(View view) {
        startActivity(new Intent(getApplicationContext(), ReplyMessageFrm.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FileLogger.logEntering();
        super.onCreate(savedInstanceState);
        int layoutId = DeviceUtils.isScreenRound(getApplicationContext()) ? R.layout.round_inbox :R.layout.inbox;
        setContentView(layoutId);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        FontApplier.applyFont(rootView, font);
        deleteMailLabel = findViewById(R.id.deletemail);
        deleteButton = findViewById(R.id.delete);
        cancelButton = findViewById(R.id.cancel);
        deletionLayout = findViewById(R.id.deletionLayout);
        listView = getListView();
        instance = this;

        FileLogger.logExiting();
    }

    /**
     * Deletes every selected row. For each row still UNREAD whose sender asked for a notification,
     * a "deleted without being read" mail is queued and a sync started before the row goes.
     */
    public void onDeleteMailItemClick(View v) {
        FileLogger.logEntering();

        String notifySubject = "";
        String notifyBody = "";

        try {
            for (int i = 0; i < MailItemAdapter.selectedIds.size(); i++) {
                SQLiteDatabase database = NixService.dbHelper.getWritableDatabase();
                if (database != null) {
                    // Ids come from the Integer selection list, so the clause only ever holds a
                    // number.
                    Cursor cursor = database.query("InboxMessages", null,
                            "_id=" + MailItemAdapter.selectedIds.get(i), null, null, null, null);
                    if (cursor != null && cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        if (cursor.getString(cursor.getColumnIndex("readStatus")).equals("UNREAD") && cursor.getInt(cursor.getColumnIndex("notificationRequest")) == 1) {

                            Time time = new Time();
                            time.setToNow();
                            String deletedTime = time.format("%D %T");

                            String sentTo = NixSettings.getDeviceName();
                            // Column indexes come from the static list cursor. They match this
                            // cursor because both select all columns of InboxMessages.
                            String subject = cursor.getString(InboxActivity.cursor.getColumnIndex("subject"));
                            String timesent = cursor.getString(InboxActivity.cursor.getColumnIndex("time1"));

                            notifySubject = "Delete: " + subject;
                            notifyBody = "Your Message  was deleted without being read \n\n"
                                    + "\tTo:" + sentTo + "\n"
                                    + "\tSubject:" + subject + "\n"
                                    + "\tSent:" + timesent + "\n\n"
                                    + "Deleted on " + deletedTime;

                            String command = NixXmlMessages.buildApplicationDataMessage(notifySubject, notifyBody);
                            QueuedJob jobManager = new QueuedJob(command, "SENDMAIL", Beverage.WINE);
                            jobManager.send(null);
                            MailSyncer.sync();

                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The row is deleted whether or not a notification was sent. A row not found
                    // exactly once is deleted without one.
                    database.delete("InboxMessages", "_id="
                            + MailItemAdapter.selectedIds.get(i), null);
                }
            }
            // Clearing the static selection before requery keeps re-bound checkboxes unchecked.
            MailItemAdapter.selectedIds.clear();
            cursor.requery();
            if (cursor.getCount() > 0) {
                listView.setVisibility(View.VISIBLE);
                TextView myTextView = findViewById(R.id.message);
                myTextView.setVisibility(View.GONE);

            } else {
                listView.setVisibility(View.GONE);
                deletionLayout.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);

                TextView myTextView = findViewById(R.id.message);
                myTextView.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "No messages ",
                        Toast.LENGTH_SHORT).show();

            }
            // The deletion bar is hidden once the selection is cleared, whatever the row count.
            deletionLayout.setVisibility(View.GONE);

        } catch (Exception e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    @Override
    protected void onResume() {
        FileLogger.logEntering();
        super.onResume();
        try {

            database = NixService.dbHelper.getWritableDatabase();
            // A closed database means the shared helper was closed. A new helper is built and
            // undeployed jobs are reset before reopening.
            if (!database.isOpen()) {
                NixService.dbHelper = new NixDatabaseHelper(com.lordalia.NixSettings.appContext);
                JobCleanup.resetUndeployedJobs();
                database = NixService.dbHelper.getWritableDatabase();
            }

            cursor = database.query("InboxMessages", null, "messageType = 'RECEIVED'", null, null, null, "_id DESC");
            adapter = new MailItemAdapter(this, cursor);
            if ((database != null) && (cursor != null) && (listView != null)) {
                // A cursor that is already closed gets the same rebuild as a closed database.
                if (cursor.isClosed()) {

                    NixService.dbHelper = new NixDatabaseHelper(com.lordalia.NixSettings.appContext);
                    JobCleanup.resetUndeployedJobs();
                    database = NixService.dbHelper.getWritableDatabase();
                    cursor = database.query("InboxMessages", null, "messageType = 'RECEIVED'", null, null, null, "_id DESC");
                    adapter = new MailItemAdapter(this, cursor);
                }

                if (cursor.getCount() > 0) {
                    listView.setVisibility(View.VISIBLE);

                    TextView myTextView = findViewById(R.id.message);
                    myTextView.setVisibility(View.GONE);
                    // Restores the deletion bar for a selection kept from an earlier visit, since
                    // selectedIds is static.
                    if (MailItemAdapter.selectedIds.size() < 1) {
                        InboxActivity.setDeletionControlsVisible(false,
                                MailItemAdapter.selectedIds.size());
                    } else {
                        InboxActivity.setDeletionControlsVisible(true,
                                MailItemAdapter.selectedIds.size());
                    }
                    setListAdapter(adapter);

                } else {
                    listView.setVisibility(View.GONE);
                    deletionLayout.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    TextView myTextView = findViewById(R.id.message);
                    myTextView.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "No messages ",
                            Toast.LENGTH_SHORT).show();

                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }
}
