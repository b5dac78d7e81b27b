package com.tallabex.charjane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
    /** The in-process stub server (its state holds what no screen of a test's job creates). */
    protected static StubServer server;

    static {
        if (System.getProperty("charjane.site_address") == null) {
            server = StubServer.start(0);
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

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The last SMS code that the stub server sent to this mobile. */
    protected static String smsCode(String mobile) throws Exception {
        org.json.JSONArray sent = post("/stub/sms", null, new JSONObject()).getJSONArray("values");
        for (int i = sent.length() - 1; i >= 0; i--) {
            JSONObject sms = sent.getJSONObject(i);
            if (sms.getString("to").equals(mobile)) return sms.getString("text").replaceAll("\\D", "");
        }
        throw new AssertionError("no SMS to " + mobile);
    }

    /** Signs a user in by SMS code and stores the session files as LoginActivity does; returns the token. */
    protected static String signIn(String mobile) throws Exception {
        post("/api/Account/Mobileconfirmation/-/-", null, new JSONObject().put("Mobile", mobile));
        JSONObject reply = post("/api/Account/RegisterOrLogin/-/-", null,
                new JSONObject().put("Mobile", mobile).put("Passkey", smsCode(mobile)).put("IMEI", "-"));
        JSONObject values = new JSONObject(reply.getString("values"));
        fileIO.writeText("login_info.dat", values.getString("login"));
        fileIO.writeText("comp_client_list.dat", values.getString("compl"));
        fileIO.writeText("comp_data.dat", values.getString("comp_admin"));
        fileIO.writeText("sessionid.dat", values.getString("ssid"));
        return values.getString("ssid");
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
