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

    /** Signs the manager in, creates a 1x2 complex with this English name, returns the manager's token. */
    static String newComplex(String managerMobile, String enName) throws Exception {
        String token = signIn(managerMobile);
        post("/api/Account/addComp/-/-", token, new JSONObject().put("Operation", "new").put("name", "مجتمع " + enName)
                .put("en_name", enName).put("charge", "100000").put("block", "1").put("unit", "2"));
        return token;
    }

    /** The comp_id of the complex with this English name, as its manager's comp_data lists it. */
    static String compId(String token, String enName) throws Exception {
        JSONArray l = post("/api/Account/addComp/-/-", token, new JSONObject().put("Operation", "")).getJSONArray("values");
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getString("en_name").equals(enName)) return l.getJSONObject(i).getString("comp_id");
        throw new AssertionError("no complex " + enName);
    }

    /** The membership of this mobile in the complex, as the stub's manager-side test aid lists it. */
    static JSONObject membership(String token, String compId, String mobile) throws Exception {
        JSONArray l = post("/stub/member", token, new JSONObject().put("comp_id", compId)).getJSONArray("values");
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getString("mobile").equals(mobile)) return l.getJSONObject(i);
        return null;
    }

    static String rowStatus(joinActivity a, int row) {
        ListView list = a.findViewById(R.id.comp_list);
        if (list.getAdapter() == null || list.getAdapter().getCount() <= row) return null;
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt_comp_condition)).getText().toString();
    }

    @Test
    public void linkFillsNameAndJoinRequestWaitsForManager() throws Exception {
        String mgr = newComplex("09135010001", "i5joinA");
        String compId = compId(mgr, "i5joinA");
        signIn("09135010002");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("charjane://join?i5joinA"));
        assertEquals(joinActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        link.setClass(RuntimeEnvironment.getApplication(), joinActivity.class);
        joinActivity join = open(joinActivity.class, link);
        assertEquals("i5joinA", ((EditText) join.findViewById(R.id.txt_comp_name)).getText().toString());

        join.findViewById(R.id.btn_join).performClick();
        waitFor(() -> "در حال بررسی مدیر".equals(rowStatus(join, 0)));
        assertEquals("درخواست عضویت شما در مجتمع i5joinA برای مدیر ارسال شد", ShadowToast.getTextOfLatestToast());
        JSONObject m = membership(mgr, compId, "09135010002");
        assertEquals("2", m.getString("member_typ"));
        assertEquals("4", m.getString("condition"));

        // Opened again, the screen caches the complex's units for the membership screen.
        open(joinActivity.class);
        waitFor(() -> fileIO.readFromFile("block_unit_list.dat").contains(compId));
        assertEquals(2, new JSONArray(fileIO.readFromFile("block_unit_list.dat")).length());
    }

    @Test
    public void refusedJoinsShowTheServerMessage() throws Exception {
        newComplex("09135010003", "i5joinB");
        signIn("09135010004");
        joinActivity join = open(joinActivity.class);
        EditText name = join.findViewById(R.id.txt_comp_name);

        name.setText("i5nosuch");
        join.findViewById(R.id.btn_join).performClick();
        waitFor(() -> "مجتمعی با نام i5nosuch پیدا نشد".equals(ShadowToast.getTextOfLatestToast()));

        name.setText("i5joinB");
        join.findViewById(R.id.btn_join).performClick();
        waitFor(() -> "در حال بررسی مدیر".equals(rowStatus(join, 0)));
        join.findViewById(R.id.btn_join).performClick();
        waitFor(() -> "درخواست شما قبلا ثبت شده و در حال بررسی مدیر است".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new JSONArray(fileIO.readFromFile("comp_client_list.dat")).length());
    }
}
