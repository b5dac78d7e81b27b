/*
 * Checks SensorService, the background service that MainActivity starts. On start it asks
 * BackgroundData for counts and posts a notification. While running, its socket.io client
 * registers the user's session with the chat server and turns server events into notifications.
 * Tests drive the service with Robolectric's ServiceController and make server events through the
 * API. Results are read from the notification manager, the cached message.dat and amount.dat, and
 * the mobile list returned by /stub/chat. Each test destroys the service at the end, and socket
 * tests then wait until the user leaves that list.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.StubServer;

/** SensorService: started by MainActivity, BackgroundData on start, socket.io "New_Notification". */
public class NotificationTest extends AppTestBase {

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Text of the app's notification, or null while there is none. */
    static String shown() {
        // The app's notification is read by tag "1010" and id 1010; EXTRA_TEXT holds its body.
        Notification n = shadowOf(notifications()).getNotification("1010", 1010);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Mobiles whose socket.io client told the chat server its session. */
    static String chatUsers() {
        try {
            // Sent without a token; checked exceptions are rethrown unchecked so this can be used
            // inside waitFor conditions.
            return post("/stub/chat", null, new JSONObject()).getJSONArray("values").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The manager of "برج پیام" (made once) with two members, 0621 and 0622; returns his token. */
    static String manager() throws Exception {
        // The residents take units 0 and 1; the returned token is the manager's even after callers
        // sign in someone else.
        String token = signIn("09130000620"), compId = newComplex(token, "برج پیام", "i13note", 1, 2);
        addResident(token, compId, 0, "09130000621", "", "");
        addResident(token, compId, 1, "09130000622", "", "");
        return token;
    }

    @Test
    public void mainActivityStartsTheService() throws Exception {
        signIn("09130000610");
        open(MainActivity.class);
        assertEquals(SensorService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startedServiceShowsTheUnreadCountFromBackgroundData() throws Exception {
        String manager = manager();
        // One message is sent to the second resident before his service starts, so BackgroundData
        // on start reports one unread.
        MessengerTest.send(manager, MessengerTest.contact(manager, "09130000622").getString("id"), "شارژ این ماه");
        String resident = signIn("09130000622");

        // create then startCommand runs the service's create and start steps, with flags 0 and
        // start id 1.
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        waitFor(() -> shown() != null);
        assertEquals(" پیام خوانده نشده: 1", shown());
        // The unread count is also written to message.dat.
        assertEquals("1", fileIO.readFromFile("message.dat").trim());
        // told once: the next BackgroundData has nothing new
        assertEquals("1", post("/api/Account/BackgroundData/-/-", resident, new JSONObject())
                .getJSONObject("values").getString("msres"));
        service.destroy();
    }

    @Test
    public void socketNotifiesTheUserOfAMessageAndAGroupNote() throws Exception {
        String manager = manager();
        String resident = MessengerTest.contact(manager, "09130000621").getString("id");
        String group = MessengerTest.contact(manager, "برج پیام").getString("id");
        signIn("09130000621");

        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        // The socket counts as connected once the chat server lists this mobile; waiting makes
        // sure the events below reach a registered session.
        waitFor(() -> chatUsers().contains("09130000621"));
        waitFor(() -> fileIO.readFromFile("amount.dat").trim().equals("0"));   // BackgroundData: nothing new
        // Nothing new yet, so no notification has been posted.
        assertEquals(null, shown());

        MessengerTest.send(manager, resident, "لطفا تماس بگیرید");
        waitFor(() -> shown() != null);
        assertEquals(" پیام خوانده نشده: 1", shown());
        // A group message changes the text to the group name followed by the message.
        MessengerTest.send(manager, group, "جلسه ساختمان جمعه است");
        // A notification is already showing, so the wait is for its text to change to the group
        // form.
        waitFor(() -> shown().startsWith("برج پیام"));
        assertEquals("برج پیام: جلسه ساختمان جمعه است", shown());
        service.destroy();
        // Destroying the service disconnects its socket, so the server drops the user.
        waitFor(() -> !chatUsers().contains("09130000621"));
    }

    @Test
    public void socketNotifiesTheMemberOfANewCharge() throws Exception {
        String token = signIn("09130000630");
        String compId = newComplex(token, "برج شارژ", "i6charge", 1, 1);
        addResident(token, compId, 0, "09130000631", "", "");
        signIn("09130000631");

        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        waitFor(() -> chatUsers().contains("09130000631"));
        waitFor(() -> fileIO.readFromFile("amount.dat").trim().equals("0"));   // BackgroundData: nothing new
        // Charges this month only, 250000, which the notification shows with thousands separators.
        chargeMonthly(token, compId, THIS_MONTH, THIS_MONTH, 250000, "شارژ");
        waitFor(() -> shown() != null);
        assertEquals("مبلغ بدهی: 250,000 ریال ", shown());
        service.destroy();
        waitFor(() -> !chatUsers().contains("09130000631"));
    }
}
