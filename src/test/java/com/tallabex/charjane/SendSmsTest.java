/*
 * Robolectric tests of SendSMSActivity sending one message to a complex's members, either as SMS
 * paid from the complex's SMS credit or as a notification picked up by SensorService.
 * complexWithMember builds each scene with one current member and one pending join request. smsTo
 * reads what the server's SMS sender recorded for a mobile, so the tests can check the credit, the
 * recipients and the texts.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** SendSMSActivity: a message to the complex's members as SMS (from the SMS credit) or as a notification. */
public class SendSmsTest extends AppTestBase {
    /**
     * Counter behind mobile() and the complex's en_name; it only grows, so the values differ
     * across this class's tests.
     */
    private static int serial;

    /**
     * %04d pads the counter to four digits, so with serial 1 the result is 09131100001.
     */
    static String mobile() { return String.format("0913110%04d", ++serial); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** A fresh manager's complex, selected in the app's files, with one current member and one pending
     *  join request: {token, comp_id, en_name, member mobile, manager mobile}. */
    static String[] complexWithMember() throws Exception {
        // en is built after both mobile() calls, so it takes the member's serial. Starting from
        // serial 0, the manager is 09131100001, the member 09131100002 and en is i12sms2.
        String manager = mobile(), member = mobile(), token = signIn(manager), en = "i12sms" + serial;
        String compId = newComplex(token, "برج " + en, en, 2, 2);
        addResident(token, compId, 0, member, "", "");
        // A third mobile asks to join by en_name, which leaves only a pending request; that mobile
        // is not returned.
        post("/api/Account/join/-/-", login(mobile()), new JSONObject().put("en_name", en));
        return new String[]{token, compId, en, member, manager};
    }

    /** Texts the backend's SMS sender sent to this mobile. */
    static String smsTo(String mobile) throws Exception {
        // Returns the values array as JSON text, so callers can search it as a string or parse it
        // again.
        return post("/stub/sms", null, new JSONObject().put("to", mobile)).getJSONArray("values").toString();
    }

    /**
     * Only types the text; the caller clicks the button it tests.
     */
    static SendSMSActivity write(String text) {
        SendSMSActivity a = open(SendSMSActivity.class);
        ((EditText) a.findViewById(R.id.txtSendSMSMessage)).setText(text);
        return a;
    }

    static String text(SendSMSActivity a) {
        return ((EditText) a.findViewById(R.id.txtSendSMSMessage)).getText().toString();
    }

    @Test
    public void smsGoesToEachMemberAndTakesTheCredit() throws Exception {
        String[] comp = complexWithMember();
        buySmsCredit(comp[0], comp[1], 1000);

        SendSMSActivity a = write("آب فردا قطع است");
        a.findViewById(R.id.btnSendSMS).performClick();
        waitFor(() -> "پیامک برای 1 عضو ارسال شد".equals(toast()));
        // A sent message clears the field.
        assertEquals("", text(a));
        // 1000 minus 850 leaves 150 spent for one SMS to one member; the pending join request gets
        // nothing.
        assertEquals(850, smsCredit(comp[0], comp[1]));
        JSONArray sent = new JSONArray(smsTo(comp[3]));
        // The newest text is the last entry of the array.
        assertEquals("آب فردا قطع است", sent.getJSONObject(sent.length() - 1).getString("text"));
    }

    @Test
    public void notificationReachesTheMembersSensorService() throws Exception {
        String[] comp = complexWithMember();
        SendSMSActivity a = write("جلسه ساختمان جمعه است");
        // The member's session is current while the service starts, so the service runs as the
        // member.
        signIn(comp[3]);
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        waitFor(() -> NotificationTest.chatUsers().contains(comp[3]));
        waitFor(() -> fileIO.readFromFile("amount.dat").trim().equals("0"));   // BackgroundData: nothing new
        fileIO.writeText("sessionid.dat", comp[0]);                            // the manager sends

        a.findViewById(R.id.btnSendNotification).performClick();
        waitFor(() -> "اعلان برای 1 عضو ارسال شد".equals(toast()));
        waitFor(() -> NotificationTest.shown() != null);
        // The notification reads the complex's name, a colon and the message.
        assertEquals("برج " + comp[2] + ": جلسه ساختمان جمعه است", NotificationTest.shown());
        service.destroy();
        // Once the service is destroyed, neither the member nor the manager stays connected.
        waitFor(() -> !NotificationTest.chatUsers().contains(comp[3]) && !NotificationTest.chatUsers().contains(comp[4]));
    }

    @Test
    public void emptyMessageOnlyToastsAndWithoutCreditNothingIsSent() throws Exception {
        String[] comp = complexWithMember();
        SendSMSActivity a = write("  ");
        a.findViewById(R.id.btnSendSMS).performClick();
        // The blank check happens at once with no waiting, since the toast is asserted straight
        // after the click.
        assertEquals("متن پیام را بنویسید", toast());

        ((EditText) a.findViewById(R.id.txtSendSMSMessage)).setText("قبض گاز");
        a.findViewById(R.id.btnSendSMS).performClick();
        // With no credit the server refuses, the typed text stays, and nothing reaches the member.
        waitFor(() -> "اعتبار پیامک کافی نیست".equals(toast()));
        assertEquals("قبض گاز", text(a));   // kept for a retry
        assertEquals(0, smsCredit(comp[0], comp[1]));
        assertFalse(smsTo(comp[3]).contains("قبض گاز"));
    }
}
