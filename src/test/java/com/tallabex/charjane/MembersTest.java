/*
 * Drives MembersActivity and MemberInfoActivity for the manager of a new 2 × 2 complex. Setup
 * helpers create the complex, have users ask to join, and move requests between states with
 * memberOption. The tests then read the list tabs, invite by a typed mobile or from a contact
 * picker backed by the Contacts provider, and edit, accept, blacklist, restore and delete a
 * member. Each check compares the screen with the server's record, fetched with the manager's
 * token kept in the comp array, and mobile() supplies numbers unlikely to meet earlier server
 * state.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MembersTest extends AppTestBase {
    /**
     * Counter mixed into mobile(); it is static, so it keeps counting across tests.
     */
    private static int serial;

    /** A mobile no other test class uses. */
    static String mobile() {
        // Six digits: the clock's last four millisecond digits times 100, plus serial mod 100. For
        // example, millis ending 4321 with serial 7 give 432107, so the result is "09138432107".
        // Two calls in the same millisecond differ until serial wraps past 100.
        return String.format("09138%06d", System.currentTimeMillis() % 10000 * 100 + serial++ % 100);
    }

    /** Signs the manager in, makes a complex (2 blocks of 2 units) through AddComp "new", selects it; {token, comp_id, en_name}. */
    static String[] newComplex(String manager) throws Exception {
        // nanoTime makes the English name distinct on each call, so joins by name find only this
        // complex.
        String token = signIn(manager), en = "i8c" + System.nanoTime();
        // The array holds the token, the comp id and the English name, in the order the helpers
        // below index them.
        return new String[]{token, newComplex(token, "برج " + en, en, 2, 2), en};
    }

    /** A user who asked to join the complex (member_typ 2); returns the membership id. */
    static String request(String[] comp, String mobile) throws Exception {
        // The user's own login posts the join; the membership id is then read back with the
        // manager's token.
        post("/api/Account/join/-/-", login(mobile), new JSONObject().put("en_name", comp[2]));
        return member(comp, mobile).getString("id");
    }

    static JSONObject option(String[] comp, String memberId, int op) throws Exception {
        // In these tests op 3 moves a request to the current-members tab and op 2 to the
        // blacklist, as the first test's tabs show.
        return memberOption(comp[0], comp[1], memberId, op);
    }

    static JSONObject member(String[] comp, String mobile) throws Exception {
        return member(comp[0], comp[1], mobile);
    }

    static String row(ListView lv, int i, String key) {
        // String.valueOf turns a missing key into "null" instead of throwing.
        return String.valueOf(((Map<?, ?>) lv.getAdapter().getItem(i)).get(key));
    }

    static MembersActivity openMembers() {
        MembersActivity a = open(MembersActivity.class);
        // settle lets the first load of the list finish before the tests read it.
        settle();
        return a;
    }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void listsMembersUnderTheirTabsAndRefreshesOnPull() throws Exception {
        String current = mobile(), fresh = mobile(), black = mobile(), late = mobile();
        String lateToken = login(late);
        String[] comp = newComplex(mobile());
        // Gives each tab one member: current is accepted, fresh stays pending and black is
        // blacklisted.
        option(comp, request(comp, current), 3);
        request(comp, fresh);
        option(comp, request(comp, black), 2);

        MembersActivity a = openMembers();
        ListView lv = a.findViewById(R.id.MembersList);
        assertTrue(((android.widget.RadioButton) a.findViewById(R.id.rdCurrentMembers)).isChecked());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(current, row(lv, 0, "mobile"));
        a.findViewById(R.id.rdNewMembers).performClick();
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(fresh, row(lv, 0, "mobile"));
        a.findViewById(R.id.rdBlakListMembers).performClick();
        assertEquals(black, row(lv, 0, "mobile"));

        a.findViewById(R.id.rdNewMembers).performClick();
        // late joins only after the screen has loaded, so its row can appear only if the refresh
        // fetches again.
        post("/api/Account/join/-/-", lateToken, new JSONObject().put("en_name", comp[2]));
        SwipeRefreshLayout pull = a.findViewById(R.id.pullToRefresh);
        // The listener is read by reflection from the private field and called directly, as a pull
        // gesture would call it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(pull)).onRefresh();
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // late is listed after fresh, as row 1.
        assertEquals(late, row(lv, 1, "mobile"));
    }

    @Test
    public void invitesByMobileTypedInTheDialog() throws Exception {
        String guest = mobile();
        String guestToken = login(guest);
        String[] comp = newComplex(mobile());
        MembersActivity a = openMembers();

        shadowOf(a).clickMenuItem(R.id.action_pluse);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.txtMobileNewMember)).setText(guest);
        // The neutral button sends the invite; a toast naming the mobile shows the answer has
        // arrived.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> toast() != null && toast().contains(guest));

        assertEquals("2", member(comp, guest).getString("member_typ"));
        JSONArray joins = post("/api/Account/client_comp_list/-/-", guestToken, new JSONObject()).getJSONArray("values");
        assertEquals(comp[1], joins.getJSONObject(0).getString("comp_id"));
        // The guest sees the complex among its own joins, with condition "3".
        assertEquals("3", joins.getJSONObject(0).getString("condition"));
    }

    /** Phone book with two contacts, for the contact picker. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            // The first contact's number is in +98 form with the leading 0 dropped; for example,
            // 09138432107 becomes +989138432107. The picker must match this form and hand the
            // number back in local form.
            c.addRow(new Object[]{"Reza", "+98" + number.substring(1)});
            c.addRow(new Object[]{"Sara", "09120001111"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
    /**
     * Set by the test before the provider is queried; it is static because Robolectric creates the
     * provider instance.
     */
    static String number;

    @Test
    public void invitesAContactFoundWithPersianDigits() throws Exception {
        number = mobile();
        String[] comp = newComplex(mobile());
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MembersActivity a = openMembers();

        shadowOf(a).clickMenuItem(R.id.action_pluse);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        add.findViewById(R.id.contact_list_show).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.findViewById(R.id.ContactList);
        assertEquals(2, list.getAdapter().getCount());
        String persian = "";
        // Maps each ASCII digit after the first four characters to its Extended Arabic-Indic form
        // by offset from U+06F0, so '4' becomes U+06F4. For 09138432107 the search text is the
        // digits of 8432107.
        for (char c : number.substring(4).toCharArray()) persian += (char) ('\u06F0' + c - '0');
        ((EditText) picker.findViewById(R.id.SearchContact)).setText(persian);
        // Advances the main looper two seconds, so any delayed search work runs before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Reza", row(list, 0, "name"));
        shadowOf(list).performItemClick(0);
        // Tapping the match writes the number back into the invite dialog in its 0-prefixed form.
        assertEquals(number, ((EditText) add.findViewById(R.id.txtMobileNewMember)).getText().toString());

        add.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> toast() != null && toast().contains(number));
        assertEquals("3", member(comp, number).getString("condition"));
    }

    /** Opens the first row of the given tab of MembersActivity the way a tap does. */
    static MemberInfoActivity openMember(int tab) {
        MembersActivity list = openMembers();
        list.findViewById(tab).performClick();
        // Selecting the tab first means row 0 is that tab's first member.
        shadowOf((ListView) list.findViewById(R.id.MembersList)).performItemClick(0);
        // The intent started by the row click is opened, so the info screen gets that member's
        // extras.
        MemberInfoActivity info = open(MemberInfoActivity.class, shadowOf(list).getNextStartedActivity());
        settle();
        return info;
    }

    static String text(android.app.Activity a, int id) { return ((EditText) a.findViewById(id)).getText().toString(); }

    @Test
    public void memberScreenSavesNameUnitAndEditRight() throws Exception {
        String m = mobile();
        String[] comp = newComplex(mobile());
        option(comp, request(comp, m), 3);
        // Writes the unit list fetched with the member's token into the file the info screen reads
        // for its block and unit spinners.
        fileIO.writeText("admin_block_unit_list.dat",
                post("/api/Account/comp_block_unit_list/-/-", login(m), new JSONObject()).getString("values"));

        MemberInfoActivity info = openMember(R.id.rdCurrentMembers);
        assertEquals(m, text(info, R.id.txtmember_EditMobile));
        ((EditText) info.findViewById(R.id.txtmember_EditName)).setText("مینا");
        ((EditText) info.findViewById(R.id.txtmember_EditFamily)).setText("کاظمی");
        ((Spinner) info.findViewById(R.id.drMember_EditBlock)).setSelection(1);
        // settle after choosing the block lets the unit spinner be refilled for that block before
        // a unit is chosen.
        settle();
        ((Spinner) info.findViewById(R.id.drMember_EditUnit_)).setSelection(2);
        settle();
        info.findViewById(R.id.rd_EditAll).performClick();
        info.findViewById(R.id.btnmember_save).performClick();
        waitFor(() -> "این کاربر ویرایش شد".equals(toast()));

        JSONObject held = member(comp, m);
        assertEquals("مینا کاظمی", held.getString("name") + " " + held.getString("famili"));
        assertEquals("2 2", held.getString("blok") + " " + held.getString("unit"));
        // The edit-all choice is stored as OneEdit true.
        assertTrue(held.getBoolean("OneEdit"));
        // Reopening the list shows the saved name and the block and unit text.
        ListView lv = open(MembersActivity.class).findViewById(R.id.MembersList);
        assertEquals("مینا کاظمی", row(lv, 0, "name"));
        assertEquals("2 2", row(lv, 0, "data"));
    }

    @Test
    public void memberScreenAcceptsBlacklistsRestoresAndDeletes() throws Exception {
        String m = mobile();
        String[] comp = newComplex(mobile());
        request(comp, m);
        MemberInfoActivity info = openMember(R.id.rdNewMembers);
        View accept = info.findViewById(R.id.btnmember_accept), restore = info.findViewById(R.id.btnrestore);

        accept.performClick();
        waitFor(() -> "کاربر تائید شد".equals(toast()));
        // After each step both the button's visibility and the stored member_typ are checked: 1
        // after accept, 3 after blacklist, and 1 again after restore.
        assertEquals(View.GONE, accept.getVisibility());
        assertEquals("1", member(comp, m).getString("member_typ"));

        info.findViewById(R.id.btnblacklist).performClick();
        // Blacklisting asks for confirmation, and the positive button confirms it; deleting below
        // works the same way.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "این کاربر غیر فعال شد".equals(toast()));
        assertEquals(View.VISIBLE, restore.getVisibility());
        assertEquals("3", member(comp, m).getString("member_typ"));

        restore.performClick();
        waitFor(() -> "کاربر بازیابی شد".equals(toast()));
        assertEquals(View.GONE, restore.getVisibility());
        assertEquals("1", member(comp, m).getString("member_typ"));

        info.findViewById(R.id.btnmember_del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "این کاربر حذف شد".equals(toast()));
        // After deletion the info screen is finishing, the server no longer returns the member,
        // and the list is empty.
        assertTrue(info.isFinishing());
        assertEquals(null, member(comp, m));
        assertEquals(0, ((ListView) open(MembersActivity.class).findViewById(R.id.MembersList)).getAdapter().getCount());
    }

    @Test
    public void refusalsOfTheServerAreShown() throws Exception {
        String m = mobile();
        String[] comp = newComplex(mobile());
        request(comp, m);
        MembersActivity a = openMembers();
        // Each case pairs a typed mobile with its refusal toast: a number too short to be valid,
        // and one that already has a pending request.
        String[][] cases = {{"0913", "شماره تلفن همراه معتبر نیست"}, {m, "این کاربر قبلا در لیست اعضای این مجتمع است"}};
        for (String[] c : cases) {
            // A new dialog opens each round, since the previous one has already been answered.
            shadowOf(a).clickMenuItem(R.id.action_pluse);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.txtMobileNewMember)).setText(c[0]);
            d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            waitFor(() -> c[1].equals(toast()));
        }

        MemberInfoActivity info = openMember(R.id.rdNewMembers);
        ((EditText) info.findViewById(R.id.txtmember_EditName)).setText("");
        info.findViewById(R.id.btnmember_save).performClick();
        waitFor(() -> "نام و نام خانوادگی را وارد کنید".equals(toast()));
        // The refused save leaves the request pending, with member_typ still "2".
        assertEquals("2", member(comp, m).getString("member_typ"));
    }
}
