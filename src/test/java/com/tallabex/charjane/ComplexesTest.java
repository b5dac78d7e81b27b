/*
 * Exercises the complex list screen against the test server. Complexes are made either directly on
 * the server with comp or through the screen's plus dialog with fillNew. Existing ones are handled
 * by choose, which long-presses the first row and picks an item from the dialog. Each test then
 * checks the list, the server's own list from serverList, and files the app keeps, such as
 * login_info.dat, comp_data.dat and CompIdSelected.dat.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** AddCompActivity: the manager's complexes listed, created, edited, deleted and opened. */
public class ComplexesTest extends AppTestBase {

    /** Signs in, creates a complex through the server and returns the screen listing it. */
    private AddCompActivity screenWithComplex(String mobile, String en) throws Exception {
        // The server creates the complex before the screen opens, so the screen's first load must
        // list exactly one.
        post("/api/Account/addComp/-/-", signIn(mobile), comp("مجتمع " + en, en, "new"));
        AddCompActivity a = open(AddCompActivity.class);
        waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 1);
        return a;
    }

    private static JSONObject comp(String name, String en, String op) throws Exception {
        // Builds the addComp request body; Operation picks the action, "new" to create and, with
        // blank fields, an empty value to list as serverList does.
        return new JSONObject().put("comp_id", "").put("name", name).put("en_name", en).put("charge", "100000")
                .put("block", "2").put("unit", "1").put("Operation", op);
    }

    private static ListView list(AddCompActivity a) { return a.findViewById(R.id.comp_list_add); }

    private static String shownName(AddCompActivity a) {
        shadowOf(list(a)).populateItems();
        // Reads the title of the first row once populateItems has laid the rows out.
        return ((TextView) list(a).getChildAt(0).findViewById(R.id.txt_comp_onvan)).getText().toString();
    }

    /** Long-presses the first complex and picks a choice of the dialog. */
    private static void choose(AddCompActivity a, int which) {
        ListView lv = list(a);
        shadowOf(lv).populateItems();
        // Calls the long-click listener directly with the first row's view at position 0.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        // which indexes the choice dialog: the tests use 0 to edit, 1 to delete and 2 for
        // settings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private static JSONArray serverList(String token) throws Exception {
        return post("/api/Account/addComp/-/-", token, comp("", "", "")).getJSONArray("values");
    }

    private static AlertDialog fillNew(AddCompActivity a, String name, String en, String charge, String block) {
        shadowOf(a).clickMenuItem(R.id.action_pluse);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.txtcomp_name_add)).setText(name);
        ((EditText) d.findViewById(R.id.txtcomp_enname_add)).setText(en);
        ((EditText) d.findViewById(R.id.txtcomp_charge_add)).setText(charge);
        ((EditText) d.findViewById(R.id.txtcomp_block_add)).setText(block);
        // The neutral button saves the dialog.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        return d;
    }

    @Test
    public void createdComplexIsListedAndItsCreatorManagesIt() throws Exception {
        String token = signIn("09137000001");
        AddCompActivity a = open(AddCompActivity.class);
        settle();
        // The charge is typed with commas, "1,500,000", and is expected on the server as
        // "1500000".
        fillNew(a, "برج یاس", "yas7", "1,500,000", "3");
        waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 1);

        assertEquals("برج یاس", shownName(a));
        JSONObject c = serverList(token).getJSONObject(0);
        assertEquals("yas7", c.getString("en_name"));
        assertEquals("1500000", c.getString("charge"));
        assertEquals("3", c.getString("block"));
        JSONObject me = post("/api/Account/UsersInfo/-/-", token, new JSONObject().put("typ", "get")).getJSONObject("values");
        // Creating a complex gives its creator the admin_comp role, on the server and in the
        // cached login info.
        assertTrue(me.getString("role").contains("admin_comp"));
        assertTrue(fileIO.readFromFile("login_info.dat").contains("admin_comp"));
    }

    @Test
    public void editRenamesTheComplex() throws Exception {
        AddCompActivity a = screenWithComplex("09137000002", "nastaran7");
        choose(a, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.txtcomp_name_edit)).setText("نسترن نو");
        ((EditText) d.findViewById(R.id.txtcomp_enname_edit)).setText("nastaran7b");
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shownName(a).equals("نسترن نو"));

        // The token is read back from sessionid.dat because screenWithComplex does not return it.
        JSONObject c = serverList(fileIO.readFromFile("sessionid.dat").trim()).getJSONObject(0);
        assertEquals("نسترن نو", c.getString("comp_name"));
        assertEquals("nastaran7b", c.getString("en_name"));
    }

    @Test
    public void deleteRemovesTheComplex() throws Exception {
        AddCompActivity a = screenWithComplex("09137000003", "laleh7");
        choose(a, 1);
        // The positive button confirms the delete; the list then empties.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list(a).getAdapter().getCount() == 0);

        assertEquals(0, serverList(fileIO.readFromFile("sessionid.dat").trim()).length());
    }

    @Test
    public void settingsOpensManageForThatComplex() throws Exception {
        AddCompActivity a = screenWithComplex("09137000004", "sonbol7");
        // The id comes from the screen's cached list in comp_data.dat.
        String id = new JSONArray(fileIO.readFromFile("comp_data.dat")).getJSONObject(0).getString("comp_id");
        choose(a, 2);

        // Settings opens ManageActivity and also marks this complex as selected.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ManageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, fileIO.readFromFile("CompIdSelected.dat").trim());
    }

    @Test
    public void createRefusesAnEmptyFieldAndATakenEnglishName() throws Exception {
        String token = signIn("09137000005");
        AddCompActivity a = open(AddCompActivity.class);
        settle();
        // An empty block count is refused with the fill-all-fields toast.
        fillNew(a, "مجتمع", "empty7", "1000", "");
        waitFor(() -> "همه اطلاعات را تکمیل کنید".equals(ShadowToast.getTextOfLatestToast()));

        // "sample" is expected to be taken already, so this save is refused.
        fillNew(a, "مجتمع", "sample", "1000", "1");
        waitFor(() -> "این نام انگلیسی قبلا ثبت شده است".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refused create reached the server.
        assertEquals(0, serverList(token).length());
    }

    @Test
    public void anOwnerKeepsTheRolesHeHadBefore() throws Exception {
        String token = signIn("09137000006");
        JSONObject login = new JSONObject(fileIO.readFromFile("login_info.dat"));
        // Stores a different role in the cached login info before the screen loads.
        fileIO.writeText("login_info.dat", login.put("role", "Repairman").toString());
        post("/api/Account/addComp/-/-", token, comp("مجتمع ghazal7", "ghazal7", "new"));
        AddCompActivity a = open(AddCompActivity.class);
        waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 1);

        // After the load, the earlier role is kept and joined to admin_comp with a pipe rather
        // than replaced.
        assertEquals("Repairman|admin_comp", new JSONObject(fileIO.readFromFile("login_info.dat")).getString("role"));
    }
}
