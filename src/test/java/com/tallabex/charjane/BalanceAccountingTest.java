/*
 * Covers the settlement balance screen (BalanceActivity) and the accounting screen
 * (AccountantActivity) against the stub server. Each test signs in a manager with its own mobile
 * and English name, builds a 1 x 2 complex through the AppTestBase helpers, and sometimes adds a
 * paid charge or transactions straight through the API. It then opens an activity, waits on the
 * main looper until the list has loaded, and checks the formatted totals, the list cells and
 * toasts. Some tests cross-check the result by posting to the same endpoints the activities use.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settlement balance and checkout (BalanceActivity) and accounting (AccountantActivity). */
public class BalanceAccountingTest extends AppTestBase {

    /** Signs a fresh manager in, creates a 1 x 2 complex through AddComp and selects it; returns the token. */
    static String newComplex(String mobile, String en) throws Exception {
        String token = signIn(mobile);
        newComplex(token, "مجتمع " + en, en, 1, 2);
        return token;
    }

    /** Such a complex whose unit 2 was charged 500,000 for Farvardin 1403, marked paid on the 10th by its manager. */
    static String paidCharge(String mobile, String en, String resident) throws Exception {
        // Defaults the charge amount to 500,000.
        return paidCharge(mobile, en, resident, 500000);
    }

    static String paidCharge(String mobile, String en, String resident, long amount) throws Exception {
        // Month index 1403 * 12 is Farvardin 1403, since the index is year * 12 + month - 1;
        // firstDay gives "1403/01/01" for it.
        String token = signIn(mobile), compId = newComplex(token, "مجتمع " + en, en, 1, 2);
        // Unit position 1 is the second unit of the single block, which the balance list names
        // block 1 unit 2.
        String unit = addResident(token, compId, 1, resident, "", "");
        chargeMonthly(token, compId, 1403 * 12, 1403 * 12, amount, "شارژ فروردین");
        // Paying marks the charge as collected, so it appears as income on both screens.
        markPaid(token, compId, unit, 1403 * 12, "1403/01/10");
        return token;
    }

    /**
     * Writes the list as comp_data.dat and selects every complex whose en_name matches, so the
     * last match wins. With no match the file keeps its earlier value, which is what is returned.
     */
    static String select(JSONArray comps, String en) {
        fileIO.writeText("comp_data.dat", comps.toString());
        for (int i = 0; i < comps.length(); i++) {
            JSONObject c = comps.optJSONObject(i);
            if (c.optString("en_name").equals(en)) fileIO.writeText("CompIdSelected.dat", c.optString("comp_id"));
        }
        return fileIO.readFromFile("CompIdSelected.dat");
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String cell(ListView lv, int row, int id) {
        // populateItems makes the ListView build its child views, so getChildAt(row) finds the row
        // instead of null.
        shadowOf(lv).populateItems();
        return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
    }

    static int rows(ListView lv) {
        // -1 means the adapter is not set yet, which lets a wait for 0 rows tell a loaded empty
        // list from one still loading.
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    static JSONObject income(String token, String from, String to) throws Exception {
        // Data comes back as a JSON string and is parsed a second time; the complex is whichever
        // one is currently selected in CompIdSelected.dat.
        return new JSONObject(post("/api/Comp/income/-/-", token, new JSONObject()
                .put("comp_id", fileIO.readFromFile("CompIdSelected.dat")).put("az", from).put("ta", to)).getString("Data"));
    }

    static void addTransaction(String token, String title, String date, long amount, int typ) throws Exception {
        post("/api/Comp/AddTransactions/-/-", token, new JSONObject().put("comp_id", fileIO.readFromFile("CompIdSelected.dat"))
                .put("title", title).put("date", date).put("amount", String.valueOf(amount)).put("typ", typ).put("EditId", ""));
    }

    static AlertDialog fill(String title, String amount) {
        // Fills the title and amount fields of the most recent dialog, such as the add or edit
        // transaction dialog, and hands it back so the caller chooses the button.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.AddTransactionsAccTitle)).setText(title);
        ((EditText) d.findViewById(R.id.AddTransactionsAccamount)).setText(amount);
        return d;
    }

    // ------------------------------------------------------------------ balance
    @Test
    public void balanceListsPaidChargesAndCheckoutIsRecorded() throws Exception {
        String token = paidCharge("09131000005", "i10paid", "09131000006");
        BalanceActivity act = open(BalanceActivity.class);
        ListView lv = act.findViewById(R.id.lvincomelist);
        waitFor(() -> rows(lv) >= 2);
        // The one paid charge of 500,000 is shown as a creditor balance, with thousands separated
        // by commas.
        assertEquals("موجودی: 500,000 بستانکار", text(act, R.id.txtamountincome));
        assertEquals("شارژ فروردین بلوک 1 واحد 2", cell(lv, 0, R.id.txtBalanceOnvan));
        assertEquals("500,000", cell(lv, 0, R.id.txtBalanceIncome));

        act.findViewById(R.id.btnCheckout).performClick();
        // Checkout pays out the whole balance, so the shown balance drops to 0 and a second row
        // records the request as a 500,000 cost.
        waitFor(() -> text(act, R.id.txtamountincome).equals("موجودی: 0"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ثبت شد"));
        assertEquals("درخواست تسویه حساب", cell(lv, 1, R.id.txtBalanceOnvan));
        assertEquals("500,000", cell(lv, 1, R.id.txtBalanceCost));

        JSONArray data = post("/api/Comp/balance/-/-", token, new JSONObject()
                .put("comp_id", fileIO.readFromFile("CompIdSelected.dat")).put("num", "5")).getJSONArray("data");
        // With num 5 the server's last two balance rows are the 500000 receipt and, last, a row
        // whose pay field is "0".
        assertEquals("500000", data.getJSONObject(data.length() - 2).getString("reciving"));
        assertEquals("0", data.getJSONObject(data.length() - 1).getString("pay"));
    }

    @Test
    public void checkoutWithNothingCollectedIsRefused() throws Exception {
        newComplex("09131000001", "i10bal");
        BalanceActivity act = open(BalanceActivity.class);
        // Even with nothing collected the list holds one row, so the wait is for exactly 1.
        waitFor(() -> rows(act.findViewById(R.id.lvincomelist)) == 1);
        assertEquals("موجودی: 0", text(act, R.id.txtamountincome));
        act.findViewById(R.id.btnCheckout).performClick();
        waitFor(() -> "موجودی برای تسویه حساب وجود ندارد".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTenDigitBalanceIsShown() throws Exception {
        // 3,000,000,000 is above the int maximum of 2,147,483,647, so the amount must stay a long
        // through the server reply and the formatting.
        paidCharge("09131000021", "i10bigb", "09131000022", 3000000000L);
        BalanceActivity act = open(BalanceActivity.class);
        waitFor(() -> rows(act.findViewById(R.id.lvincomelist)) == 2);
        assertEquals("موجودی: 3,000,000,000 بستانکار", text(act, R.id.txtamountincome));
    }

    // ------------------------------------------------------------------ accounting
    @Test
    public void addEditAndDeleteTransaction() throws Exception {
        String token = newComplex("09131000002", "i10acc");
        AccountantActivity act = open(AccountantActivity.class);
        ListView lv = act.findViewById(R.id.lvAccList);
        // A new complex has no transactions, so the list loads empty.
        waitFor(() -> rows(lv) == 0);

        shadowOf(act).clickMenuItem(R.id.action_pluse);
        fill("فروش ضایعات", "1500000").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(lv) == 1);
        assertEquals("درآمد: 1,500,000", text(act, R.id.txtAccIncome));
        assertEquals("1,500,000", cell(lv, 0, R.id.AccountantListSMSIncome));

        shadowOf(lv).performItemClick(0);
        AlertDialog edit = fill("فروش ضایعات آهن", "2000000");
        // Clicking a row reopens the same dialog with the edit caption, and the positive button
        // then saves over that row.
        assertEquals("ویرایش تراکنش ", ((TextView) edit.findViewById(R.id.TransactionsAccCaption)).getText().toString());
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(act, R.id.txtAccIncome).equals("درآمد: 2,000,000"));
        // The range from 1300 to 1500 covers any date, so the edited row is found wherever its
        // date falls; typ "1" marks it as income.
        JSONObject row = new JSONArray(income(token, "1300/01/01", "1500/12/29").getString("income_Items")).getJSONObject(0);
        assertEquals("فروش ضایعات آهن", row.getString("title"));
        assertEquals("1", row.getString("typ"));

        // A long click asks for delete confirmation, and the positive button removes the row on
        // the server as well.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(lv) == 0);
        assertEquals(0, income(token, "1300/01/01", "1500/12/29").getJSONArray("income_Items").length());
    }

    @Test
    public void filtersByKindAndDateRange() throws Exception {
        String token = newComplex("09131000003", "i10flt");
        String today = new CalendarTool().getIranianDate();
        // Typ 1 entries count as income and typ 2 entries as cost.
        addTransaction(token, "اجاره پارکینگ", today, 800000, 1);
        addTransaction(token, "نظافت", today, 300000, 2);
        addTransaction(token, "اجاره قدیمی", "1400/01/05", 100000, 1);
        AccountantActivity act = open(AccountantActivity.class);
        ListView lv = act.findViewById(R.id.lvAccList);
        // Only the two dated today are listed at first, so the default range leaves out
        // 1400/01/05. The balance is 800,000 - 300,000 = 500,000.
        waitFor(() -> rows(lv) == 2);
        assertEquals("مانده حساب: 500,000", text(act, R.id.txtAccAmount));

        act.findViewById(R.id.rdCostAccountantFilter).performClick();
        // The cost filter is applied to the loaded rows without a reload, leaving the single
        // 300,000 cost, summed as a negative.
        assertEquals(1, rows(lv));
        assertEquals("300,000", cell(lv, 0, R.id.AccountantListOutgo));
        assertEquals("جمع: -300,000", text(act, R.id.txtAccSum));

        act.findViewById(R.id.rdAllAccountantFilter).performClick();
        shadowOf(act).clickMenuItem(R.id.action_filter);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.txtFromDateAccountantFilter)).setText("1400/01/01");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Moving the start back to 1400/01/01 brings in the old row: 3 rows, and income 800,000 +
        // 100,000 = 900,000.
        waitFor(() -> rows(lv) == 3);
        assertEquals("درآمد: 900,000", text(act, R.id.txtAccIncome));
    }

    @Test
    public void aTenDigitCostIsListedAndTotalled() throws Exception {
        String token = newComplex("09131000023", "i10biga");
        addTransaction(token, "بازسازی نما", new CalendarTool().getIranianDate(), 3000000000L, 2);
        AccountantActivity act = open(AccountantActivity.class);
        waitFor(() -> rows(act.findViewById(R.id.lvAccList)) == 1);
        assertEquals("هزینه: 3,000,000,000", text(act, R.id.txtAccCost));
        // A cost alone drives both the balance and the sum negative by the full ten-digit amount.
        assertEquals("مانده حساب: -3,000,000,000", text(act, R.id.txtAccAmount));
        assertEquals("جمع: -3,000,000,000", text(act, R.id.txtAccSum));
    }

    @Test
    public void paidChargeIsIncomeThatCannotBeEditedOrDeleted() throws Exception {
        String token = paidCharge("09131000007", "i10inc", "09131000008");
        AccountantActivity act = open(AccountantActivity.class);
        ListView lv = act.findViewById(R.id.lvAccList);
        shadowOf(act).clickMenuItem(R.id.action_filter);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.txtFromDateAccountantFilter)).setText("1403/01/01");
        ((EditText) d.findViewById(R.id.txtToDateAccountantFilter)).setText("1403/01/31");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the charge row, titled with the charge title and its unit, is the last row
        // of the Farvardin 1403 range.
        waitFor(() -> rows(lv) > 0 && cell(lv, rows(lv) - 1, R.id.AccountantListTitle).equals("شارژ فروردین 2"));
        int last = rows(lv) - 1;
        assertEquals("500,000", cell(lv, last, R.id.AccountantListSMSIncome));

        shadowOf(lv).performItemClick(last);
        // Clicking or long-clicking a paid charge gives a toast instead of the edit or delete
        // dialog.
        assertEquals("این تراکنش امکان ویرایش ندارد", ShadowToast.getTextOfLatestToast());
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(last), last, 0);
        assertEquals("این تراکنش امکان حذف ندارد", ShadowToast.getTextOfLatestToast());

        String id = ((Map<?, ?>) lv.getAdapter().getItem(last)).get("id").toString();
        JSONObject del = post("/api/Comp/AddTransactions/-/-", token, new JSONObject()
                .put("comp_id", fileIO.readFromFile("CompIdSelected.dat")).put("DeleteId", id));
        // The server also refuses to delete the charge's row by its id, so the rule does not rest
        // only on the app.
        assertFalse(del.getBoolean("IsSuccess"));
    }

    @Test
    public void transactionWithoutTitleOrAmountShowsServerMessage() throws Exception {
        newComplex("09131000004", "i10err");
        AccountantActivity act = open(AccountantActivity.class);
        waitFor(() -> rows(act.findViewById(R.id.lvAccList)) == 0);
        shadowOf(act).clickMenuItem(R.id.action_pluse);
        fill("", "5000").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A transaction with an empty title is refused with a message asking for the title.
        waitFor(() -> "عنوان تراکنش را وارد کنید".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(act).clickMenuItem(R.id.action_pluse);
        fill("آب", "").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A transaction with an empty amount is refused with a message that the amount is not
        // valid.
        waitFor(() -> "مبلغ تراکنش معتبر نیست".equals(ShadowToast.getTextOfLatestToast()));
    }
}
