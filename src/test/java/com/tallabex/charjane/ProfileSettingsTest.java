/*
 * Robolectric tests of the profile screen, the settings list and the launcher's drawer logout, run
 * against the server that AppTestBase's signIn and post reach. Each test prepares the server with
 * posts, opens an activity and waits with waitFor for its asynchronous load or reply. It then acts
 * on views and checks toasts, the intents the activity started, the server's stored profile and
 * the app's files sessionid.dat and login_info.dat. The static helpers are shared by the tests,
 * and HomeTest.menu is reused to read the home screen's menu.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileSettingsTest extends AppTestBase {

    /**
     * Depth-first search for the first plain Button in child order. CompoundButton subclasses such
     * as CheckBox and Switch also extend Button in Android, so they are skipped and never
     * returned. Gives null when the tree holds no plain Button.
     */
    static Button button(View v) {
        if (v instanceof Button && !(v instanceof CompoundButton)) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }

    /**
     * Reads the shown text of the view with this id. A missing id ends in a NullPointerException,
     * and a view that is not a TextView ends in a ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each call consumes
     * one started activity. With none queued, this throws a NullPointerException.
     */
    static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads the profile straight from the server with typ get, so tests check what was stored
     * rather than what the screen shows.
     */
    static JSONObject profile(String token) throws Exception {
        return post("/api/Account/UsersInfo/-/-", token, new JSONObject().put("typ", "get")).getJSONObject("values");
    }

    @Test
    public void profileLoadsFromServerAndSavesKeepingTheRole() throws Exception {
        String mobile = "09130000321";
        String token = signIn(mobile);
        newComplex(token, "برج پروفایل", "i3profile", 1, 2);
        // The later posts, the save and the role check all run under this second sign-in, made
        // after the user created a complex.
        token = signIn(mobile);
        post("/api/Account/UsersInfo/-/-", token, new JSONObject().put("typ", "update").put("name", "سارا").put("famili", "کاظمی"));

        ProfileActivity p = open(ProfileActivity.class);
        // The screen loads the profile asynchronously, so the test waits for the name set by the
        // post above before checking the other fields.
        waitFor(() -> text(p, R.id.txtProfileName).equals("سارا"));
        assertEquals("کاظمی", text(p, R.id.txtProfilefamili));
        assertEquals(mobile, text(p, R.id.txtProfileMobile));

        ((TextView) p.findViewById(R.id.txtProfilefamili)).setText("محمدی");
        // Saves by clicking the first plain button in the window.
        button(p.getWindow().getDecorView()).performClick();
        waitFor(() -> "تغییرات ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("محمدی", profile(token).getString("famili"));
        // After the save, login_info.dat must still hold the admin_comp role and the home menu
        // must still list manage_comp. Saving a profile must not demote a complex manager.
        assertTrue(new JSONObject(fileIO.readFromFile("login_info.dat")).getString("role").contains("admin_comp"));
        assertTrue(HomeTest.menu(open(HomeActivity.class)).contains("manage_comp"));
    }

    @Test
    public void profileWithEmptyFamilyShowsTheServersMessageAndKeepsTheOldOne() throws Exception {
        String token = signIn("09130000322");
        ProfileActivity p = open(ProfileActivity.class);
        settle();
        ((TextView) p.findViewById(R.id.txtProfileName)).setText("رضا");
        // Only the name is filled and the new user's family stays empty, so the save must be
        // refused with the server's message.
        button(p.getWindow().getDecorView()).performClick();
        waitFor(() -> "نام و نام خانوادگی را وارد کنید".equals(ShadowToast.getTextOfLatestToast()));
        // The stored name is still empty: the refused update changed nothing on the server.
        assertEquals("", profile(token).getString("name"));
    }

    @Test
    public void settingRowsOpenTermsComplexesJoinAndSignOut() throws Exception {
        signIn("09130000323");
        SettingActivity s = open(SettingActivity.class);
        ListView rows = s.findViewById(R.id.SettingList);
        // populateItems builds the row views, so performItemClick can click rows of a list that
        // was never laid out.
        shadowOf(rows).populateItems();
        // There are five rows. The first three open ScrollingActivity, AddCompActivity and
        // joinActivity in that order, row 3 signs out, and row 4 starts no activity.
        assertEquals(5, rows.getAdapter().getCount());
        String[] opens = {ScrollingActivity.class.getName(), AddCompActivity.class.getName(), joinActivity.class.getName()};
        for (int i = 0; i < opens.length; i++) {
            shadowOf(rows).performItemClick(i);
            assertEquals(opens[i], next(s));
        }
        // Before sign-out, the session file holds a real session rather than the marker nothing.
        assertTrue(!fileIO.readFromFile("sessionid.dat").contains("nothing"));
        shadowOf(rows).performItemClick(3);
        assertEquals(LoginActivity.class.getName(), next(s));
        // Sign-out replaces the session with the marker nothing, the same value the drawer logout
        // test expects.
        assertEquals("nothing", fileIO.readFromFile("sessionid.dat").trim());
        shadowOf(rows).performItemClick(4);
        assertNull(shadowOf(s).getNextStartedActivity());
        // A LoginActivity opened after sign-out shows the mobile panel and forwards nowhere, so it
        // no longer finds a session.
        LoginActivity login = open(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.pnl_mobile).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void launcherNavLogoutClearsTheSessionAndShowsLogin() throws Exception {
        signIn("09130000324");
        MainActivity main = open(MainActivity.class);
        // Each getNextStartedActivity call removes one intent, so the empty loop drains everything
        // the launcher started. next then reads only the logout's intent.
        while (shadowOf(main).getNextStartedActivity() != null) { }   // its permission requests
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer item's handler as a tap on it would.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertEquals(LoginActivity.class.getName(), next(main));
        assertEquals("nothing", fileIO.readFromFile("sessionid.dat").trim());
        // The launcher finishes itself, so it is not left under the login screen.
        assertTrue(main.isFinishing());
    }
}
