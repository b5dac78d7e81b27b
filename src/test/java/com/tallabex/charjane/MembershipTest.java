/*
 * Drives the unit-membership screen from start to finish. openMembership builds a complex through
 * the server API as its manager and invites a second mobile. It can also accept the invitation and
 * grant edit leave, then signs that user in. It waits for joinActivity to cache the unit list and
 * clicks the first row to open EditBlockUnitActivity. Each test then checks that screen's views,
 * its toasts, the cached comp_client_list.dat or a fresh server query. Order matters in
 * openMembership: the manager's calls come first and the member's sign-in comes last, so the
 * screens that open run under the member's session.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MembershipTest extends AppTestBase {

    /** Creates the complex, whose manager invites the user (who may accept, and may be let edit his unit's data);
     *  signs the user in and opens its row. */
    static EditBlockUnitActivity openMembership(String mgrMobile, String en, String mobile, boolean accepted,
                                                boolean editable) throws Exception {
        // The tests below rely on this complex having exactly two units, at indices 0 and 1, and a
        // first block numbered 1.
        String mgr = signIn(mgrMobile), compId = newComplex(mgr, "مجتمع " + en, en, 1, 2);
        post("/api/Comp/add_Member/-/-", mgr, new JSONObject().put("comp_id", compId).put("PhoneNumber", mobile));
        // Acceptance is posted with the member's own login token and names the complex by its
        // en_name, not by compId.
        if (accepted) post("/api/Account/join/-/-", login(mobile), new JSONObject().put("en_name", en));
        // Only when editable does the manager set member option 5 on the invited member's record,
        // whose id member() looks up by mobile.
        if (editable) memberOption(mgr, compId, member(mgr, compId, mobile).getString("id"), 5);
        // Signing in last leaves the member's session as the current one, which the activities
        // opened below use.
        signIn(mobile);
        joinActivity join = open(joinActivity.class);
        // joinActivity loads its list in the background, so the item click has no rows to hit
        // until block_unit_list.dat holds unit entries.
        waitFor(() -> fileIO.readFromFile("block_unit_list.dat").contains("unit_id"));
        ListView list = join.findViewById(R.id.comp_list);
        shadowOf(list).performItemClick(0);
        Intent row = shadowOf(join).getNextStartedActivity();
        // The started intent carries the clicked row position as a string extra, so clicking row 0
        // must give "0".
        assertEquals("0", row.getStringExtra("comp_index"));
        EditBlockUnitActivity a = open(EditBlockUnitActivity.class, row);
        settle();
        return a;
    }

    static String text(EditBlockUnitActivity a, int id) {
        // Also works for the EditText fields, since EditText extends TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Parking and elevator are always set to 1, so only the area and the number of persons vary
     * between tests.
     */
    static void type(EditBlockUnitActivity a, String meter, String persons) {
        ((EditText) a.findViewById(R.id.drcomp_meter)).setText(meter);
        ((EditText) a.findViewById(R.id.drcomp_num)).setText(persons);
        ((EditText) a.findViewById(R.id.drcomp_parking)).setText("1");
        ((EditText) a.findViewById(R.id.drcomp_elevator)).setText("1");
    }

    @Test
    public void memberTakesAFreeUnitAndChangesItsData() throws Exception {
        // Accepted and editable: the member may pick a free unit and save its data.
        EditBlockUnitActivity a = openMembership("09135020001", "i5memA", "09135020002", true, true);
        assertEquals("مجتمع i5memA", text(a, R.id.txtcomp_onvan_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.drcomp_meter).getVisibility());
        type(a, "120", "3");
        a.findViewById(R.id.btncomp_edit).performClick();
        // The save reaches the server asynchronously, so the test waits until the read-only meter
        // text shows the typed 120.
        waitFor(() -> "120".equals(text(a, R.id.txtcomp_meter)));
        assertEquals("3", text(a, R.id.txtcomp_num));
        // The member ends up in block 1, unit 1, the first unit of the new complex.
        assertEquals("1", text(a, R.id.txtcomp_block));
        assertEquals("1", text(a, R.id.txtcomp_unit));

        // Uses the member's current session, read back from sessionid.dat: the first unit is now
        // marked busy and the second is still free.
        JSONArray units = post("/api/Account/comp_block_unit_list/-/-", fileIO.readFromFile("sessionid.dat").trim(),
                new JSONObject()).getJSONArray("values");
        assertEquals("1", units.getJSONObject(0).getString("busy"));
        assertEquals("0", units.getJSONObject(1).getString("busy"));
    }

    @Test
    public void invitedMemberAcceptsAndBecomesMember() throws Exception {
        // Neither accepted nor editable, so the screen must offer the accept button.
        EditBlockUnitActivity a = openMembership("09135020003", "i5memB", "09135020004", false, false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btncomp_accept).getVisibility());
        a.findViewById(R.id.btncomp_accept).performClick();
        // The button hides only after the server answers, so the test waits for that before
        // checking the toast and the cache.
        waitFor(() -> a.findViewById(R.id.btncomp_accept).getVisibility() == View.GONE);
        assertEquals("عضویت شما در مجتمع i5memB تایید شد", ShadowToast.getTextOfLatestToast());
        // After acceptance the cached membership record shows condition 2 and member_typ 1.
        JSONObject m = new JSONArray(fileIO.readFromFile("comp_client_list.dat")).getJSONObject(0);
        assertEquals("2", m.getString("condition"));
        assertEquals("1", m.getString("member_typ"));
    }

    @Test
    public void editIsRefusedWithoutTheManagersLeave() throws Exception {
        // Accepted but without leave: the meter input is hidden, yet pressing edit still runs and
        // is refused with a toast.
        EditBlockUnitActivity a = openMembership("09135020005", "i5memC", "09135020006", true, false);
        assertEquals(View.GONE, a.findViewById(R.id.drcomp_meter).getVisibility());
        type(a, "90", "2");
        a.findViewById(R.id.btncomp_edit).performClick();
        waitFor(() -> "مدیر مجتمع اجازه ویرایش نداده است".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject m = new JSONArray(fileIO.readFromFile("comp_client_list.dat")).getJSONObject(0);
        // The cached meter is still empty, so nothing that was typed was stored.
        assertEquals("", m.getString("meter"));
    }

    @Test
    public void blockAndUnitStayFixedWithoutTheManagersLeave() throws Exception {
        EditBlockUnitActivity a = openMembership("09135020007", "i5memD", "09135020008", true, false);
        // Without leave, the block and unit spinners are hidden and the fixed text views show
        // instead.
        assertEquals(View.GONE, a.findViewById(R.id.drBlock_name).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.drUnit_name).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtcomp_block).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtcomp_unit).getVisibility());
    }

    @Test
    public void aMemberWithNoUnitOpensAComplexWhoseUnitsAreAllTaken() throws Exception {
        // Both units go to residents before the member is invited, so no free unit remains.
        String mgr = signIn("09135020009"), compId = newComplex(mgr, "مجتمع i5memE", "i5memE", 1, 2);
        addResident(mgr, compId, 0, "09135020011", "سارا", "امینی");
        addResident(mgr, compId, 1, "09135020012", "رضا", "کاظمی");
        EditBlockUnitActivity a = openMembership("09135020009", "i5memE", "09135020010", true, true);
        // With every unit taken, the unit spinner is expected to sit at position 0.
        assertEquals(0, a.<android.widget.Spinner>findViewById(R.id.drUnit_name).getSelectedItemPosition());
    }
}
