/*
 * Tests ManageActivity for a manager who owns complexes created on the server. The spinner writes
 * the chosen complex's id to CompIdSelected.dat, and the grid starts one screen per item in a
 * fixed order. The screen caches every unit of the managed complexes in admin_block_unit_list.dat,
 * and a labelled button opens AutoSMSActivity. managerWith builds this state and returns
 * comp_data.dat, whose order the spinner test relies on.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** ManageActivity: the complex spinner, the grid of manager screens, the unit cache and AutoSMS_click. */
public class ManageTest extends AppTestBase {

    /** Signs a manager in with new complexes (2 blocks of 2 units each) and writes comp_data.dat; returns it. */
    private static JSONArray managerWith(String mobile, String... enNames) throws Exception {
        String token = signIn(mobile);
        for (String en : enNames) newComplex(token, "مجتمع " + en, en, 2, 2);
        // The returned array follows the order of enNames, so index 1 is the second complex
        // created.
        return new JSONArray(fileIO.readFromFile("comp_data.dat"));
    }

    @Test
    public void spinnerWritesTheChosenComplex() throws Exception {
        JSONArray comps = managerWith("09137100001", "golha71", "golha72");
        // Presetting the id makes the spinner open on that complex's position.
        fileIO.writeText("CompIdSelected.dat", comps.getJSONObject(1).getString("comp_id"));
        ManageActivity a = open(ManageActivity.class);
        Spinner sp = a.findViewById(R.id.spComp_name);
        assertEquals(1, sp.getSelectedItemPosition());
        assertEquals("مجتمع golha72", sp.getSelectedItem());

        sp.setSelection(0);
        // Running the main looper delivers the selection callback that writes the file; without it
        // the file would still hold the preset id.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(comps.getJSONObject(0).getString("comp_id"), fileIO.readFromFile("CompIdSelected.dat").trim());
    }

    @Test
    public void gridOpensEachManagerScreen() throws Exception {
        managerWith("09137100002", "golha73");
        ManageActivity a = open(ManageActivity.class);
        GridView grid = a.findViewById(R.id.gridViewButtonList);
        // Index i of this array is the screen expected from grid position i; the count check first
        // ensures no item is missing or extra.
        Class<?>[] screens = {debtorActivity.class, MembersActivity.class, Sms_Setting_Activity.class, SendSMSActivity.class,
                AssistantActivity.class, BlockUnit_Activity.class, MontlyChargeSettingActivity.class, BalanceActivity.class,
                AccountantActivity.class, ReportActivity.class, SMSTransactionsActivity.class, ElevatorServicedListActivity.class};
        assertEquals(screens.length, grid.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cachesTheUnitsOfManagedComplexes() throws Exception {
        String id = managerWith("09137100003", "golha74").getJSONObject(0).getString("comp_id");
        open(ManageActivity.class);
        // Waits until the screen has replaced the "nothing" content with its cache.
        waitFor(() -> !fileIO.readFromFile("admin_block_unit_list.dat").equals("nothing"));

        JSONArray rows = new JSONArray(fileIO.readFromFile("admin_block_unit_list.dat"));
        // 2 blocks of 2 units give 4 rows, and the last row is block 2, unit 2, not busy.
        assertEquals(4, rows.length());
        JSONObject last = rows.getJSONObject(3);
        assertEquals(id, last.getString("comp_id"));
        assertEquals("2", last.getString("block_name"));
        assertEquals("2", last.getString("unit_name"));
        assertEquals("0", last.getString("busy"));
        // The server's unit list comes back in the same order, so row 3 of both names the same
        // unit.
        JSONArray units = post("/api/Comp/Block_Units/-/-", fileIO.readFromFile("sessionid.dat").trim(),
                new JSONObject().put("comp_id", id).put("operation", "1")).getJSONArray("values");
        assertEquals(units.getJSONObject(3).getString("id"), last.getString("unit_id"));
    }

    @Test
    public void autoSmsButtonOpensAutoSms() throws Exception {
        managerWith("09137100004", "golha75");
        ManageActivity a = open(ManageActivity.class);
        button(a.getWindow().getDecorView(), "پیامک خودکار").performClick();
        assertEquals(AutoSMSActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches the view tree depth first for a Button with exactly this text and returns null if
     * there is none, so the caller's performClick would then throw NullPointerException.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }
}
