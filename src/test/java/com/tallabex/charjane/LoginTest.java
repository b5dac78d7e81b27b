/*
 * Walks LoginActivity through its panels: mobile entry first, then the SMS-code panel for a new
 * user or the password panel for a seeded user, and on to StartActivity or HomeActivity. clickIn
 * presses a panel's button as a tap would, and nextStarted waits for the activity the screen
 * starts. pdu builds the raw SMS that SmsReceiver reads, so a code arrives as it would on a phone.
 * Failure tests count the dialogs shown before a click and then check that none opened afterwards
 * is still showing.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    /** Clicks the button of a login panel, as a tap would (its android:onClick handler runs). */
    static void clickIn(LoginActivity a, int panel) {
        // Takes the first direct child that is a Button; nested buttons are not searched, and a
        // panel with no button throws AssertionError.
        ViewGroup g = a.findViewById(panel);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof Button) { g.getChildAt(i).performClick(); return; }
        throw new AssertionError("no button");
    }

    static void type(LoginActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static Intent nextStarted(LoginActivity a) {
        // A one-element array holds the result because the lambda cannot assign a local; the wait
        // ends once a started intent appears.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A GSM SMS-DELIVER PDU (UCS-2 body) as the phone's radio hands it to SmsReceiver. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);                                  // no SMSC address
        b.write(0x04);                               // SMS-DELIVER
        // The address length is the count of digits, not of bytes.
        b.write(from.length());
        b.write(0x81);
        // An odd-length number is padded with F, and each pair of digits is written low digit
        // first. For example, "9000000000" gives a first byte of 0x09, and "123" gives 0x21, 0xF3.
        String d = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < d.length(); i += 2)
            b.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
        b.write(0);                                  // protocol id
        b.write(0x08);                               // UCS-2
        b.write(new byte[]{0x42, 0x10, 0x61, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // The body is big-endian UTF-16 and its length byte counts bytes, so a 4-character body
        // writes 8. write keeps only the low 8 bits, so bodies must stay under 256 bytes.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        b.write(ud.length);
        b.write(ud, 0, ud.length);
        return b.toByteArray();
    }

    @Test
    public void smsCodeFillsItselfInAndSignsInANewUser() throws Exception {
        String mobile = "09130000301";
        // With null bound there is no listener, so this first SMS goes nowhere; the code field
        // later holds only the real code.
        SmsReceiver.bindListener(null); // no login screen yet: an SMS from the sender is ignored
        new SmsReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("9000000000", "بدهی شما")}));
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.txt_mobile, mobile);
        clickIn(login, R.id.pnl_mobile);
        waitFor(() -> login.findViewById(R.id.pnl_smsCode).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.pnl_mobile).getVisibility());
        assertTrue(((TextView) login.findViewById(R.id.lblTimerView)).getText().toString()
                .startsWith("زمان باقی مانده تا ارسال پیامک بعدی: 1"));

        // The server's log of SMS sent to this mobile; its last entry is the code message for this
        // sign-in.
        JSONArray sent = post("/stub/sms", null, new JSONObject().put("to", mobile)).getJSONArray("values");
        JSONObject sms = sent.getJSONObject(sent.length() - 1);
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(sms.getString("from"), sms.getString("text"))});
        // Delivered with the logged sender and text, the SMS makes the receiver fill the code into
        // the open login screen.
        new SmsReceiver().onReceive(RuntimeEnvironment.getApplication(), received);
        assertEquals(smsCode(mobile), ((TextView) login.findViewById(R.id.txt_smscode)).getText().toString());

        clickIn(login, R.id.pnl_smsCode);
        assertEquals(StartActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // trim drops any whitespace stored around the token before it is sent as the session.
        String token = fileIO.readFromFile("sessionid.dat").trim();
        JSONObject me = post("/api/Account/UsersInfo/-/-", token, new JSONObject().put("typ", "get"));
        assertEquals(mobile, me.getJSONObject("values").getString("mobile"));
        // A user signed in by SMS code is stored with role "user".
        assertEquals("user", new JSONObject(fileIO.readFromFile("login_info.dat")).getString("role"));
    }

    @Test
    public void seedUserWithPasswordSignsInToHome() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.txt_mobile, "09120000001");
        clickIn(login, R.id.pnl_mobile);
        waitFor(() -> login.findViewById(R.id.pnl_password).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.pnl_smsCode).getVisibility());

        type(login, R.id.txt_password, "1111");
        clickIn(login, R.id.pnl_password);
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // A seeded user's sign-in leaves a non-empty list of complexes cached on disk.
        assertTrue(new JSONArray(fileIO.readFromFile("comp_client_list.dat")).length() > 0);
    }

    @Test
    public void emptyMobileAndWrongCodeShowTheirMessagesAndStay() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        clickIn(login, R.id.pnl_mobile);
        assertEquals("تلفن همراه را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.pnl_mobile).getVisibility());

        type(login, R.id.txt_mobile, "09130000302");
        clickIn(login, R.id.pnl_mobile);
        waitFor(() -> login.findViewById(R.id.pnl_smsCode).getVisibility() == View.VISIBLE);
        // Picks a code that is sure to differ from the real one, whatever the real one is.
        type(login, R.id.txt_smscode, smsCode("09130000302").equals("99999") ? "11111" : "99999");
        // Dialogs shown before the click are counted, so only those opened by this attempt are
        // checked.
        int dialogs = ShadowDialog.getShownDialogs().size();
        clickIn(login, R.id.pnl_smsCode);
        waitFor(() -> "کد تایید یا رمز عبور اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Any dialog opened for the failed attempt must have been closed once the refusal arrived.
        assertTrue(shown.subList(dialogs, shown.size()).stream().noneMatch(Dialog::isShowing));
        assertNull(shadowOf(login).getNextStartedActivity());
        // No session is stored, so the file still reads as "nothing".
        assertEquals("nothing", fileIO.readFromFile("sessionid.dat"));
    }

    /** No new dialog is left showing since the first of them. */
    private static boolean noDialogShowingSince(int first) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.subList(first, shown.size()).stream().noneMatch(Dialog::isShowing);
    }

    @Test
    public void emptyPasswordShowsItsMessageWithoutWaiting() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.txt_mobile, "09120000001");
        clickIn(login, R.id.pnl_mobile);
        waitFor(() -> login.findViewById(R.id.pnl_password).getVisibility() == View.VISIBLE);
        int dialogs = ShadowDialog.getShownDialogs().size();
        clickIn(login, R.id.pnl_password);
        // Asserted straight after the click, without waitFor, so the message must be shown at
        // once, before any request.
        assertEquals("کلمه عبور را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(noDialogShowingSince(dialogs));
    }

    @Test
    public void emptySmsCodeShowsItsMessageWithoutWaiting() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.txt_mobile, "09130000303");
        clickIn(login, R.id.pnl_mobile);
        waitFor(() -> login.findViewById(R.id.pnl_smsCode).getVisibility() == View.VISIBLE);
        int dialogs = ShadowDialog.getShownDialogs().size();
        clickIn(login, R.id.pnl_smsCode);
        assertEquals("کد پیامک را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(noDialogShowingSince(dialogs));
    }
}
