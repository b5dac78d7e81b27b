/*
 * Drives the block-and-unit screens under Robolectric against the test server. Each test signs a
 * new manager in with a complex of its own and opens the unit list. It moves to the edit screen
 * with edit and comes back with back, which pause, stop, restart and resume one list controller so
 * the list redraws from the cache the edit screen wrote. Results are checked on screen through row
 * and on the server through serverUnits, mostly after waiting for a toast. The last tests turn the
 * network off or hold replies on latches, to check what each complex's cache keeps.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** BlockUnit_Activity and Block_Unit_EditActivity: a complex's blocks and units listed, added, edited and deleted. */
public class BlockUnitsTest extends AppTestBase {
    /**
     * Set by manager and read by serverUnits, so manager must run first in each test.
     */
    String token, compId;

    /** Signs a manager in with a new complex of 2 blocks of 2 units, chosen as the selected complex. */
    private void manager(String mobile, String en) throws Exception {
        token = signIn(mobile);
        // The 2 x 2 complex gives 4 units: the tests count 4 before any change and 3 after a
        // delete.
        compId = newComplex(token, "مجتمع " + en, en, 2, 2);
    }

    /** Opens the list; its complex spinner loads the units, and the first block shows. */
    private static ActivityController<BlockUnit_Activity> openList() {
        ActivityController<BlockUnit_Activity> c = Robolectric.buildActivity(BlockUnit_Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), BlockUnit_Activity.class)).setup();
        // Waits for a non-empty adapter, not just a set one, because rows appear only once the
        // units are loaded; with the 2 x 2 complex the first block shows 2 rows.
        waitFor(() -> units(c.get()).getAdapter() != null && units(c.get()).getAdapter().getCount() > 0);
        return c;
    }

    private static ListView units(BlockUnit_Activity a) { return a.findViewById(R.id.Units_list); }

    /** The texts of one row of the unit list: {name, mobile, block and unit}. */
    private static String[] row(BlockUnit_Activity a, int i) {
        // Lays the rows out so that getChildAt(i) has a view to read.
        shadowOf(units(a)).populateItems();
        View v = units(a).getChildAt(i);
        return new String[]{text(v, R.id.txtlistmembersname), text(v, R.id.txtlistmembersmobile), text(v, R.id.txtdetails_member)};
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static void type(Block_Unit_EditActivity e, int id, String s) { ((EditText) e.findViewById(id)).setText(s); }

    /** Leaves the list for the edit screen of row i (or of a new unit when i < 0). */
    private static Block_Unit_EditActivity edit(ActivityController<BlockUnit_Activity> c, int i) {
        // A negative i uses the menu's plus item; any other value taps that row.
        if (i < 0) shadowOf(c.get()).clickMenuItem(R.id.action_pluse);
        else shadowOf(units(c.get())).performItemClick(i);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        // The list is paused and stopped as leaving it would be, so that back can restart and
        // resume the same controller.
        c.pause().stop();
        return open(Block_Unit_EditActivity.class, next);
    }

    /** Comes back to the list, which redraws from the cache the edit screen changed. */
    private static void back(ActivityController<BlockUnit_Activity> c) {
        c.restart().resume();
        // Runs the main-looper work queued by resume, so the redrawn rows are in place before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray serverUnits() throws Exception {
        // Operation "1" asks for the complex's units; the tests index the returned values by
        // position, block 1's units first.
        return post("/api/Comp/Block_Units/-/-", token, new JSONObject().put("comp_id", compId).put("operation", "1"))
                .getJSONArray("values");
    }

    /**
     * Waits until the latest toast has exactly this text; an earlier, different toast does not
     * satisfy it.
     */
    private static void toast(String text) { waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /** The action bar's complex spinner, or null. */
    private static Spinner complexes(View v) {
        // Searches depth-first and skips the block spinner, so the first other Spinner found is
        // taken as the complex spinner; null when the tree holds none.
        if (v instanceof Spinner && v.getId() != R.id.sp_blockname) return (Spinner) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Spinner s = complexes(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    /** Picks the complex with this name in the action bar's spinner, as the user does. */
    private static void pick(BlockUnit_Activity a, String name) {
        Spinner s = complexes(a.getWindow().getDecorView());
        // Selects every index whose item equals name, so with duplicates the last one stays
        // selected and with no match nothing changes; idle then lets the selection handling run.
        for (int i = 0; i < s.getAdapter().getCount(); i++) if (s.getAdapter().getItem(i).equals(name)) s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void complexSpinnerLoadsBlocksAndUnits() throws Exception {
        manager("09137200001", "sarv71");
        BlockUnit_Activity a = openList().get();
        Spinner blocks = a.findViewById(R.id.sp_blockname);
        // 2 blocks, block 1 first; row 1 of block 1 reads "1 2" for block 1, unit 2.
        assertEquals(2, blocks.getAdapter().getCount());
        assertEquals("بلوک 1", blocks.getSelectedItem());
        assertEquals(2, units(a).getAdapter().getCount());
        assertEquals("1 2", row(a, 1)[2]);

        // Picking the second block swaps the rows: its first row reads "2 1".
        blocks.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 1", row(a, 0)[2]);
        // The complex shown is also written to CompIdSelected.dat.
        assertEquals(compId, fileIO.readFromFile("CompIdSelected.dat").trim());
    }

    @Test
    public void plusInsertsAUnitIntoTheBlockShown() throws Exception {
        manager("09137200002", "sarv72");
        ActivityController<BlockUnit_Activity> c = openList();
        Block_Unit_EditActivity e = edit(c, -1);
        // A new unit has no delete button until it is saved.
        assertEquals(View.GONE, e.findViewById(R.id.btnEditUnit_Delete).getVisibility());
        type(e, R.id.txtEditUnit_UnitName, "3");
        type(e, R.id.txtEditUnit_MemberName, "رضا");
        type(e, R.id.txtEditUnit_MemberFamili, "کاظمی");
        type(e, R.id.txtEditUnit_Mobile, "09137200012");
        type(e, R.id.txtEditUnit_Meter, "120");
        e.<android.widget.CheckBox>findViewById(R.id.txtEditUnit_Exm).setChecked(true);
        e.findViewById(R.id.btnEditUnit_Save).performClick();
        toast("اطلاعات ذخیره شد");
        // After the insert succeeds, the same screen shows delete and treats the unit as existing.
        assertEquals(View.VISIBLE, e.findViewById(R.id.btnEditUnit_Delete).getVisibility());

        // Block 1 held units 1 and 2 at indexes 0 and 1, so the new unit 3 of that block is
        // expected at index 2.
        JSONObject unit = serverUnits().getJSONObject(2);
        assertEquals("1", unit.getString("block_name"));
        assertEquals("3", unit.getString("unit_name"));
        assertEquals("09137200012", unit.getString("phonenumber"));
        assertEquals("120", unit.getString("meter"));
        assertTrue(unit.getBoolean("exemption"));
        back(c);
        // Back on the list, block 1 now has 3 rows, redrawn from the cache the edit screen
        // updated.
        assertEquals(3, units(c.get()).getAdapter().getCount());
        assertEquals("رضا کاظمی", row(c.get(), 2)[0]);
    }

    @Test
    public void savingAUnitOfTheListUpdatesIt() throws Exception {
        manager("09137200003", "sarv73");
        ActivityController<BlockUnit_Activity> c = openList();
        Block_Unit_EditActivity e = edit(c, 0);
        // Row 0 of block 1 opens unit "1" for editing.
        assertEquals("1", ((EditText) e.findViewById(R.id.txtEditUnit_UnitName)).getText().toString());
        type(e, R.id.txtEditUnit_MemberName, "مینا");
        type(e, R.id.txtEditUnit_MemberFamili, "نوری");
        type(e, R.id.txtEditUnit_Mobile, "09137200013");
        type(e, R.id.txtEditUnit_SharchGain, "750000");
        e.<android.widget.CheckBox>findViewById(R.id.txtEditUnit_Blank).setChecked(true);
        e.findViewById(R.id.btnEditUnit_Save).performClick();
        toast("اطلاعات ویرایش شد");

        JSONObject unit = serverUnits().getJSONObject(0);
        assertEquals("09137200013", unit.getString("phonenumber"));
        assertEquals("750000", unit.getString("charge_unit"));
        assertTrue(unit.getBoolean("hasBlank"));
        back(c);
        assertEquals("مینا نوری", row(c.get(), 0)[0]);
        assertEquals("09137200013", row(c.get(), 0)[1]);
    }

    @Test
    public void deletingAUnitRemovesItFromServerAndList() throws Exception {
        manager("09137200004", "sarv74");
        ActivityController<BlockUnit_Activity> c = openList();
        // The server id of row 1 is read before the delete, so its absence can be checked
        // afterwards.
        String id = serverUnits().getJSONObject(1).getString("id");
        Block_Unit_EditActivity e = edit(c, 1);
        e.findViewById(R.id.btnEditUnit_Delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("اطلاعات حذف شد");
        assertEquals(View.GONE, e.findViewById(R.id.btnEditUnit_Save).getVisibility());

        JSONArray left = serverUnits();
        // The 4 units less the deleted one.
        assertEquals(3, left.length());
        for (int i = 0; i < left.length(); i++) assertTrue(!left.getJSONObject(i).getString("id").equals(id));
        back(c);
        // Block 1 keeps only its other unit.
        assertEquals(1, units(c.get()).getAdapter().getCount());
    }

    @Test
    public void serverRefusesAUnitWithoutNameOrWithABadMobile() throws Exception {
        manager("09137200005", "sarv75");
        ActivityController<BlockUnit_Activity> c = openList();
        Block_Unit_EditActivity e = edit(c, -1);
        // Saving with every field empty fails first on the unit name; the mobile "12345" is
        // refused on the next try.
        e.findViewById(R.id.btnEditUnit_Save).performClick();
        toast("نام واحد را وارد کنید");

        type(e, R.id.txtEditUnit_UnitName, "9");
        type(e, R.id.txtEditUnit_Mobile, "12345");
        e.findViewById(R.id.btnEditUnit_Save).performClick();
        toast("شماره تلفن همراه معتبر نیست");
        // Neither refused save reached the server: the complex still has its 4 units, and delete
        // stays hidden.
        assertEquals(4, serverUnits().length());
        assertEquals(View.GONE, e.findViewById(R.id.btnEditUnit_Delete).getVisibility());
    }

    /** The first complex's units are asked for, the user picks the other complex before the reply, and the
     *  other complex's request then finds no network. */
    @Test
    public void aLateReplyIsCachedForTheComplexItWasAskedFor() throws Exception {
        manager("09137200006", "sarv76");
        // Adds a second complex of 1 block of 1 unit, then marks the first complex as selected so
        // the list opens on it.
        String other = newComplex(token, "مجتمع sarv76b", "sarv76b", 1, 1);
        fileIO.writeText("CompIdSelected.dat", compId);
        CountDownLatch go = new CountDownLatch(1), go2 = new CountDownLatch(1);
        // Holds the first complex's reply on latch go; the list opens and idles while that reply
        // is still held.
        hold(go);
        BlockUnit_Activity a = open(BlockUnit_Activity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Holds the next request, the one for the picked complex, on go2; firstDone is awaited
        // below before go2 is released.
        CountDownLatch firstDone = hold(go2);
        pick(a, "مجتمع sarv76b");
        // Releasing go only after the pick makes the first complex's reply arrive once the
        // selection already names the other complex.
        go.countDown();
        waitFor(() -> firstDone.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The network goes off before go2 is released, so the second request fails with the
        // offline toast.
        offline();
        go2.countDown();
        toast("اینترنت قطع می باشد.");

        // The selection stays on the picked complex, its cache holds "nothing", and the late reply
        // is cached under the complex it was asked for, equal to the server's list.
        assertEquals(other, fileIO.readFromFile("CompIdSelected.dat").trim());
        assertEquals("nothing", fileIO.readFromFile(other + "_Block_Units.dat"));
        assertEquals(serverUnits().toString(), new JSONArray(fileIO.readFromFile(compId + "_Block_Units.dat")).toString());
    }

    @Test
    public void aComplexWithNoCachedUnitsKeepsNoBlocksOfTheLastOne() throws Exception {
        manager("09137200007", "sarv77");
        newComplex(token, "مجتمع sarv77b", "sarv77b", 1, 1);
        fileIO.writeText("CompIdSelected.dat", compId);
        BlockUnit_Activity a = openList().get();
        offline();
        // Picking a complex that has no cached units while offline must leave the block spinner
        // empty, not showing the first complex's blocks.
        pick(a, "مجتمع sarv77b");
        toast("اینترنت قطع می باشد.");

        assertNull(a.<Spinner>findViewById(R.id.sp_blockname).getSelectedItem());
    }

    @Test
    public void plusBeforeAnyBlockIsShownOpensNothing() throws Exception {
        manager("09137200008", "sarv78");
        // Offline from the start, the list never gets a block, so the plus item must start no
        // activity.
        offline();
        BlockUnit_Activity a = open(BlockUnit_Activity.class);
        toast("اینترنت قطع می باشد.");
        shadowOf(a).clickMenuItem(R.id.action_pluse);

        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
