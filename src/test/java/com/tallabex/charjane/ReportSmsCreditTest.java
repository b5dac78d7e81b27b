/*
 * Robolectric tests of the income report and the SMS credit screens, using BalanceAccountingTest's
 * addTransaction, rows, cell and text helpers. The report tests record transactions in the current
 * Iranian month and check the twelve list rows and the chart's labels and bar heights. The credit
 * tests walk the buy dialog, the bank page intent and a payment posted to /stub/bank/pay, and they
 * check the refusals. Amounts are passed as long, and two tests use 3,000,000,000, which is beyond
 * the int range.
 */
package com.tallabex.charjane;

import static com.tallabex.charjane.BalanceAccountingTest.addTransaction;
import static com.tallabex.charjane.BalanceAccountingTest.cell;
import static com.tallabex.charjane.BalanceAccountingTest.rows;
import static com.tallabex.charjane.BalanceAccountingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Twelve-month income report (ReportActivity) and SMS credit (SMSTransactionsActivity). */
public class ReportSmsCreditTest extends AppTestBase {

    /**
     * One income of 2,000,000 and one cost of 500,000 are both dated today, so only the newest
     * month has values.
     */
    @Test
    public void reportChartsAndListsTwelveMonths() throws Exception {
        String token = signIn("09131000011");
        newComplex(token, "مجتمع i10rep", "i10rep", 1, 2);
        CalendarTool cal = new CalendarTool();
        addTransaction(token, "اجاره سالن", cal.getIranianDate(), 2000000, 1);
        addTransaction(token, "تعمیرات", cal.getIranianDate(), 500000, 2);
        ReportActivity act = open(ReportActivity.class);
        ListView lv = act.findViewById(R.id.MontlyReport);
        // The report loads asynchronously, and twelve rows means every month has arrived.
        waitFor(() -> rows(lv) == 12);

        // Chart column 12 is labelled with the current month in two digits, so the chart ends on
        // this month.
        assertEquals(String.format("%02d", cal.getIranianMonth()), text(act, R.id.ChartText12));
        assertEquals("10", text(act, R.id.chart_sum1));
        // Bar heights roughly keep the amounts' ratio: 2,000,000 against 500,000 is 4 to 1, and 57
        // against 14 is about 4.1 to 1.
        assertEquals(57, act.findViewById(R.id.chartincome12).getLayoutParams().height);
        assertEquals(14, act.findViewById(R.id.chartcost12).getLayoutParams().height);
        // List row 0 is the current month, named with its year, so the list runs newest first. Row
        // 1, the month before, shows zero income.
        assertEquals(function_class.monthname(cal.getIranianMonth(), 1) + " " + cal.getIranianYear(),
                cell(lv, 0, R.id.txtBalanceOnvan));
        assertEquals("درآمد: 2,000,000", cell(lv, 0, R.id.txtBalanceIncome));
        assertEquals("هزینه: 500,000", cell(lv, 0, R.id.txtBalanceCost));
        assertEquals("درآمد: 0", cell(lv, 1, R.id.txtBalanceIncome));
    }

    @Test
    public void aTenDigitMonthIsCharted() throws Exception {
        String token = signIn("09131000024");
        newComplex(token, "مجتمع i10bigr", "i10bigr", 1, 2);
        // 3,000,000,000 exceeds the int maximum of 2,147,483,647, hence the long literal; the
        // report must still label and draw it.
        addTransaction(token, "بازسازی نما", new CalendarTool().getIranianDate(), 3000000000L, 2);
        ReportActivity act = open(ReportActivity.class);
        waitFor(() -> rows(act.findViewById(R.id.MontlyReport)) == 12);
        assertEquals("3000", text(act, R.id.chart_sum1));
        assertEquals(285, act.findViewById(R.id.chartcost12).getLayoutParams().height);
    }

    @Test
    public void buyingCreditOpensBankPageAndPaidCreditIsListed() throws Exception {
        String token = signIn("09131000012");
        // Index 0 is the manager's token and index 1 the new complex's id, the order smsCredit
        // takes.
        String[] comp = {token, newComplex(token, "مجتمع i10sms", "i10sms", 1, 2)};
        SMSTransactionsActivity act = open(SMSTransactionsActivity.class);
        // A new complex starts with no credit, shown as 0 rial and 0 messages.
        waitFor(() -> text(act, R.id.txtTransactionsRemain).equals("اعتبار: 0 ریال معادل 0 عدد پیامک"));

        act.findViewById(R.id.btnPaySMS).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.SMSPayAmount)).setText("30000");
        // 30,000 rial shows as 200 messages, a price of 150 rial per message. The count is worked
        // out while typing, before any button is pressed.
        assertEquals("معادل 200 عدد پیامک", ((TextView) d.findViewById(R.id.SMSnum)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the waitFor lambda store the intent, since a lambda can only
        // capture effectively final locals.
        Intent[] bank = new Intent[1];
        waitFor(() -> (bank[0] = shadowOf(act).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, bank[0].getAction());
        Uri page = bank[0].getData();
        assertEquals("/stub/bank", page.getPath());
        // The bank page's own path and query are posted back as the opened browser would request
        // them, and the server answers result true.
        assertTrue(post(page.getPath() + "?" + page.getQuery(), null, new JSONObject()).getBoolean("result"));
        assertEquals(0, smsCredit(comp[0], comp[1]));   // the bank answers unpaid

        // Pays the purchase named by the page's tkl parameter; only after this does the credit
        // appear.
        post("/stub/bank/pay", null, new JSONObject().put("tkl", page.getQueryParameter("tkl")));
        // A new activity instance is opened so the credit and the list are fetched again.
        SMSTransactionsActivity again = open(SMSTransactionsActivity.class);
        ListView lv = again.findViewById(R.id.lvTransactionList);
        waitFor(() -> rows(lv) == 1);
        // The credit now reads 30,000 rial and 200 messages, and the list's single row records the
        // purchase.
        assertEquals("اعتبار: 30,000 ریال معادل 200 عدد پیامک", text(again, R.id.txtTransactionsRemain));
        assertEquals("خرید اعتبار پیامک", cell(lv, 0, R.id.TransactionsListTitle));
        assertEquals("30000", cell(lv, 0, R.id.TransactionsListSMSIncome));
    }

    @Test
    public void buyingWithoutAmountShowsServerMessage() throws Exception {
        newComplex(signIn("09131000013"), "مجتمع i10smse", "i10smse", 1, 2);
        SMSTransactionsActivity act = open(SMSTransactionsActivity.class);
        waitFor(() -> text(act, R.id.txtTransactionsRemain).startsWith("اعتبار:"));
        act.findViewById(R.id.btnPaySMS).performClick();
        // The amount field is left empty before confirming.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "مبلغ معتبر نیست".equals(ShadowToast.getTextOfLatestToast()));
        // A refused amount starts no bank page.
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void aTenDigitAmountShowsItsSmsCount() throws Exception {
        newComplex(signIn("09131000025"), "مجتمع i10smsl", "i10smsl", 1, 2);
        SMSTransactionsActivity act = open(SMSTransactionsActivity.class);
        waitFor(() -> text(act, R.id.txtTransactionsRemain).startsWith("اعتبار:"));
        act.findViewById(R.id.btnPaySMS).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.SMSPayAmount)).setText("3000000000");
        // 3,000,000,000 / 150 gives 20,000,000 messages, for an amount past the int range.
        assertEquals("معادل 20000000 عدد پیامک", ((TextView) d.findViewById(R.id.SMSnum)).getText().toString());
    }

    @Test
    public void reportAndCreditOfAnotherUsersComplexAreRefused() throws Exception {
        newComplex(signIn("09131000014"), "مجتمع i10own", "i10own", 1, 2);
        // CompIdSelected.dat holds the complex the app works on. Its id is kept here and written
        // back after the second user signs in.
        String compId = fileIO.readFromFile("CompIdSelected.dat");
        signIn("09131000015");
        // The second user's session now points at a complex managed by someone else, and both
        // screens must refuse it.
        fileIO.writeText("CompIdSelected.dat", compId);
        open(ReportActivity.class);
        waitFor(() -> "عدم دسترسی".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the last toast so the second wait cannot pass on the report's toast.
        ShadowToast.reset();
        open(SMSTransactionsActivity.class);
        waitFor(() -> "عدم دسترسی".equals(ShadowToast.getTextOfLatestToast()));
    }
}
