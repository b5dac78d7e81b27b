/*
 * Tests the resident's charge history and unpaid-charge screens. @Before charges unit 1 1 of a
 * one-block, two-unit complex for three months and marks the oldest of them paid. Each test then
 * signs in, opens HistoryActivity or PaymentActivity, waits for the expected row count, and reads
 * row cells and the detail dialog that opens on a row click.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A resident's charge history and unpaid charges. */
public class HistoryPaymentTest extends AppTestBase {
    static final String MANAGER = "09134100001", RESIDENT = "09134100002";

    /** The resident of unit 1 1 of "برج نمونه" (made once) is charged 400,000 three months ago (marked paid
     *  on the 10th by the manager), last month and this month. */
    @Before
    public void charges() throws Exception {
        // newComplex takes the name, the English name, the block count and the units per block.
        String token = login(MANAGER), compId = newComplex(token, "برج نمونه", "i4hist", 1, 2);
        String unit = addResident(token, compId, 0, RESIDENT, "", "");
        // THIS_MONTH - 2 is skipped, so the resident ends up with exactly three charges.
        chargeMonthly(token, compId, THIS_MONTH - 3, THIS_MONTH - 3, 400000, "شارژ ماهانه");
        chargeMonthly(token, compId, THIS_MONTH - 1, THIS_MONTH, 400000, "شارژ ماهانه");
        // Keeps the yyyy/mm/ prefix of that month's first day and sets the day to 10; the history
        // test checks the pay date ends in /10.
        markPaid(token, compId, unit, THIS_MONTH - 3, firstDay(THIS_MONTH - 3).substring(0, 8) + "10");
    }

    /**
     * Builds a fresh row view with no convertView, so rows not on screen can still be read.
     */
    static String cell(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    static String shown(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsChargesAndShowsOnesDetail() throws Exception {
        signIn(RESIDENT);
        HistoryActivity a = open(HistoryActivity.class);
        ListView list = a.findViewById(R.id.charge_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // newest first: this month, last month, the paid one three months ago
        assertEquals("شارژ ماهانه", cell(list, 0, R.id.txtsharj_onvan_));
        assertEquals("پرداخت نشده", cell(list, 0, R.id.txtsharj_condition_));
        assertEquals("400,000", cell(list, 1, R.id.txtsharj_amount_));
        assertEquals("تسویه", cell(list, 2, R.id.txtsharj_condition_));

        shadowOf(list).performItemClick(1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("برج نمونه", shown(d, R.id.txtcharge_sarfasl));
        assertEquals("400,000", shown(d, R.id.txtcharge_amount));
        // An unpaid charge hides both the fine name and the pay date.
        assertEquals(View.GONE, d.findViewById(R.id.txtcharge_jarimename).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.txtcharge_paydate).getVisibility());

        shadowOf(list).performItemClick(2);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تسویه", shown(d, R.id.txtcharge_condition));
        // The paid charge shows its pay date, and its fine stays hidden.
        assertEquals(View.VISIBLE, d.findViewById(R.id.txtcharge_paydate).getVisibility());
        assertTrue(shown(d, R.id.txtcharge_paydate).matches("\\d{4}/\\d{2}/10"));
        assertEquals(View.GONE, d.findViewById(R.id.txtcharge_jarime).getVisibility());
    }

    @Test
    public void aUnitAddedAfterThePeriodsIsBilledWhenItsResidentOpensHistory() throws Exception {
        // The complex id comes from the file the app keeps for the selected complex.
        String token = login(MANAGER), compId = fileIO.readFromFile("CompIdSelected.dat").trim(), late = "09134100003";
        JSONObject unit = post("/api/Comp/Block_Units/-/-", token, new JSONObject().put("comp_id", compId).put("operation", "1"))
                .getJSONArray("values").getJSONObject(0);
        // Adds unit "9", with a new resident's phone, to the first block returned by the call
        // above.
        post("/api/Comp/Block_Units/-/-", token, new JSONObject().put("comp_id", compId).put("operation", "3")
                .put("block_id", unit.getString("block_id")).put("UnitName", "9").put("phonenumber", late));
        signIn(late);
        ListView list = open(HistoryActivity.class).findViewById(R.id.charge_list);
        // Three rows means the late unit is billed for the same three charge periods once its
        // resident opens the history.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    @Test
    public void unpaidChargesShowTotalsOverdueDetailAndOpenPay() throws Exception {
        String token = signIn(RESIDENT);
        PaymentActivity a = open(PaymentActivity.class);
        ListView list = a.findViewById(R.id.Pay_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Two unpaid charges of 400,000 give the 800,000 total.
        assertEquals("800,000", ((TextView) a.findViewById(R.id.txtbedehi)).getText().toString());
        // The server splits the same 800,000 into current and amount_, 400,000 each.
        JSONObject sum = post("/api/Account/Payment/-/-", token, new JSONObject().put("comp_id", "x").put("all_cm", 1))
                .getJSONObject("values").getJSONObject("payment_sum");
        assertEquals("400000", sum.getString("current"));
        assertEquals("400000", sum.getString("amount_"));

        // charges in period order: last month's is overdue, this month's is not
        CalendarTool now = new CalendarTool();
        // getIranianMonth() is 1-based, hence the - 1 when indexing this array.
        String[] months = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
        assertEquals("معوقه", cell(list, 0, R.id.txtpayList_vaziat_));
        assertEquals("400,000", cell(list, 0, R.id.txtpayList_amount_pay_));
        assertEquals("", cell(list, 1, R.id.txtpayList_vaziat_));
        assertEquals("شارژ ماهانه " + months[now.getIranianMonth() - 1] + " " + now.getIranianYear(),
                cell(list, 1, R.id.txtpayList_onvanname_));
        // Block and unit names joined with one space.
        assertEquals("1 1", cell(list, 1, R.id.txtpayList_blockunit_));

        shadowOf(list).performItemClick(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("پرداخت نشده", shown(d, R.id.txtcharge_condition));
        assertEquals(View.GONE, d.findViewById(R.id.txtcharge_jarime).getVisibility());

        a.findViewById(R.id.btnPayment).performClick();
        // The pay button only starts PayActivity; the payment itself is not exercised here.
        assertEquals(PayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void endedSessionKeepsCachedHistoryAndSaysSo() throws Exception {
        signIn(RESIDENT);
        ListView first = open(HistoryActivity.class).findViewById(R.id.charge_list);
        waitFor(() -> first.getAdapter() != null);
        // Overwrites the stored session id to stand for a session the server has ended.
        fileIO.writeText("sessionid.dat", "ended");
        ListView list = open(HistoryActivity.class).findViewById(R.id.charge_list);
        // Rows are present right after opening, with no wait, so they come from the history kept
        // by the first visit.
        assertEquals(3, list.getAdapter().getCount());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("بارگذاری", ShadowToast.getTextOfLatestToast().trim());
        // The server's refusal leaves the cached list in place, and the stored session id is
        // replaced.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("nothing", fileIO.readFromFile("sessionid.dat").trim());
    }
}
