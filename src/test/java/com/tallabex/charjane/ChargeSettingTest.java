/*
 * Checks the monthly-charge setting screens against the test server. complex makes a fresh manager
 * with a 2 x 2 complex, and openSetting reaches the setting screen through MontlyChargeActivity's
 * button and waits for its cache. fill types one of two period rows, and saved clicks and returns
 * the toast text. debt sums what every unit owes, and the tests compare that total with the
 * periods and amounts entered.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** MontlyChargeActivity and MontlyChargeSettingActivity: a complex's periods, charged monthly to its units. */
public class ChargeSettingTest extends AppTestBase {
    /**
     * Counts managers so that each complex() call signs in with a different mobile, the count
     * filling its last two digits.
     */
    private static int managers;

    /** Signs a new manager in and makes his 2 x 2 complex; returns {token, comp_id}. */
    static String[] complex() throws Exception {
        // System.nanoTime keeps the English name distinct between calls.
        String token = signIn(String.format("091390010%02d", ++managers)), en = "chg" + System.nanoTime();
        return new String[]{token, newComplex(token, "مجتمع " + en, en, 2, 2)};
    }

    /** The setting screen as MontlyChargeActivity's button for this kind opens it. */
    static MontlyChargeSettingActivity openSetting(String compId, String typ) throws Exception {
        MontlyChargeActivity m = open(MontlyChargeActivity.class);
        settle();
        // typ "1" presses the default-charge button; any other value presses the meter-charge one.
        m.findViewById(typ.equals("1") ? R.id.btnDefaultCharge : R.id.btnMeterCharge).performClick();
        Intent next = shadowOf(m).getNextStartedActivity();
        // Even when CompIdSelected.dat names another id, as in the first test, the intent must
        // carry this complex's id.
        assertEquals(compId, next.getStringExtra("comp_id"));
        MontlyChargeSettingActivity s = open(MontlyChargeSettingActivity.class, next);
        // The screen counts as ready once its load has been cached in the complex's _Charge.dat
        // file with a ylist key.
        waitFor(() -> fileIO.readFromFile(compId + "_Charge.dat").contains("ylist"));
        settle();
        return s;
    }

    /**
     * Row 1 fills the first period's four fields; any other row number fills the second period's.
     */
    static void fill(MontlyChargeSettingActivity s, int row, String from, String to, String amount, String title) {
        ((EditText) s.findViewById(row == 1 ? R.id.txtmontlychargeaz1 : R.id.txtmontlychargeaz2)).setText(from);
        ((EditText) s.findViewById(row == 1 ? R.id.txtmontlychargeta1 : R.id.txtmontlychargeta2)).setText(to);
        ((EditText) s.findViewById(row == 1 ? R.id.txtmontlycharge_amount1 : R.id.txtmontlycharge_amount2)).setText(amount);
        ((EditText) s.findViewById(row == 1 ? R.id.txtmontlycharge_onvan1 : R.id.txtmontlycharge_onvan2)).setText(title);
    }

    static String saved(Runnable click) {
        // Clearing toasts first makes the wait below see only a toast caused by this click.
        ShadowToast.reset();
        click.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static long debt(String token, String compId) throws Exception {
        JSONArray d = debtors(token, compId);
        long s = 0;
        // Each unit's sum_bede arrives as a string and is parsed and added as a long.
        for (int i = 0; i < d.length(); i++) s += Long.parseLong(d.getJSONObject(i).getString("sum_bede"));
        return s;
    }

    @Test
    public void periodsOfThePickedComplexChargeEachUnitMonthly() throws Exception {
        String[] c = complex();
        fileIO.writeText("CompIdSelected.dat", "another");
        MontlyChargeSettingActivity s = openSetting(c[1], "1");
        // Period 1 covers two past months at 100000, and period 2 starts this month at 150000.
        fill(s, 1, firstDay(THIS_MONTH - 2), firstDay(THIS_MONTH - 1), "100000", "شارژ زمستان");
        fill(s, 2, firstDay(THIS_MONTH), firstDay(THIS_MONTH + 3), "150000", "شارژ بهار");
        assertEquals("ثبت شد", saved(() -> s.onInsertClick(null)));
        assertEquals("شارژ بهار", ((EditText) s.findViewById(R.id.txtmontlycharge_onvan2)).getText().toString());
        // The expected 4 × (2 × 100000 + 150000) = 1,400,000 means each of the 4 units owes both
        // past months and only the current month of period 2, matching the 3 riz rows.
        assertEquals(4 * (2 * 100000 + 150000), debt(c[0], c[1]));
        JSONArray riz = debtors(c[0], c[1]).getJSONObject(0).getJSONArray("riz");
        assertEquals(3, riz.length());
        assertEquals("شارژ زمستان", riz.getJSONObject(0).getString("title"));
    }

    @Test
    public void editSavesTheChangedPeriodAndRechargesItsUnpaidMonths() throws Exception {
        String[] c = complex();
        MontlyChargeSettingActivity s = openSetting(c[1], "1");
        // The period covers last month and this month, so raising its amount to 120000 recharges
        // both unpaid months: 4 × 2 × 120000 = 960,000.
        fill(s, 1, firstDay(THIS_MONTH - 1), firstDay(THIS_MONTH), "100000", "شارژ");
        saved(() -> s.onInsertClick(null));
        ((EditText) s.findViewById(R.id.txtmontlycharge_amount1)).setText("120000");
        assertEquals("ثبت شد", saved(() -> s.onEditClick(null)));
        assertEquals(4 * 2 * 120000, debt(c[0], c[1]));
        JSONObject typ1 = post("/api/Comp/Charge_yearList/-/-", c[0], new JSONObject().put("comp_id", c[1]).put("typ", "a"))
                .getJSONArray("values").getJSONObject(0);
        // The edit replaces the period rather than adding a new one: the default kind's first year
        // still has 1 set_ entry.
        assertEquals(1, typ1.getJSONArray("ylist").getJSONObject(0).getJSONArray("set_").length());
    }

    @Test
    public void meterKindIsSavedApartAndChargesOnlyUnitsWithArea() throws Exception {
        String[] c = complex();
        MontlyChargeSettingActivity s = openSetting(c[1], "2");
        fill(s, 1, firstDay(THIS_MONTH), firstDay(THIS_MONTH), "5000", "شارژ متراژ");
        assertEquals("ثبت شد", saved(() -> s.onInsertClick(null)));
        JSONArray kinds = post("/api/Comp/Charge_yearList/-/-", c[0], new JSONObject().put("comp_id", c[1]).put("typ", "a"))
                .getJSONArray("values");
        // A meter save adds no period to kind 0, the default kind; the meter period is listed
        // under kind 1.
        assertEquals(0, kinds.getJSONObject(0).getJSONArray("ylist").getJSONObject(0).getJSONArray("set_").length());
        assertEquals("شارژ متراژ", kinds.getJSONObject(1).getJSONArray("ylist").getJSONObject(0).getJSONArray("set_")
                .getJSONObject(0).getString("title"));
        assertEquals(0, debt(c[0], c[1]));   // new units have no area yet
    }

    @Test
    public void badOrOverlappingPeriodsShowTheServersMessage() throws Exception {
        String[] c = complex();
        MontlyChargeSettingActivity s = openSetting(c[1], "1");
        // Each bad save is judged by the server's message: an end before its start, then row 2
        // starting in the month row 1 ends, then an empty amount.
        fill(s, 1, firstDay(THIS_MONTH), firstDay(THIS_MONTH - 1), "100000", "شارژ");
        assertEquals("پایان دوره 1 پیش از شروع آن است", saved(() -> s.onInsertClick(null)));
        fill(s, 1, firstDay(THIS_MONTH - 1), firstDay(THIS_MONTH), "100000", "شارژ");
        fill(s, 2, firstDay(THIS_MONTH), firstDay(THIS_MONTH + 1), "100000", "شارژ دوم");
        assertEquals("دوره ها هم پوشانی دارند", saved(() -> s.onInsertClick(null)));
        fill(s, 2, firstDay(THIS_MONTH + 1), firstDay(THIS_MONTH + 2), "", "شارژ دوم");
        assertEquals("مبلغ دوره 2 معتبر نیست", saved(() -> s.onInsertClick(null)));
        // None of the refused saves charged any unit.
        assertEquals(0, debt(c[0], c[1]));
    }
}
