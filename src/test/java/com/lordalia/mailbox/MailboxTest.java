package com.lordalia.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordalia.ConsoleReset;
import com.lordalia.NixService;
import com.lordalia.NixSettings;
import com.lordalia.R;
import com.lordalia.ReplyMessageFrm;

import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Admin messages: from the server to the inbox, read receipts, replies, compose and delete. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {

    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        server.holdMillis = 1000;
        AgentHost.enrol(server);
        ConsoleReset.await();
        NixSettings.setInboxEnable("true");
        NixService.setupHandler();
        MailItemAdapter.selectedIds.clear();
    }

    @After
    public void tearDown() {
        NixService.stopPolling();
        NixService.stopMonitoring();
        server.stop();
    }

    @Test
    public void serverMessagesShowInTheInboxAndOpeningOneMarksItRead() throws Exception {
        ManagementServer.Job asked = server.addJob("21", "Message",
                "<Message>Quarterly update\nPlease read it</Message><From>IT desk</From><ReadNotification>True</ReadNotification>");
        ManagementServer.Job plain = server.addJob("22", "Message", "<Message>Lunch at noon</Message><From>Admin</From>");
        Activity main = AgentHost.launch().get();
        assertTrue(AgentHost.await(() -> "Success".equals(asked.ackStatus) && "Success".equals(plain.ackStatus), 20000));
        AgentHost.pump(300);
        TextView badge = main.findViewById(R.id.unread);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(" 2", badge.getText().toString());

        main.findViewById(R.id.mail).performClick();
        Intent inboxIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), inboxIntent.getComponent().getClassName());
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, inboxIntent).setup().get();
        List<View> rows = rows(inbox);
        assertEquals(2, rows.size());
        View update = row(rows, "Subject: Quarterly update");
        TextView subject = update.findViewById(R.id.subject);
        assertEquals(Typeface.BOLD, subject.getTypeface().getStyle() & Typeface.BOLD);

        int before = server.received("ApplicationData").size();
        open(inbox, update);
        assertEquals(0, count("readStatus = 'UNREAD' AND subject = 'Quarterly update'"));
        assertTrue(AgentHost.await(() -> server.received("ApplicationData").size() == before + 1, 10000));
        assertEquals("Read: Quarterly update", ManagementServer.value(lastMail(), "Subject"));

        open(inbox, row(rows, "Subject: Lunch at noon"));
        assertEquals(0, count("readStatus = 'UNREAD'"));
        AgentHost.pump(500);
        assertEquals(before + 1, server.received("ApplicationData").size());
    }

    @Test
    public void replyAndComposeReachTheServerAndKeepASentCopy() {
        storeMessage("Printer moved\nIt is on floor 2 now", false);
        OpenMailItem mail = Robolectric.buildActivity(OpenMailItem.class,
                new Intent(AgentHost.app(), OpenMailItem.class).putExtra("_id", 1)).setup().get();
        mail.onReplyButtonClick(null);
        ReplyMessageFrm reply = Robolectric.buildActivity(ReplyMessageFrm.class,
                shadowOf(mail).getNextStartedActivity()).setup().get();
        assertEquals("Re: Printer moved", ((EditText) reply.findViewById(R.id.editTextSub)).getText().toString());
        ((EditText) reply.findViewById(R.id.editTextMsg)).setText("Thanks, found it");
        reply.onSendButtonClick(null);
        assertTrue(reply.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        assertTrue(AgentHost.await(() -> !server.received("ApplicationData").isEmpty(), 10000));
        assertEquals("Re: Printer moved", ManagementServer.value(lastMail(), "Subject"));
        assertEquals("Thanks, found it", ManagementServer.value(lastMail(), "Message"));

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        inbox.onComposeMail(null);
        ReplyMessageFrm compose = Robolectric.buildActivity(ReplyMessageFrm.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
        assertEquals("", ((EditText) compose.findViewById(R.id.editTextSub)).getText().toString());
        ((EditText) compose.findViewById(R.id.editTextSub)).setText("Battery");
        ((EditText) compose.findViewById(R.id.editTextMsg)).setText("Needs a new one");
        compose.onSendButtonClick(null);
        assertTrue(AgentHost.await(() -> server.received("ApplicationData").size() == 2, 10000));
        assertEquals("Battery", ManagementServer.value(lastMail(), "Subject"));
        assertEquals(2, count("messageType = 'SENT' AND readStatus = 'READ'"));
    }

    @Test
    public void aMessageDeletedBeforeItIsOpenedShowsAnEmptyScreen() {
        OpenMailItem mail = Robolectric.buildActivity(OpenMailItem.class,
                new Intent(AgentHost.app(), OpenMailItem.class).putExtra("_id", 9999)).setup().get();
        assertEquals("", ((TextView) mail.findViewById(R.id.textViewSubject)).getText().toString());
    }

    @Test
    public void anEmptyReplyIsQueriedBeforeItIsSent() {
        ReplyMessageFrm reply = Robolectric.buildActivity(ReplyMessageFrm.class,
                new Intent(AgentHost.app(), ReplyMessageFrm.class).putExtra("subject", "Lunch")).setup().get();
        reply.onSendButtonClick(null);
        Dialog query = ShadowDialog.getLatestDialog();
        assertNotNull(query);
        assertEquals(reply.getString(R.string.emptymessage),
                ((TextView) query.findViewById(R.id.clrDeviceIDMsg)).getText().toString());
        AgentHost.pump(500);
        assertTrue(server.received("ApplicationData").isEmpty());
        assertFalse(reply.isFinishing());

        query.findViewById(R.id.acceptbutton).performClick();
        assertTrue(AgentHost.await(() -> !server.received("ApplicationData").isEmpty(), 10000));
        assertEquals("Re: Lunch", ManagementServer.value(lastMail(), "Subject"));
        assertEquals("", String.valueOf(ManagementServer.value(lastMail(), "Message")));
    }

    @Test
    public void deletingSelectedMessagesTellsTheSenderOfUnreadOnes() {
        storeMessage("Keep me", false);
        storeMessage("Policy change", true);
        storeMessage("Old news", false);
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        List<View> rows = rows(inbox);
        assertEquals(3, rows.size());
        rows.get(0).findViewById(R.id.checkMailItem).performClick();
        rows.get(1).findViewById(R.id.checkMailItem).performClick();
        TextView selected = inbox.findViewById(R.id.deletemail);
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.delete).getVisibility());
        assertEquals("2", selected.getText().toString());

        inbox.onDeleteMailItemClick(null);
        assertEquals(1, count("messageType = 'RECEIVED'"));
        assertEquals("Keep me", column(1, "subject"));
        assertTrue(AgentHost.await(() -> server.received("ApplicationData").size() == 1, 10000));
        assertEquals("Delete: Policy change", ManagementServer.value(lastMail(), "Subject"));
        assertEquals(View.GONE, inbox.findViewById(R.id.deletionLayout).getVisibility());
    }

    /** An admin message as the server's message job stores it (handler code 8). */
    private static void storeMessage(String text, boolean readNotification) {
        NixService.InboxMessage message = new NixService.InboxMessage("Admin", text, readNotification);
        NixService.handler.sendMessage(Message.obtain(NixService.handler, 8, message));
        AgentHost.pump(100);
    }

    private static List<View> rows(InboxActivity inbox) {
        ListView list = inbox.getListView();
        shadowOf(list).populateItems();
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static View row(List<View> rows, String subject) {
        for (View row : rows) {
            if (subject.equals(((TextView) row.findViewById(R.id.subject)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + subject);
    }

    private static void open(InboxActivity inbox, View row) {
        row.findViewById(R.id.textClicked).performClick();
        Intent intent = shadowOf(inbox).getNextStartedActivity();
        Robolectric.buildActivity(OpenMailItem.class, intent).setup();
    }

    private String lastMail() {
        List<String> mails = server.received("ApplicationData");
        return mails.get(mails.size() - 1);
    }

    private static String column(int id, String name) {
        try (Cursor cursor = NixService.dbHelper.getReadableDatabase().query("InboxMessages", new String[]{name},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static int count(String where) {
        try (Cursor cursor = NixService.dbHelper.getReadableDatabase().query("InboxMessages", null, where,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
