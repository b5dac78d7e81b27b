/*
 * Robolectric tests of ReqsaActivity, where a user picks a service from the server's four-item
 * catalogue and confirms a request. requestRow drives the screen up to the confirmation. Each test
 * then checks either the result dialog and the request recorded on the server, or the server's
 * refusal toast.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceRequestTest extends AppTestBase {

    /** Opens the list, waits for the server's catalogue, taps the row and confirms. */
    static ReqsaActivity requestRow(int row) {
        ReqsaActivity a = open(ReqsaActivity.class);
        ListView list = a.findViewById(R.id.Service_list);
        // The catalogue comes from the server asynchronously, and four rows mean it has loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        shadowOf(list).populateItems();
        // Checking row 1's title makes sure the tapped row is the expected service.
        assertEquals("برق کاری", ((TextView) list.getChildAt(1).findViewById(R.id.service_txttitle)).getText().toString());
        shadowOf(list).performItemClick(row);
        // A tap asks for confirmation in an AlertDialog, and its positive button sends the
        // request.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return a;
    }

    @Test
    public void confirmedRequestIsRecordedForTheMembersComplex() throws Exception {
        String mgr = signIn("09135030001"), compId = newComplex(mgr, "مجتمع i5srvA", "i5srvA", 1, 2);
        addResident(mgr, compId, 0, "09135030002", "", "");
        signIn("09135030002");
        requestRow(1);
        // The result appears in a new AlertDialog, so the latest dialog is read again once the
        // request completes.
        waitFor(() -> "متشکر".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals("درخواست برق کاری ثبت شد و به زودی با شما تماس می گیریم",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        JSONArray all = post("/stub/service_requests", null, new JSONObject()).getJSONArray("values");
        JSONObject mine = null;
        // Keeps the last request from the member's mobile. If there is none, mine stays null and
        // the next line throws.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("mobile").equals("09135030002")) mine = all.getJSONObject(i);
        // The request carries the complex the member belongs to, and row 1 is recorded with code
        // 2.
        assertEquals(compId, mine.getString("comp_id"));
        assertEquals("2", mine.getString("code"));
    }

    @Test
    public void requestWithoutMembershipShowsTheServerMessage() throws Exception {
        // A user with no complex gets the server's message as a toast.
        signIn("09135030003");
        requestRow(0);
        waitFor(() -> "برای درخواست خدمات ابتدا عضو یک مجتمع شوید".equals(ShadowToast.getTextOfLatestToast()));
    }
}
