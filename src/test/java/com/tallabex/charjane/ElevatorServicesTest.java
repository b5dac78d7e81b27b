/*
 * Tests the elevator service flow against the stub server. A repairman opens the list of elevators
 * due today, from the home grid or directly, and refreshes it. He fills the checklist, which is
 * posted once and afterwards shown read-only. The manager lists the services done and opens one.
 * Users with no role are refused. dueToday, due and postService call the server directly, either
 * to compare with what a screen shows or to record a service without the UI. List cells are read
 * through BalanceAccountingTest's rows and cell helpers.
 */
package com.tallabex.charjane;

import static com.tallabex.charjane.BalanceAccountingTest.cell;
import static com.tallabex.charjane.BalanceAccountingTest.rows;
import static com.tallabex.charjane.BalanceAccountingTest.select;
import static com.tallabex.charjane.BalanceAccountingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The repairman's services of the day and checklist; the manager's list of services done. */
public class ElevatorServicesTest extends AppTestBase {
    /**
     * TOWER prefixes elevator titles in the repairman's list rows; the manager's list and the
     * intent extras use the bare title.
     */
    static final String REPAIRMAN = "09131200001", MANAGER = "09131200002", TOWER = "برج سرویس - ";
    /**
     * The checklist data expected when boxes 11, 33 and 54 are ticked, as asserted after saving;
     * the manager test also shows it as box 33 ticked and box 32 not.
     */
    static final String DATA = "1,0,0,0,0,0,0,0,0,0,0,1,0,0,0,0,0,1,";

    /** The row of a list whose title (txt_comp_onvan) is the given text, or -1. */
    static int row(ListView lv, String title) {
        // Linear scan that returns the first matching row, so duplicate titles resolve to the
        // earliest.
        for (int i = 0; i < rows(lv); i++) if (cell(lv, i, R.id.txt_comp_onvan).equals(title)) return i;
        return -1;
    }

    static JSONArray dueToday(String token) throws Exception {
        // Characters 8–9 of the yyyy/mm/dd Iranian date are the day of the month the server
        // filters on.
        String day = new CalendarTool().getIranianDate().substring(8, 10);
        // The reply's Data field is itself JSON text, so it is parsed a second time.
        return new JSONArray(post("/api/ElevatorsServices/RepairmanComp/-/-", token, new JSONObject().put("day", day)).getString("Data"));
    }

    static JSONObject due(String token, String title) throws Exception {
        JSONArray a = dueToday(token);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("ElevatorTitle").equals(title)) return a.getJSONObject(i);
        // Fails the test outright instead of returning null when no elevator with that title is
        // due today.
        throw new AssertionError("not due: " + title);
    }

    /**
     * Posts a service dated today with a fixed description; the manager test later expects that
     * description on screen.
     */
    static JSONObject postService(String token, String title, String data) throws Exception {
        JSONObject e = due(token, title);
        return post("/api/ElevatorsServices/ElevatorsService/-/-", token, new JSONObject().put("comp_id", e.getString("comp_id"))
                .put("Data", data).put("Description", "تعویض روغن").put("ServiceDate", new CalendarTool().getIranianDate())
                .put("ElevatorId", e.getString("ElevatorId")));
    }

    static SelectCompForElevatorServiceActivity today() {
        SelectCompForElevatorServiceActivity act = open(SelectCompForElevatorServiceActivity.class);
        // Waits for at least one row, not a set count, because the due list depends on the seed
        // data for today.
        waitFor(() -> rows(act.findViewById(R.id.SelectCompForElevatorServiceList)) > 0);
        return act;
    }

    @Test
    public void homeGridOpensTodaysServicesOfTheSeedRepairman() throws Exception {
        // Seed repairman signs in with a password rather than through signIn.
        String token = signInWithPassword("09120000002", "2222");
        HomeActivity home = open(HomeActivity.class);
        GridView grid = home.findViewById(R.id.gridViewButtonList);
        int cellPos = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if ("ServiceMan".equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("menu"))) cellPos = i;
        shadowOf(grid).performItemClick(cellPos);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectCompForElevatorServiceActivity.class.getName(), next.getComponent().getClassName());

        SelectCompForElevatorServiceActivity act = open(SelectCompForElevatorServiceActivity.class, next);
        ListView lv = act.findViewById(R.id.SelectCompForElevatorServiceList);
        waitFor(() -> rows(lv) > 0);
        assertEquals(new CalendarTool().getIranianDate(), text(act, R.id.txtSelectCompForElevatorServiceDate));
        // The screen must show exactly the server's due list for today's day.
        assertEquals(dueToday(token).length(), rows(lv));
        int r = row(lv, "مجتمع مسکونی نمونه - آسانسور آزمایشی (هر روز)");
        assertTrue(r >= 0);
        assertEquals("در انتظار سرویس...", cell(lv, r, R.id.txt_comp_condition));
    }

    @Test
    public void offlineTodaysServicesSayTheInternetIsDown() throws Exception {
        signIn(REPAIRMAN);
        offline();
        open(SelectCompForElevatorServiceActivity.class);
        waitFor(() -> "اینترنت قطع می باشد.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshShowsAServiceRecordedMeanwhile() throws Exception {
        String token = signIn(REPAIRMAN);
        SelectCompForElevatorServiceActivity act = today();
        ListView lv = act.findViewById(R.id.SelectCompForElevatorServiceList);
        // Before any post the east elevator is still waiting.
        assertEquals("در انتظار سرویس...", cell(lv, row(lv, TOWER + "آسانسور شرقی"), R.id.txt_comp_condition));

        // Recorded behind the screen's back, so only the refresh button can bring the new state
        // onto the list.
        assertTrue(postService(token, "آسانسور شرقی", DATA).getBoolean("IsSuccess"));
        act.findViewById(R.id.SelectCompForElevatorServicerefreshButton).performClick();
        waitFor(() -> cell(lv, row(lv, TOWER + "آسانسور شرقی"), R.id.txt_comp_condition).equals("سرویس انجام شده"));
    }

    @Test
    public void checklistIsPostedThenShownReadOnlyWithInfo() throws Exception {
        String token = signIn(REPAIRMAN);
        SelectCompForElevatorServiceActivity list = today();
        ListView lv = list.findViewById(R.id.SelectCompForElevatorServiceList);
        shadowOf(lv).performItemClick(row(lv, TOWER + "آسانسور غربی"));
        Intent next = shadowOf(list).getNextStartedActivity();
        // The extra carries the title without the TOWER prefix.
        assertEquals("آسانسور غربی", next.getStringExtra("Elevator_Title"));

        ElevatorsServicesActivity act = open(ElevatorsServicesActivity.class, next);
        // The label has two spaces before the date.
        assertEquals("تاریخ سرویس:  " + new CalendarTool().getIranianDate(), text(act, R.id.ElevatorChecklistServiceDate));
        ((CheckBox) act.findViewById(R.id.chkElevatorService11)).setChecked(true);
        ((CheckBox) act.findViewById(R.id.chkElevatorService33)).setChecked(true);
        ((CheckBox) act.findViewById(R.id.chkElevatorService54)).setChecked(true);
        ((EditText) act.findViewById(R.id.ElevatorServiceDescription)).setText("ترمز تنظیم شد");
        act.findViewById(R.id.ElevatorServiceSaveButton).performClick();
        // The activity finishes only after a successful save, so waiting on isFinishing waits for
        // the server reply.
        waitFor(act::isFinishing);
        assertEquals("سرویس با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast());
        JSONObject held = due(token, "آسانسور غربی");
        // The server now reports the service as done, with the exact DATA string and description
        // the checklist produced.
        assertEquals("1", held.getString("IsService"));
        assertEquals(DATA, held.getString("ServiceData"));
        assertEquals("ترمز تنظیم شد", held.getString("ServiceDescription"));
        // A second service for the same elevator in the same month is refused.
        assertEquals("سرویس این ماه قبلا ثبت شده است", postService(token, "آسانسور غربی", DATA).getString("Message"));

        // Reopening with the same intent shows the saved service read-only: ticked boxes stay
        // ticked, every box is disabled and the save button is hidden.
        ElevatorsServicesActivity again = open(ElevatorsServicesActivity.class, next);
        CheckBox c11 = again.findViewById(R.id.chkElevatorService11), c12 = again.findViewById(R.id.chkElevatorService12);
        assertTrue(c11.isChecked() && !c11.isEnabled());
        assertFalse(c12.isChecked() || c12.isEnabled());
        assertTrue(((CheckBox) again.findViewById(R.id.chkElevatorService54)).isChecked());
        assertEquals("ترمز تنظیم شد", text(again, R.id.ElevatorServiceDescription));
        assertEquals(View.GONE, again.findViewById(R.id.ElevatorServiceSaveButton).getVisibility());
        shadowOf(again).clickMenuItem(R.id.action_info);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("شناسه ملی: EL-2002", ((TextView) info.findViewById(R.id.DialogElevatorInfoNationcode)).getText().toString());
        assertEquals("آدرس: ورودی غربی", ((TextView) info.findViewById(R.id.DialogElevatorInfoAdress)).getText().toString());
    }

    @Test
    public void managerListsServicesAndOpensOneWithItsInfo() throws Exception {
        // The repairman records a service first, so the manager's list has a row for it.
        postService(signIn(REPAIRMAN), "آسانسور مرکزی", DATA);
        String token = signIn(MANAGER);
        // select makes the lifttower complex the chosen one before the manager's list opens.
        select(new JSONArray(fileIO.readFromFile("comp_data.dat")), "lifttower");
        ElevatorServicedListActivity list = open(ElevatorServicedListActivity.class);
        ListView lv = list.findViewById(R.id.ElevatorServicedList);
        waitFor(() -> row(lv, "آسانسور مرکزی") >= 0);
        int r = row(lv, "آسانسور مرکزی");
        assertEquals("تاریخ سرویس: " + new CalendarTool().getIranianDate(), cell(lv, r, R.id.txt_comp_condition));
        shadowOf(lv).performItemClick(r);
        Intent next = shadowOf(list).getNextStartedActivity();

        ElevatorServicedActivity act = open(ElevatorServicedActivity.class, next);
        assertEquals("آسانسور مرکزی", act.getTitle().toString());
        // The detail screen shows the time after the date, so only the prefix is checked.
        assertTrue(text(act, R.id.ElevatorChecklistServiceDate).startsWith("تاریخ: " + new CalendarTool().getIranianDate() + " ساعت: "));
        assertEquals("تعویض روغن", text(act, R.id.ElevatorServiceDescription));
        CheckBox c33 = act.findViewById(R.id.chkElevatorService33);
        assertTrue(c33.isChecked() && !c33.isEnabled());
        assertFalse(((CheckBox) act.findViewById(R.id.chkElevatorService32)).isChecked());
        shadowOf(act).clickMenuItem(R.id.action_info);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("سرویسکار: رضا سرویسکار", ((TextView) info.findViewById(R.id.DialogElevatorInfoRepairman)).getText().toString());
        assertEquals("ظرفیت: 13", ((TextView) info.findViewById(R.id.DialogElevatorInfoCapacity)).getText().toString());
        JSONArray held = new JSONArray(post("/api/ElevatorsServices/CompElevatorServiced/-/-", token,
                new JSONObject().put("comp_id", fileIO.readFromFile("CompIdSelected.dat"))).getString("Data"));
        // The screen's row count must equal the server's serviced list for the selected complex.
        assertEquals(rows(lv), held.length());
    }

    @Test
    public void othersAreRefusedTheRepairmansAndManagersScreens() throws Exception {
        // The lift is looked up as the repairman, because the outsider cannot get the due list.
        JSONObject lift = due(signIn(REPAIRMAN), "آسانسور شرقی");
        signIn("09131200003");
        open(SelectCompForElevatorServiceActivity.class);
        waitFor(() -> "عدم دسترسی".equals(ShadowToast.getTextOfLatestToast()));

        // Builds by hand the extras the list would pass, to reach the checklist without being
        // assigned the lift.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ElevatorsServicesActivity.class)
                .putExtra("comp_id", lift.getString("comp_id")).putExtra("Elevator_id", lift.getString("ElevatorId"))
                .putExtra("date", new CalendarTool().getIranianDate());
        ElevatorsServicesActivity act = open(ElevatorsServicesActivity.class, in);
        act.findViewById(R.id.ElevatorServiceSaveButton).performClick();
        waitFor(() -> "این آسانسور به شما سپرده نشده است".equals(ShadowToast.getTextOfLatestToast()));
        // A refused save leaves the activity open.
        assertFalse(act.isFinishing());

        // Points the manager's list at the lift's complex for the outsider.
        fileIO.writeText("CompIdSelected.dat", lift.getString("comp_id"));
        // The earlier toast had the same refusal text, so without this reset the wait below would
        // pass at once.
        ShadowToast.reset();
        open(ElevatorServicedListActivity.class);
        waitFor(() -> "عدم دسترسی".equals(ShadowToast.getTextOfLatestToast()));
    }
}
