/*
 * Covers online payment from the charge screen to the return into the app. PaymentActivity shows
 * the debt. PayActivity takes and formats an amount, then opens a bank page in the browser.
 * CallbackActivity shows the result after the bank page redirects back by deep link.
 * payThroughBank plays the browser by hand: it marks the payment paid through /stub/bank/pay when
 * asked and requests the bank page without following redirects. It then turns the 302 Location
 * into a VIEW intent that must resolve to CallbackActivity. Tests compare what is owed, read from
 * the Payment API, before and after.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Online payment through the bank stand-in and the callback. */
public class PayCallbackTest extends AppTestBase {
    static final String MANAGER = "09134200001", PAYER = "09134200002";

    /** The payer lives in unit 1 1 of a complex (made once) charged 300,000 a month for the last three months. */
    @Before
    public void charges() throws Exception {
        String token = login(MANAGER), compId = newComplex(token, "برج پرداخت", "i4pay", 1, 1);
        addResident(token, compId, 0, PAYER, "", "");
        // Three months of 300,000 each, from two months ago through this one.
        chargeMonthly(token, compId, THIS_MONTH - 2, THIS_MONTH, 300000, "شارژ ماهانه");
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static long owed(String token) throws Exception {
        JSONObject sum = post("/api/Account/Payment/-/-", token, new JSONObject().put("comp_id", "x").put("all_cm", 1))
                .getJSONObject("values").getJSONObject("payment_sum");
        // What is owed is the sum of payment_sum's current and amount_ fields, parsed as longs.
        return Long.parseLong(sum.getString("current")) + Long.parseLong(sum.getString("amount_"));
    }

    /** Pays the amount on PayActivity, confirms, and follows the bank page back into the app as a browser would. */
    static CallbackActivity payThroughBank(String token, String amount, boolean bankPays) throws Exception {
        PaymentActivity charges = open(PaymentActivity.class);
        // More than one character means the server's debt figure has loaded.
        waitFor(() -> text(charges, R.id.txtbedehi).length() > 1);
        // The debt screen starts PayActivity itself, which must prefill the same amount.
        PayActivity pay = open(PayActivity.class, shadowOf(charges).getNextStartedActivity());
        assertEquals(text(charges, R.id.txtbedehi), text(pay, R.id.txt_pay_amounth));
        EditText field = pay.findViewById(R.id.txt_pay_amounth);
        field.setText(amount);
        // The field reformats the typed digits with sep_adad, for example 300000 becomes 300,000.
        assertEquals(function_class.sep_adad(amount), field.getText().toString());
        pay.findViewById(R.id.btnReadyToPay).performClick();
        // The confirm dialog appears asynchronously, and its custom amount view is checked before
        // use.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtconfirmamount) != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("مبلغ: " + function_class.sep_adad(amount) + " ریال", ((TextView) confirm.findViewById(R.id.txtconfirmamount)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);

        Intent browser = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The tkl query parameter identifies the payment through the whole round trip.
        String tkl = browser.getData().getQueryParameter("tkl");
        // The payment is marked paid only when bankPays is true, and only before the page is
        // visited.
        if (bankPays) post("/stub/bank/pay", token, new JSONObject().put("tkl", tkl));
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the test can read the 302 and its Location, which points
        // back into the app.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // Adding BROWSABLE, as a browser does, makes resolution check that CallbackActivity's
        // filter accepts links from a browser.
        back.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(CallbackActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(back, 0).activityInfo.name);
        assertEquals(tkl, back.getData().getQueryParameter("tkl"));
        CallbackActivity done = open(CallbackActivity.class, back);
        // Waits until the result title has loaded from the server.
        waitFor(() -> text(done, R.id.txt_callback_titr).length() > 0);
        // The payment number shown ends with the same tkl.
        assertTrue(text(done, R.id.txt_pay_number).endsWith(tkl));
        return done;
    }

    @Test
    public void paidPaymentShowsPaidAndLowersWhatIsOwed() throws Exception {
        String token = signIn(PAYER);
        long before = owed(token);
        CallbackActivity done = payThroughBank(token, "300000", true);
        assertEquals(done.getString(R.string.pay_Succeesful_titr), text(done, R.id.txt_callback_titr));
        assertEquals("مبلغ پرداختی: 300,000", text(done, R.id.txt_pay_amount));
        assertTrue(text(done, R.id.txt_pay_time).matches("زمان پرداخت: \\d{4}/\\d{2}/\\d{2} .*"));
        // A confirmed 300,000 payment lowers the debt by exactly that amount.
        assertEquals(before - 300000, owed(token));
    }

    @Test
    public void paymentTheBankDidNotConfirmShowsUnpaidAndOwesTheSame() throws Exception {
        String token = signIn(PAYER);
        long before = owed(token);
        // The bank is never told to pay, so the callback reports failure.
        CallbackActivity done = payThroughBank(token, "100000", false);
        assertEquals(done.getString(R.string.pay_Unsuccessful_titr), text(done, R.id.txt_callback_titr));
        assertEquals(before, owed(token));
    }

    @Test
    public void amountThatIsNoNumberAndUnknownCallbackSayWhatIsWrong() throws Exception {
        signIn(PAYER);
        PayActivity pay = open(PayActivity.class);
        ((EditText) pay.findViewById(R.id.txt_pay_amounth)).setText("");
        pay.findViewById(R.id.btnReadyToPay).performClick();
        assertEquals("مبلغ را درست وارد کنید.", ShadowToast.getTextOfLatestToast());

        CallbackActivity done = open(CallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("charjane://callback?tkl=000")));
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals("Err"));
        assertEquals(done.getString(R.string.pay_Unsuccessful_titr), text(done, R.id.txt_callback_titr));
    }
}
