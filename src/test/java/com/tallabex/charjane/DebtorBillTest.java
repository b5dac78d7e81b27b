/*
 * Checks one unit's bill screen against the test server. complex builds, through
 * DebtorsTest.complex, a manager's complex whose members get fresh mobiles. bill opens the bill
 * the way a tap on the debtors list does, tapCharge opens a charge's dialog, and done clicks and
 * returns the toast text. Each change is checked both in the list on screen and in the unit's riz
 * rows on the server, read after each done.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** DebtorBillActivity: one unit's charges, paid/edited/deleted/inserted, a message or SMS to its member, the image. */
public class DebtorBillTest extends AppTestBase {
    static final String MANAGER = "09139003001";
    /**
     * Counts calls so that each complex() uses new member mobiles, the count filling their last
     * two digits.
     */
    private static int members;
    String token, compId, compName, reza;

    void complex() throws Exception {
        reza = String.format("091390031%02d", ++members);
        String[] c = DebtorsTest.complex(MANAGER, reza, String.format("091390032%02d", members));
        // DebtorsTest.complex returns {token, comp_id, complex name}.
        token = c[0]; compId = c[1]; compName = c[2];
    }

    /** The bill as a tap on the debtors list opens it. */
    static DebtorBillActivity bill(int row) {
        debtorActivity a = open(debtorActivity.class);
        // Waits for the full list's 4 rows before tapping the given row.
        shadowOf(DebtorsTest.loadedList(a, 4)).performItemClick(row);
        return open(DebtorBillActivity.class, shadowOf(a).getNextStartedActivity());
    }

    JSONArray riz(int unit) throws Exception {
        // The charge rows of the unit at this index of the server's debtors list.
        return debtors(token, compId).getJSONObject(unit).getJSONArray("riz");
    }

    static String done(Runnable click) {
        // Cleared first so the wait sees only the toast caused by this click.
        ShadowToast.reset();
        click.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog tapCharge(DebtorBillActivity b, int row) {
        shadowOf((ListView) b.findViewById(R.id.debtor_bill)).performItemClick(row);
        // The dialog a charge row opens; the tests use its pay, edit and delete buttons.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aRowOfTheBlockFilteredListOpensThatMembersBill() throws Exception {
        complex();
        debtorActivity a = open(debtorActivity.class);
        DebtorsTest.loadedList(a, 4);
        ((Spinner) a.findViewById(R.id.sp_blocknameDebtor)).setSelection(2);
        ListView lv = DebtorsTest.loadedList(a, 2);
        shadowOf(lv).performItemClick(1);
        DebtorBillActivity b = open(DebtorBillActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("سارا احمدی", ((TextView) b.findViewById(R.id.txtlistdebtormembersname)).getText().toString());
        assertEquals("2  2", ((TextView) b.findViewById(R.id.txtlistdebtormembersblock_unit)).getText().toString());
        assertEquals(3, ((ListView) b.findViewById(R.id.debtor_bill)).getAdapter().getCount());
    }

    @Test
    public void aChargeIsPaidEditedDeletedAndANewOneInserted() throws Exception {
        complex();
        DebtorBillActivity b = bill(0);
        ListView lv = b.findViewById(R.id.debtor_bill);
        Dialog d = tapCharge(b, 0);
        // Paying the first charge drops it from the unpaid list, from 3 rows to 2, and the server
        // records pay id "mnp" on it.
        assertEquals("عملیات با موفقیت انجام شد", done(() -> d.findViewById(R.id.btn_payed_charge_save).performClick()));
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("mnp", riz(0).getJSONObject(0).getString("payId"));
        ((RadioButton) b.findViewById(R.id.rdpayed)).performClick();
        assertTrue(DebtorsTest.text(lv, 0, R.id.txtdebtorlistamount).endsWith("پرداخت شده"));
        ((RadioButton) b.findViewById(R.id.rdnotpayed)).performClick();

        // Row 0 of the unpaid list is now the unit's second charge, so the edited amount shows at
        // riz index 1.
        Dialog e = tapCharge(b, 0);
        ((EditText) e.findViewById(R.id.txteditchargeamount)).setText("90000");
        done(() -> e.findViewById(R.id.btneditcharge).performClick());
        assertEquals("90000", riz(0).getJSONObject(1).getString("bede"));

        // The delete, confirmed with the positive button, leaves 2 of the 3 charges on the server.
        tapCharge(b, 0).findViewById(R.id.btndeletecharge).performClick();
        done(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(2, riz(0).length());

        shadowOf(b).clickMenuItem(R.id.action_pluse);
        Dialog n = ShadowDialog.getLatestDialog();
        ((EditText) n.findViewById(R.id.txteditchargeonvan)).setText("تعمیرات");
        ((EditText) n.findViewById(R.id.txteditchargeamount)).setText("50000");
        // The inserted charge brings the server back to 3, and the unpaid list shows 2 rows, the
        // new charge second.
        done(() -> n.findViewById(R.id.btnaddcharge).performClick());
        assertEquals(3, riz(0).length());
        assertEquals(2, lv.getAdapter().getCount());
        assertTrue(DebtorsTest.text(lv, 1, R.id.txtdebtorlistonvan).startsWith("تعمیرات"));
    }

    @Test
    public void aMessageAndAnSmsReachTheMember() throws Exception {
        complex();
        // 1000 SMS credit is bought so that the SMS send can succeed.
        buySmsCredit(token, compId, 1000);
        DebtorBillActivity b = bill(0);
        b.SendMessage_click(null);
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(R.id.txtMessage_debtor)).getText().toString();
        // The prepared text names the amount owed and the complex.
        assertTrue(text, text.contains("300,000") && text.contains(compName));
        assertEquals("پیام ارسال شد", done(() -> d.findViewById(R.id.btnSendDebtorNotification).performClick()));
        b.SendMessage_click(null);
        Dialog s = ShadowDialog.getLatestDialog();
        assertEquals("پیامک ارسال شد", done(() -> s.findViewById(R.id.btnSendDebtorSMS).performClick()));
        // The stub's latest SMS to the member carries the dialog's text, trimmed, and one SMS is
        // expected to use 150 of the 1000 credit.
        JSONArray sms = post("/stub/sms", null, new JSONObject().put("to", reza)).getJSONArray("values");
        assertEquals(text.trim(), sms.getJSONObject(sms.length() - 1).getString("text"));
        assertEquals(1000 - 150, smsCredit(token, compId));
        JSONObject bg = post("/api/Account/BackgroundData/-/-", signIn(reza), new JSONObject()).getJSONObject("values");
        // The member's background data then reports "1" for message.
        assertEquals("1", bg.getString("message"));
    }

    @Test
    public void theBillIsSavedAsAnImageOrShared() throws Exception {
        complex();
        DebtorBillActivity b = bill(0);
        b.btnSaveReportDebtorBill_click(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تصویر در آدرس content://"));
        b.btnShareReportDebtorBill_click(null);
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void aUnitWithoutMemberAndAnEmptyAmountAreRefused() throws Exception {
        complex();
        // Row 1 is a unit with no member, so both sends are refused.
        DebtorBillActivity b = bill(1);
        b.SendMessage_click(null);
        Dialog s = ShadowDialog.getLatestDialog();
        assertEquals("این واحد عضوی ندارد", done(() -> s.findViewById(R.id.btnSendDebtorSMS).performClick()));
        b.SendMessage_click(null);
        Dialog m = ShadowDialog.getLatestDialog();
        assertEquals("این مخاطب در فهرست شما نیست", done(() -> m.findViewById(R.id.btnSendDebtorNotification).performClick()));
        shadowOf(b).clickMenuItem(R.id.action_pluse);
        Dialog n = ShadowDialog.getLatestDialog();
        // An add with empty fields is refused on screen at once, so no wait is needed, and the
        // unit keeps its 3 charges.
        n.findViewById(R.id.btnaddcharge).performClick();
        assertEquals("اطلاعات را تکمیل کنید", ShadowToast.getTextOfLatestToast());
        assertEquals(3, riz(1).length());
    }
}
