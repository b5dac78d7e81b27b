/*
 * Exercises joinActivity: joining a complex by its English name, either from a deep link or typed
 * in, plus the messages for an unknown name and a repeated request. A manager signs in to create
 * the complex and a second user signs in to join it. The tests drive the join button, poll the
 * list's condition text through rowStatus, then check the server's membership record and the files
 * the screen writes.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class JoinTest extends AppTestBase {

    /**
     * Returns null while the list is not loaded or has fewer rows than asked, so waitFor can poll
     * before the answer arrives; populateItems builds the child views that getChildAt needs.
     */
    static String rowStatus(joinActivity a, int row) {
        ListView list = a.findViewById(R.id.comp_list);
        if (list.getAdapter() == null || list.getAdapter().getCount() <= row) return null;
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt_comp_condition)).getText().toString();
    }

    @Test
    public void linkFillsNameAndJoinRequestWaitsForManager() throws Exception {
        String mgr = signIn("09135010001");
        String compId = newComplex(mgr, "مجتمع i5joinA", "i5joinA", 1, 2);
        signIn("09135010002");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("charjane://join?i5joinA"));
        // First checks that the manifest routes the link to joinActivity. setClass then makes the
        // intent explicit, so open starts that activity with the link's data; the text after "?"
        // is what lands in the name field.
        assertEquals(joinActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        link.setClass(RuntimeEnvironment.getApplication(), joinActivity.class);
        joinActivity join = open(joinActivity.class, link);
        assertEquals("i5joinA", ((EditText) join.findViewById(R.id.txt_comp_name)).getText().toString());

        join.findViewById(R.id.btn_join).performClick();
        waitFor(() -> "در حال بررسی مدیر".equals(rowStatus(join, 0)));
        assertEquals("درخواست عضویت شما در مجتمع i5joinA برای مدیر ارسال شد", ShadowToast.getTextOfLatestToast());
        // This is the manager's view of the new member; "2" and "4" are the values the server
        // stores for this pending request.
        JSONObject m = member(mgr, compId, "09135010002");
        assertEquals("2", m.getString("member_typ"));
        assertEquals("4", m.getString("condition"));

        // Opened again, the screen caches the complex's units for the membership screen.
        open(joinActivity.class);
        // The complex has one block of two units, so the cache must hold two entries for it.
        waitFor(() -> fileIO.readFromFile("block_unit_list.dat").contains(compId));
        assertEquals(2, new JSONArray(fileIO.readFromFile("block_unit_list.dat")).length());
    }

    @Test
    public void refusedJoinsShowTheServerMessage() throws Exception {
        newComplex(signIn("09135010003"), "مجتمع i5joinB", "i5joinB", 1, 2);
        signIn("09135010004");
        joinActivity join = open(joinActivity.class);
        EditText name = join.findViewById(R.id.txt_comp_name);

        name.setText("i5nosuch");
        join.findViewById(R.id.btn_join).performClick();
        waitFor(() -> "مجتمعی با نام i5nosuch پیدا نشد".equals(ShadowToast.getTextOfLatestToast()));

        name.setText("i5joinB");
        join.findViewById(R.id.btn_join).performClick();
        waitFor(() -> "در حال بررسی مدیر".equals(rowStatus(join, 0)));
        // A second click with the same name is refused as a duplicate, and the local list of the
        // user's complexes stays at one row.
        join.findViewById(R.id.btn_join).performClick();
        waitFor(() -> "درخواست شما قبلا ثبت شده و در حال بررسی مدیر است".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new JSONArray(fileIO.readFromFile("comp_client_list.dat")).length());
    }
}
