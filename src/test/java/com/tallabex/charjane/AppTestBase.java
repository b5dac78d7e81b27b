package com.tallabex.charjane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ChatServer;
import stub.StubServer;

/** Starts the stub server and its socket.io stand-in once for the JVM, points the app at it, and helps tests wait on AsyncTasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static {
        if (System.getProperty("charjane.site_address") == null) {
            StubServer server = StubServer.start(0);
            System.setProperty("charjane.site_address", server.address());
            System.setProperty("charjane.chat_server_url", ChatServer.start(server, 0).address());
        }
    }

    protected static String site() {
        return System.getProperty("charjane.site_address");
    }

    @Before
    public void giveContexts() {
        new fileIO(RuntimeEnvironment.getApplication());
        new HTTP_Response(RuntimeEnvironment.getApplication());
        new function_class(RuntimeEnvironment.getApplication());
    }

    /** Lets the AsyncTasks this test started (the app only calls execute(), which is serial) finish and post their
     *  results here, so that a late reply can't write the next test's files. */
    @After
    public void finishTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> { }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the AsyncTasks queued after this one waiting until go is counted down (20 s at most); the latch
     *  returned opens when this one runs, that is when the tasks queued before it are done. */
    protected static CountDownLatch hold(CountDownLatch go) {
        CountDownLatch started = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            started.countDown();
            try { go.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        });
        return started;
    }

    /** Runs the main looper until the condition holds (AsyncTasks post their results there). */
    protected static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("timed out");
    }

    /** Lets running AsyncTasks finish for a while. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { return; }
        }
    }

    /** The device has no network for the rest of this test: HTTP_Response.HttpPost gives its offline reply. */
    protected static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The last SMS code that the stub server sent to this mobile. */
    protected static String smsCode(String mobile) throws Exception {
        JSONArray sent = post("/stub/sms", null, new JSONObject()).getJSONArray("values");
        for (int i = sent.length() - 1; i >= 0; i--) {
            JSONObject sms = sent.getJSONObject(i);
            if (sms.getString("to").equals(mobile)) return sms.getString("text").replaceAll("\\D", "");
        }
        throw new AssertionError("no SMS to " + mobile);
    }

    /** RegisterOrLogin's values for a user signed in by SMS code (password null) or by password, as LoginActivity does. */
    private static JSONObject login(String mobile, String password) throws Exception {
        post("/api/Account/Mobileconfirmation/-/-", null, new JSONObject().put("Mobile", mobile));
        JSONObject reply = post("/api/Account/RegisterOrLogin/-/-", null, new JSONObject().put("Mobile", mobile)
                .put("Passkey", password == null ? smsCode(mobile) : password).put("IMEI", "-"));
        return new JSONObject(reply.getString("values"));
    }

    /** Session token of a user signed in by SMS code, without touching the app's files. */
    protected static String login(String mobile) throws Exception {
        return login(mobile, null).getString("ssid");
    }

    /** Signs a user in by SMS code and stores the session files as LoginActivity does; returns the token. */
    protected static String signIn(String mobile) throws Exception {
        return store(login(mobile, null));
    }

    /** Signs a seed user in by password (they get no SMS code) and stores the session files. */
    protected static String signInWithPassword(String mobile, String password) throws Exception {
        return store(login(mobile, password));
    }

    private static String store(JSONObject values) throws Exception {
        fileIO.writeText("login_info.dat", values.getString("login"));
        fileIO.writeText("comp_client_list.dat", values.getString("compl"));
        fileIO.writeText("comp_data.dat", values.getString("comp_admin"));
        fileIO.writeText("sessionid.dat", values.getString("ssid"));
        return values.getString("ssid");
    }

    /** The manager makes a complex of blocks x units through AddComp "new" (or finds the one he made with this
     *  English name), writes comp_data.dat and selects it as the app does; returns its comp_id. */
    protected static String newComplex(String token, String name, String en, int blocks, int units) throws Exception {
        post("/api/Account/addComp/-/-", token, new JSONObject().put("Operation", "new").put("name", name)
                .put("en_name", en).put("charge", "0").put("block", blocks).put("unit", units));
        JSONArray comps = post("/api/Account/addComp/-/-", token, new JSONObject().put("Operation", "")).getJSONArray("values");
        fileIO.writeText("comp_data.dat", comps.toString());
        for (int i = 0; i < comps.length(); i++) {
            if (!comps.getJSONObject(i).getString("en_name").equals(en)) continue;
            fileIO.writeText("CompIdSelected.dat", comps.getJSONObject(i).getString("comp_id"));
            return comps.getJSONObject(i).getString("comp_id");
        }
        throw new AssertionError("no complex " + en);
    }

    /** The manager makes the user with this mobile the member of the complex's unit at this position (blocks in
     *  order) through Block_Units "2", as the unit edit screen does; returns the unit id. */
    protected static String addResident(String token, String compId, int unit, String mobile, String name, String family) throws Exception {
        JSONObject row = post("/api/Comp/Block_Units/-/-", token, new JSONObject().put("comp_id", compId).put("operation", "1"))
                .getJSONArray("values").getJSONObject(unit);
        post("/api/Comp/Block_Units/-/-", token, row.put("operation", "2").put("Id", row.getString("id"))
                .put("UnitName", row.getString("unit_name")).put("phonenumber", mobile).put("name", name).put("famili", family));
        return row.getString("id");
    }

    /** The complex's member row with this mobile as comp_members lists it, or null. */
    protected static JSONObject member(String token, String compId, String mobile) throws Exception {
        JSONArray all = post("/api/Comp/comp_members/-/-", token, new JSONObject().put("comp_id", compId)).getJSONArray("values");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("phonenumber").equals(mobile)) return all.getJSONObject(i);
        return null;
    }

    /** MemberOption as MemberInfoActivity sends it (1 delete, 2 blacklist, 3 accept, 4 restore, 5 save with the right to edit). */
    protected static JSONObject memberOption(String token, String compId, String memberId, int op) throws Exception {
        return post("/api/Comp/MemberOption/-/-", token, new JSONObject().put("Operation", op).put("comp_id", compId)
                .put("UserMemberId", memberId).put("Name", "n").put("family", "f").put("Editable", true));
    }

    /** Month index (year * 12 + month - 1) of the current solar month. */
    protected static final int THIS_MONTH = StubServer.todayYMD()[0] * 12 + StubServer.todayYMD()[1] - 1;

    /** "yyyy/MM/01" of a month index. */
    protected static String firstDay(int month) {
        return String.format("%d/%02d/01", month / 12, month % 12 + 1);
    }

    /** A monthly charge period (ChargeSetting kind 1) from month to month: each unit is charged for its months up to now. */
    protected static void chargeMonthly(String token, String compId, int from, int to, long amount, String title) throws Exception {
        post("/api/Comp/ChargeSetting/-/-", token, new JSONObject().put("comp_id", compId).put("typ", 1)
                .put("year", String.valueOf(from / 12)).put("from1", firstDay(from)).put("to1", firstDay(to))
                .put("amount1", String.valueOf(amount)).put("title1", title).put("id1", "").put("id2", ""));
    }

    /** The complex's units that have charges, with their charges ("riz"), as debtorActivity loads them. */
    protected static JSONArray debtors(String token, String compId) throws Exception {
        return post("/api/Comp/debtor_member/-/-", token, new JSONObject().put("comp_id", compId)).getJSONArray("values");
    }

    /** The manager marks the unit's unpaid charge of this month paid on the date, as DebtorBillActivity does. */
    protected static void markPaid(String token, String compId, String unitId, int month, String date) throws Exception {
        JSONArray units = debtors(token, compId);
        for (int i = 0; i < units.length(); i++) {
            JSONArray riz = units.getJSONObject(i).getJSONArray("riz");
            for (int k = 0; k < riz.length() && units.getJSONObject(i).getString("unit_id").equals(unitId); k++) {
                JSONObject ch = riz.getJSONObject(k);
                if (ch.getInt("year") * 12 + ch.getInt("month") - 1 == month && ch.getString("payed").equals("True"))
                    post("/api/Comp/edit_delete_insert_charge/-/-", token, new JSONObject().put("comp_id", compId)
                            .put("unit_id", unitId).put("id", ch.getString("id")).put("date", date).put("command", "payed"));
            }
        }
    }

    /** Buys the complex SMS credit at the bank stand-in, as SMSTransactionsActivity does, and the bank pays it. */
    protected static void buySmsCredit(String token, String compId, long amount) throws Exception {
        String page = post("/api/SMS/paySMS/-/-", token, new JSONObject().put("comp_id", compId).put("amount", String.valueOf(amount)))
                .getString("Data");
        post("/stub/bank/pay", null, new JSONObject().put("tkl", page.substring(page.indexOf("tkl=") + 4)));
    }

    /** The complex's SMS credit, as SMSTransactionsActivity loads it. */
    protected static long smsCredit(String token, String compId) throws Exception {
        return post("/api/SMS/TransactionsList/-/-", token, new JSONObject().put("comp_id", compId))
                .getJSONObject("Data").getLong("remain");
    }

    /** Posts JSON to a path of the stub server, as the app would, with a session token. */
    protected static JSONObject post(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(site() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("secure-token", token == null ? "-" : token);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
