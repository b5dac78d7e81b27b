/*
 * Robolectric tests of two screens. Sms_Setting_Activity shows and saves a complex's monthly SMS
 * setting through the server. AutoSMSActivity lists due messages kept in DatabaseManager and sends
 * them with SmsManager through SMSSender. Settings are checked with setting(), a direct typ get
 * request, and the queue through the list adapter and the database. dueComplex prepares a complex
 * whose setting is active for day 1 with two members, and the last test uses hold with a latch to
 * order a delete against the screen's reload.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Sms_Setting_Activity's monthly SMS setting, and AutoSMSActivity's queue of SMS sent from the manager's phone. */
public class SmsQueueTest extends AppTestBase {
    /**
     * Counter behind mobile(); it only grows, so each call in this class gives a new mobile such
     * as 09131110001.
     */
    private static int serial;

    static String mobile() { return String.format("0913111%04d", ++serial); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * comp[0] is sent as the session and comp[1] as comp_id; returns the stored setting's values.
     */
    static JSONObject setting(String[] comp) throws Exception {
        return post("/api/Comp/Send_monthly_Message_setting/-/-", comp[0], new JSONObject().put("comp_id", comp[1])
                .put("typ", "get")).getJSONObject("values");
    }

    /**
     * settle lets the screen's load finish before the caller reads or edits its fields.
     */
    static Sms_Setting_Activity openSetting() {
        Sms_Setting_Activity a = open(Sms_Setting_Activity.class);
        settle();
        return a;
    }

    static String text(android.app.Activity a, int id) { return ((EditText) a.findViewById(id)).getText().toString(); }

    /**
     * Only fills in the fields and clicks; callers wait for the toast themselves.
     */
    static void save(Sms_Setting_Activity a, boolean active, String day, String message) {
        ((CheckBox) a.findViewById(R.id.chkSmsSettingActive)).setChecked(active);
        ((EditText) a.findViewById(R.id.txtSmsSettingDay)).setText(day);
        ((EditText) a.findViewById(R.id.txtSmsSettingMessage)).setText(message);
        a.findViewById(R.id.btnSmsSettingSave).performClick();
    }

    @Test
    public void settingIsShownAndSaved() throws Exception {
        String[] comp = MembersTest.newComplex(mobile());
        Sms_Setting_Activity a = openSetting();
        assertFalse(((CheckBox) a.findViewById(R.id.chkSmsSettingActive)).isChecked());
        assertEquals("", text(a, R.id.txtSmsSettingMessage));

        // The day is typed in Persian digits and is stored as the Latin 5.
        save(a, true, "۵", "شارژ این ماه را بپردازید");
        waitFor(() -> "تنظیمات پیامک ماهانه ذخیره شد".equals(toast()));
        assertEquals("5", setting(comp).getString("day"));

        Sms_Setting_Activity again = openSetting();
        assertTrue(((CheckBox) again.findViewById(R.id.chkSmsSettingActive)).isChecked());
        assertEquals("5", text(again, R.id.txtSmsSettingDay));
        assertEquals("شارژ این ماه را بپردازید", text(again, R.id.txtSmsSettingMessage));
    }

    @Test
    public void anActiveSettingNeedsADayOfTheMonthAndAMessage() throws Exception {
        String[] comp = MembersTest.newComplex(mobile());
        Sms_Setting_Activity a = openSetting();
        // 40 is outside 1 to 31 and is refused.
        save(a, true, "40", "یادآوری شارژ");
        waitFor(() -> "روز ارسال باید عددی از ۱ تا ۳۱ باشد".equals(toast()));
        // A blank message is refused even with a valid day.
        save(a, true, "3", " ");
        waitFor(() -> "متن پیامک را بنویسید".equals(toast()));
        // Neither refused save reached the server: the setting is still inactive.
        assertEquals("0", setting(comp).getString("active"));
    }

    /** A complex with two current members whose monthly SMS is due today (day 1). */
    static String[] dueComplex() throws Exception {
        String[] comp = MembersTest.newComplex(mobile());
        for (int i = 0; i < 2; i++) MembersTest.option(comp, MembersTest.request(comp, mobile()), 3);
        // Saves the setting with a direct post, so the test does not depend on the setting screen.
        post("/api/Comp/Send_monthly_Message_setting/-/-", comp[0], new JSONObject().put("comp_id", comp[1])
                .put("typ", "set").put("active", "1").put("day", "1").put("message", "یادآوری شارژ"));
        return comp;
    }

    static ListView openQueue() {
        AutoSMSActivity a = open(AutoSMSActivity.class);
        settle();
        return a.findViewById(R.id.listview_SMS);
    }

    @Test
    public void dueRowsAreListedAndSentThroughSmsManager() throws Exception {
        dueComplex();
        AutoSMSActivity a = open(AutoSMSActivity.class);
        ListView lv = a.findViewById(R.id.listview_SMS);
        // The due rows are fetched asynchronously, and the two members give two rows.
        waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals("یادآوری شارژ", MembersTest.row(lv, 0, "Message"));
        // Row 0's number is kept to check the order after filtering.
        String last = MembersTest.row(lv, 0, "PhoneNumber");
        // A second screen still shows 2 rows, not 4.
        assertEquals(2, openQueue().getAdapter().getCount());   // handed over once: not loaded again

        a.findViewById(R.id.btnSend).performClick();
        // Robolectric records started services without running them, so the test builds SMSSender
        // itself from the recorded intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SMSSender.class, intent).create().startCommand(0, 1);
        DatabaseManager db = new DatabaseManager(a);
        // Waits until both rows are returned by GetDataSMSSend with the argument 1.
        waitFor(() -> db.GetDataSMSSend("1").size() == 2);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("یادآوری شارژ", sms.getText());
        // The last SMS went to row 1's number, so rows are sent in list order.
        assertEquals(MembersTest.row(lv, 1, "PhoneNumber"), sms.getDestinationAddress());

        // The sended filter lists both rows in the same order, and notSended lists none.
        a.findViewById(R.id.sended).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(last, MembersTest.row(lv, 0, "PhoneNumber"));
        a.findViewById(R.id.notSended).performClick();
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void longPressDeletesARow() throws Exception {
        dueComplex();
        ListView lv = openQueue();
        // Row 1's number should be the only one left after row 0 is deleted.
        String kept = MembersTest.row(lv, 1, "PhoneNumber");
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle lets the delete and the list refresh finish before counting.
        settle();
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(kept, MembersTest.row(lv, 0, "PhoneNumber"));
        // A reopened queue also has one row, so the delete reached the stored queue.
        assertEquals(1, openQueue().getAdapter().getCount());
    }

    @Test
    public void deleteConfirmedAfterTheQueueReloadsDeletesThePressedRow() throws Exception {
        dueComplex();
        // An older queued message, inserted before the screen opens, is the only row until the
        // held fetch adds the two due ones.
        new DatabaseManager(RuntimeEnvironment.getApplication()).SMSSend_insert("", "09130000000", "پیام قبلی", "", 0);
        CountDownLatch fetch = new CountDownLatch(1);   // holds the screen's queue fetch until the dialog is open
        hold(fetch);
        try {
            AutoSMSActivity a = open(AutoSMSActivity.class);
            ListView lv = a.findViewById(R.id.listview_SMS);
            assertEquals("09130000000", MembersTest.row(lv, 0, "PhoneNumber"));
            // Row 0, the older message, is pressed while the fetch is held, so the confirmation
            // dialog opens over the old list.
            lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            fetch.countDown();
            // The released fetch reloads the list to three rows while the dialog is still open.
            waitFor(() -> lv.getAdapter().getCount() == 3);
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Both remaining rows carry the due message, so the deleted row is the one pressed,
            // not whatever now sits at index 0.
            waitFor(() -> lv.getAdapter().getCount() == 2);
            assertEquals("یادآوری شارژ", MembersTest.row(lv, 0, "Message"));
            assertEquals("یادآوری شارژ", MembersTest.row(lv, 1, "Message"));
        } finally {
            // Releases the fetch if an assertion failed earlier, so the held fetch never waits
            // forever.
            fetch.countDown();
        }
    }
}
