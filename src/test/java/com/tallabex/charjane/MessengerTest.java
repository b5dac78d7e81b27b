/*
 * Exercises the messenger: the contacts the server lists and MessengerActivity shows, the chat in
 * Message_list_Activity, sending, clipboard copy, and the timers both screens poll with. The
 * @Before method builds a complex of a manager and four residents through the server API and
 * leaves the manager signed in. Tests then switch users with signIn, which changes the session the
 * activities read from sessionid.dat. Server-side helpers post to the messenger endpoints
 * directly. UI checks wait for asynchronous loads with waitFor and find rows by their text through
 * row().
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Messenger contacts, chat and sending, in the complex "برج پیام" (manager 0601, members 0602-0605). */
public class MessengerTest extends AppTestBase {
    /**
     * The five account mobiles; the last four are made residents of units 0 to 3 in complex().
     */
    static final String MANAGER = "09130000601", SARA = "09130000602", NADER = "09130000603", M4 = "09130000604", M5 = "09130000605";

    /** The complex (made once) of the manager رضا پیامی with four members; the manager is signed in. */
    @Before
    public void complex() throws Exception {
        String token = signIn(MANAGER), compId = newComplex(token, "برج پیام", "i13chat", 1, 4);
        // Gives the manager a name, which is what members' contact lists and chat rows show for
        // him.
        post("/api/Account/UsersInfo/-/-", token, new JSONObject().put("typ", "update").put("name", "رضا").put("famili", "پیامی"));
        addResident(token, compId, 0, SARA, "سارا", "احمدی");
        addResident(token, compId, 1, NADER, "نادر", "کریمی");
        // The last two residents get empty names, so tests look them up by mobile, which their
        // contact name must start with for contact() to find them.
        addResident(token, compId, 2, M4, "", "");
        addResident(token, compId, 3, M5, "", "");
    }

    /** The contacts the server lists for a user. */
    static JSONArray contacts(String token) throws Exception {
        // The reply nests the contact list as a JSON string under "Contact", hence the second
        // parse.
        JSONObject reply = post("/api/Account/messenger/-/-", token, new JSONObject().put("contact_id", "0").put("typ", 0));
        return new JSONObject(reply.getString("Contact")).getJSONArray("values");
    }

    /** The contact whose name starts with this text. */
    static JSONObject contact(String token, String name) throws Exception {
        JSONArray all = contacts(token);
        // Returns the first prefix match, so a short prefix can hit a different contact; no match
        // fails the test.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").startsWith(name)) return all.getJSONObject(i);
        throw new AssertionError("no contact " + name);
    }

    static JSONObject send(String token, String to, String text) throws Exception {
        // Sends through the API with the sender's token and no UI; the recipient is a contact id
        // taken from contact().
        return post("/api/Account/Send_message/-/-", token, new JSONObject().put("Reciver_id", to).put("Message", text));
    }

    /** The row view of a list that shows this text in the view id, or null. */
    static View row(ListView list, int id, String text) {
        // populateItems makes the ListView lay out its adapter rows so getChildAt can reach them;
        // only laid-out children are searched.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    static Intent chatWith(String id, String name) {
        // Opens a chat directly: typ is the string "1", and the contact id doubles as the icon
        // extra.
        return new Intent(RuntimeEnvironment.getApplication(), Message_list_Activity.class)
                .putExtra("contact_id", id).putExtra("typ", "1").putExtra("name", name).putExtra("icon", id);
    }

    /** The threads of the java.util.Timers alive now. */
    private static List<Thread> timers() {
        // java.util.Timer names its thread "Timer-" plus a number by default. Tests take this
        // snapshot before and after starting a screen and remove the old threads, which leaves
        // that screen's timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toList());
    }

    @Test
    public void contactsShowMembersAndGroupWithUnreadCountsAndOpenTheChat() throws Exception {
        String sara = signIn(SARA);
        assertEquals(2, contacts(sara).length());                       // her manager and the group
        // One message to the manager and one to the group leave one unread in each of his
        // contacts.
        send(sara, contact(sara, "رضا").getString("id"), "آسانسور خراب است");
        send(sara, contact(sara, "برج پیام").getString("id"), "سلام همسایه ها");
        signIn(MANAGER);

        MessengerActivity screen = open(MessengerActivity.class);
        ListView list = screen.findViewById(R.id.group_list_contact);
        // Five rows are expected: the group plus the four residents.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        View saraRow = row(list, R.id.txtgrouptext, "سارا احمدی");
        assertEquals("1", ((TextView) saraRow.findViewById(R.id.txtmsgr_count)).getText().toString());
        // A contact with no unread messages hides its counter instead of showing 0.
        assertEquals(View.GONE, row(list, R.id.txtgrouptext, "نادر کریمی").findViewById(R.id.txtmsgr_count).getVisibility());
        // The group row's text ends with a space, so the match has to include it.
        assertEquals("1", ((TextView) row(list, R.id.txtgrouptext, "برج پیام ").findViewById(R.id.txtmsgr_count)).getText().toString());

        // performItemClick takes a position; the child index matches it because populateItems laid
        // out the rows from the first.
        shadowOf(list).performItemClick(list.indexOfChild(saraRow));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Message_list_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("سارا احمدی", next.getStringExtra("name"));
        Message_list_Activity chat = open(Message_list_Activity.class, next);
        ListView msgs = chat.findViewById(R.id.message_lists);
        // Messages load asynchronously, so the test polls the list until the sent text appears.
        waitFor(() -> row(msgs, R.id.message_body_content, "آسانسور خراب است") != null);
        chat.onBackPressed();
        // After the chat is opened and left, the server reports 0 unread for that contact; the
        // token is read back from the stored session.
        assertEquals(0, contact(fileIO.readFromFile("sessionid.dat").trim(), "سارا").getInt("msg_count"));
    }

    @Test
    public void sentMessageReachesTheOtherOnTheirNextPoll() throws Exception {
        String naderId = contact(signIn(MANAGER), "نادر").getString("id");
        Message_list_Activity chat = open(Message_list_Activity.class, chatWith(naderId, "نادر کریمی"));
        EditText text = chat.findViewById(R.id.txt_send_message);
        text.setText("قبض آب رسید");
        chat.findViewById(R.id.btn_send_message).performClick();
        // The input is cleared right on click, before the server confirms with the toast.
        assertEquals("", text.getText().toString());
        waitFor(() -> "پیام ارسال شد".equals(ShadowToast.getTextOfLatestToast()));
        chat.onBackPressed();

        // Switches to the recipient, whose list must show the new message as one unread from the
        // manager.
        signIn(NADER);
        MessengerActivity screen = open(MessengerActivity.class);
        ListView list = screen.findViewById(R.id.group_list_contact);
        waitFor(() -> list.getAdapter() != null && row(list, R.id.txtgrouptext, "رضا پیامی") != null);
        View managerRow = row(list, R.id.txtgrouptext, "رضا پیامی");
        assertEquals("1", ((TextView) managerRow.findViewById(R.id.txtmsgr_count)).getText().toString());
        shadowOf(list).performItemClick(list.indexOfChild(managerRow));
        Message_list_Activity theirs = open(Message_list_Activity.class, shadowOf(screen).getNextStartedActivity());
        ListView msgs = theirs.findViewById(R.id.message_lists);
        waitFor(() -> row(msgs, R.id.message_body_content, "قبض آب رسید") != null);
        assertEquals("رضا پیامی", ((TextView) row(msgs, R.id.message_body_content, "قبض آب رسید")
                .findViewById(R.id.message_name)).getText().toString());

        // Clicking a message row copies its text to the clipboard and shows a toast.
        shadowOf(msgs).performItemClick(0);
        assertEquals("متن کپی شد", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) theirs.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("قبض آب رسید", clip.getPrimaryClip().getItemAt(0).getText().toString());
        theirs.onBackPressed();
        assertEquals(0, contact(fileIO.readFromFile("sessionid.dat").trim(), "رضا").getInt("msg_count"));
    }

    @Test
    public void emptyMessageOrStrangerSendsNothing() throws Exception {
        // A signed-in user who is not a member of the manager's complex, so not one of his
        // contacts.
        String stranger = signIn("09130000690");
        String strangerId = post("/api/Account/UsersInfo/-/-", stranger, new JSONObject().put("typ", "get"))
                .getJSONObject("values").getString("user_id");
        String manager = signIn(MANAGER);
        // The recipient's count_all is the baseline that shows no message was stored.
        int before = contact(manager, "نادر").getInt("count_all");

        Message_list_Activity chat = open(Message_list_Activity.class, chatWith(contact(manager, "نادر").getString("id"), "نادر کریمی"));
        // Send with an empty field is refused in the app with a toast.
        chat.findViewById(R.id.btn_send_message).performClick();
        assertEquals(" چیزی بنویس", ShadowToast.getTextOfLatestToast());
        chat.onBackPressed();

        // A chat with a non-contact id: the server rejects the send and the app shows "Err".
        Message_list_Activity toStranger = open(Message_list_Activity.class, chatWith(strangerId, "?"));
        ((EditText) toStranger.findViewById(R.id.txt_send_message)).setText("سلام");
        toStranger.findViewById(R.id.btn_send_message).performClick();
        waitFor(() -> "Err".equals(ShadowToast.getTextOfLatestToast()));
        toStranger.onBackPressed();

        // Neither attempt added a message: the recipient's total is unchanged and the stranger's
        // BackgroundData reports 0 messages.
        assertEquals(before, contact(manager, "نادر").getInt("count_all"));
        assertEquals("0", post("/api/Account/BackgroundData/-/-", stranger, new JSONObject())
                .getJSONObject("values").getString("message"));
    }

    @Test
    public void contactsStopPollingWhileHiddenAndPollAgainWhenShown() throws Exception {
        // The snapshot is taken before setup, so the diff afterwards holds only the timers this
        // screen started.
        List<Thread> old = timers();
        ActivityController<MessengerActivity> c = Robolectric.buildActivity(MessengerActivity.class).setup();
        List<Thread> mine = timers();
        mine.removeAll(old);
        c.pause().stop();                                               // the user presses home
        // Stopping the screen must cancel its timers, whose threads then end.
        waitFor(() -> mine.stream().noneMatch(Thread::isAlive));
        // Overwrites the contacts cache so that a new poll can be seen once the file again holds a
        // contact's name.
        fileIO.writeText("GroupMessage.dat", "nothing");
        // Coming back to the screen must start polling again.
        c.restart().resume();
        waitFor(() -> fileIO.readFromFile("GroupMessage.dat").contains("سارا"));
        c.get().onBackPressed();
    }

    @Test
    public void chatClosedByTheSystemStopsPolling() throws Exception {
        String naderId = contact(fileIO.readFromFile("sessionid.dat").trim(), "نادر").getString("id");
        List<Thread> old = timers();
        // The chat is destroyed without finishing, as the system does, and its timers must stop
        // too.
        ActivityController<Message_list_Activity> c = Robolectric.buildActivity(Message_list_Activity.class,
                chatWith(naderId, "نادر کریمی")).setup();
        List<Thread> mine = timers();
        mine.removeAll(old);
        c.pause().stop().destroy();                                     // e.g. on rotation
        waitFor(() -> mine.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void avatarOfAMessageListedAfterCachedRowsGoesToItsOwnRow() throws Exception {
        // The manager's token is still the stored session from complex(); signIn(M4) then makes M4
        // the current user.
        String manager = fileIO.readFromFile("sessionid.dat").trim(), m4 = signIn(M4), managerId = contact(m4, "رضا").getString("id");
        send(manager, contact(manager, M4).getString("id"), "جلسه فردا ساعت پنج");
        Message_list_Activity first = open(Message_list_Activity.class, chatWith(managerId, "رضا پیامی"));
        waitFor(() -> row(first.findViewById(R.id.message_lists), R.id.message_body_content, "جلسه فردا ساعت پنج") != null);
        first.onBackPressed();

        // The chat's cache file is named by the contact alone, so the next member's chat with the manager first draws this one.
        send(manager, contact(manager, M5).getString("id"), "قبض گاز رسید");
        // M5 opens a chat with the same manager id, so the rows cached from M4's chat are drawn
        // first.
        signIn(M5);
        Message_list_Activity next = open(Message_list_Activity.class, chatWith(managerId, "رضا پیامی"));
        // Passes only when the newest item is M5's own message and carries an image, so the avatar
        // went to the last row and not to a cached one.
        waitFor(() -> "قبض گاز رسید".equals(next.messageItems.get(next.messageItems.size() - 1).get("title"))
                && next.messageItems.get(next.messageItems.size() - 1).get("image") != null);
        next.onBackPressed();
    }
}
