/*
 * Robolectric tests of the manager's debtor screens, run against the stub server. Each test builds
 * its own complex through complex(), opens debtorActivity, and waits with loadedList until the
 * adapter holds the expected row count. Cells are then read through text(). The static counter
 * made is shared by every test in the class, so each complex gets a different name. listIn and
 * imageIn search popup content for the views that the share menu shows.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** debtorActivity: debtors by member and by month, MonthDebtorActivity, SMS to all, the report image. */
public class DebtorsTest extends AppTestBase {
    /**
     * Mobile numbers used both as sign-in identities and as residents' phones; SARA's number is
     * what the Persian-digit search has to find.
     */
    static final String MANAGER = "09139002001", REZA = "09139002011", SARA = "09139002012";
    /**
     * Appended after System.nanoTime() so that two complexes made in one test still get different
     * English names.
     */
    private static int made;

    /** A complex of 2 blocks x 2 units made by AddComp, charged 100,000 a month for the last three months;
     *  Reza in block 1 unit 1 and Sara in block 2 unit 2. Leaves the files its manager's screens read. */
    static String[] complex(String manager, String reza, String sara) throws Exception {
        // signIn returns the manager's token, which every later server call in this helper takes.
        String token = signIn(manager);
        String en = "debt" + System.nanoTime() + (made++);
        // Per the doc comment this is 2 blocks of 2 units; indexes 0 and 3 below are the first and
        // last of the four units.
        String id = newComplex(token, "مجتمع " + en, en, 2, 2);
        addResident(token, id, 0, reza, "رضا", "کریمی");
        addResident(token, id, 3, sara, "سارا", "احمدی");
        // Three months at 100,000 each gives every unit 300,000, so the four units owe 1,200,000
        // in all, which is the total asserted below.
        chargeMonthly(token, id, THIS_MONTH - 2, THIS_MONTH, 100000, "شارژ");
        // Returns one entry per unit, so the loop adds one block entry per unit: four entries for
        // two blocks, with duplicates left in.
        JSONArray units = debtors(token, id);
        JSONArray blocks = new JSONArray();
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            blocks.put(new JSONObject().put("block_id", u.getString("block_id")).put("block_text", u.getString("block_text"))
                    .put("block_name", u.getString("block_name")));
        }
        // The file name carries the complex id, so each complex gets its own block list.
        fileIO.writeText(id + "_Block_Units.dat", blocks.toString());
        // c[2], the display name, is what the SMS test looks for in the sent text.
        return new String[]{token, id, "مجتمع " + en};
    }

    /**
     * Builds a fresh row view from the adapter with no convertView, so a row can be read even if
     * the ListView never laid it out.
     */
    static String text(ListView lv, int row, int id) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    static ListView loadedList(debtorActivity a, int rows) {
        ListView lv = a.findViewById(R.id.debtor_list);
        // Waiting for an exact count also waits out the old list after a filter change, for
        // example 4 rows becoming 2.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
        return lv;
    }

    @Test
    public void membersListWithTotalByBlockAndPersianDigitSearch() throws Exception {
        complex(MANAGER, REZA, SARA);
        debtorActivity a = open(debtorActivity.class);
        // Four rows although only two units have residents, so units without a resident are listed
        // too.
        ListView lv = loadedList(a, 4);
        assertEquals("رضا کریمی", text(lv, 0, R.id.txtlistdebtormembersname));
        assertEquals("300,000", text(lv, 0, R.id.txtlistdebtormembersbedehi));
        assertEquals("مجموع بدهی: 1,200,000", ((TextView) a.findViewById(R.id.debtor_sum_bede)).getText().toString());

        ((Spinner) a.findViewById(R.id.sp_blocknameDebtor)).setSelection(2);
        ListView inBlock2 = loadedList(a, 2);
        assertEquals("2  2", text(inBlock2, 1, R.id.txtlistdebtormembersblock_unit));
        assertEquals("مجموع بدهی: 600,000", ((TextView) a.findViewById(R.id.debtor_sum_bede)).getText().toString());

        ((Spinner) a.findViewById(R.id.sp_blocknameDebtor)).setSelection(0);
        ((EditText) a.findViewById(R.id.txtSearch_inDebtor)).setText("۹۰۰۲۰۱۲");
        // Advances the main looper's clock by 1.1 seconds so that any delayed search work posted
        // to it runs before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ListView found = loadedList(a, 1);
        // The query is Sara's number typed in Persian digits, and it must still match her mobile.
        assertEquals(SARA, text(found, 0, R.id.txtlistdebtormembersmobile));
    }

    @Test
    public void monthModeListsTwelveMonthsAndOpensAMonthsDebtorsAndPayers() throws Exception {
        String[] c = complex(MANAGER, REZA, SARA);
        // Entry 3 is Sara's unit; its riz array holds her three charges, and entry 2 is the one
        // paid here with today's date.
        JSONObject sara = debtors(c[0], c[1]).getJSONObject(3);
        JSONObject last = sara.getJSONArray("riz").getJSONObject(2);
        post("/api/Comp/edit_delete_insert_charge/-/-", c[0], new JSONObject().put("comp_id", c[1])
                .put("unit_id", sara.getString("unit_id")).put("id", last.getString("id"))
                .put("date", StubServer.today()).put("command", "payed"));
        debtorActivity a = open(debtorActivity.class);
        loadedList(a, 4);
        ((RadioButton) a.findViewById(R.id.rddebtormonth)).performClick();
        // Month mode always shows twelve rows and hides the search box.
        ListView months = loadedList(a, 12);
        assertEquals(View.GONE, a.findViewById(R.id.debtorSearchText).getVisibility());
        // Row 0 is the current month, since its click below carries today's month. Its debt counts
        // all four 100,000 charges, including Sara's paid one, and its payments count that one.
        assertEquals("بدهی: 400,000 تعداد: 4", text(months, 0, R.id.txtlistdebtormemberrt));
        assertEquals("پرداختی: 100,000 تعداد: 1", text(months, 0, R.id.txtlistdebtormemberlt));
        // Row 3 falls outside the three charged months, so both its sum and its count are zero.
        assertEquals("بدهی: 0 تعداد: 0", text(months, 3, R.id.txtlistdebtormemberrt));

        shadowOf(months).performItemClick(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(String.valueOf(StubServer.todayYMD()[1]), next.getStringExtra("month"));
        MonthDebtorActivity m = open(MonthDebtorActivity.class, next);
        ListView rows = m.findViewById(R.id.debtor_list);
        // Four charges that month minus Sara's paid one leaves three unpaid rows by default; the
        // other radio button lists just the one payer.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("پرداخت نشده", ((RadioButton) m.findViewById(R.id.rdbede)).getText().toString());
        ((RadioButton) m.findViewById(R.id.rdbest)).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("سارا احمدی 2", text(rows, 0, R.id.txtlistdebtormembersname));
    }

    @Test
    public void monthModeSumsAMonthPastTwoBillionRials() throws Exception {
        String token = signIn(MANAGER);
        String en = "debt" + System.nanoTime() + (made++);
        // 2 blocks × 30 units = 60 units, each charged 40,000,000 in the current month only.
        String id = newComplex(token, "مجتمع " + en, en, 2, 30);
        chargeMonthly(token, id, THIS_MONTH, THIS_MONTH, 40000000, "شارژ");
        debtorActivity a = open(debtorActivity.class);
        loadedList(a, 60);
        ((RadioButton) a.findViewById(R.id.rddebtormonth)).performClick();
        ListView months = loadedList(a, 12);
        // 60 × 40,000,000 = 2,400,000,000, which is above Integer.MAX_VALUE (2,147,483,647), so
        // the month sum must not be carried in an int.
        assertEquals("بدهی: 2,400,000,000 تعداد: 60", text(months, 0, R.id.txtlistdebtormemberrt));
    }

    @Test
    public void smsMenuSendsEachDebtorHisDebt() throws Exception {
        String[] c = complex(MANAGER, REZA, SARA);
        // 1,000 credit; each message costs 150, so the two sends leave 700.
        buySmsCredit(c[0], c[1], 1000);
        debtorActivity a = open(debtorActivity.class);
        loadedList(a, 4);
        shadowOf(a).clickMenuItem(R.id.action_SMS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Four units owe, but only the two with a resident's mobile get a message.
        assertEquals("پیامک به 2 بدهکار ارسال شد", ShadowToast.getTextOfLatestToast());
        assertEquals(1000 - 2 * 150, smsCredit(c[0], c[1]));
        // The stub's SMS log is filtered by recipient; its last entry must hold the complex name
        // and the unformatted 300000.
        JSONArray sent = post("/stub/sms", null, new JSONObject().put("to", REZA)).getJSONArray("values");
        String last = sent.getJSONObject(sent.length() - 1).getString("text");
        assertTrue(last, last.contains(c[2]) && last.contains("300000"));
    }

    @Test
    public void shareMenuSavesTheListImageToTheGalleryOrSharesIt() throws Exception {
        complex(MANAGER, REZA, SARA);
        debtorActivity a = open(debtorActivity.class);
        loadedList(a, 4);
        shadowOf(a).clickMenuItem(R.id.action_share);
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        shadowOf(items).performItemClick(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تصویر در آدرس content://"));
        PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(shown.isShowing());
        assertNotNull(imageIn(shown.getContentView()).getDrawable());

        shadowOf(a).clickMenuItem(R.id.action_share);
        items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        shadowOf(items).performItemClick(1);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void serverRefusalsShowAsToasts() throws Exception {
        // The first complex has other residents, so REZA's session gets the server's access
        // refusal when the screen loads.
        complex(MANAGER, "09139002021", "09139002022");
        signIn(REZA);   // a member, not a manager of this complex
        debtorActivity a = open(debtorActivity.class);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("عدم دسترسی", ShadowToast.getTextOfLatestToast());

        // complex() signs MANAGER in again, so the screen below runs as the manager of a fresh
        // complex.
        String[] c = complex(MANAGER, REZA, SARA);
        // Marks all three charges of all four units paid, which leaves no debt anywhere.
        for (int i = 0; i < 4; i++) {
            JSONObject d = debtors(c[0], c[1]).getJSONObject(i);
            for (int k = 0; k < 3; k++)
                post("/api/Comp/edit_delete_insert_charge/-/-", c[0], new JSONObject().put("comp_id", c[1])
                        .put("unit_id", d.getString("unit_id")).put("id", d.getJSONArray("riz").getJSONObject(k).getString("id"))
                        .put("date", StubServer.today()).put("command", "payed"));
        }
        // Clears the earlier refusal toast so that the wait below only ends on the SMS reply.
        ShadowToast.reset();
        a = open(debtorActivity.class);
        // All four units are still listed even with nothing owed.
        loadedList(a, 4);
        shadowOf(a).clickMenuItem(R.id.action_SMS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("بدهکاری با شماره همراه پیدا نشد", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search in child order; returns the first ListView found or null.
     */
    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /**
     * Same depth-first search, for the first ImageView.
     */
    static ImageView imageIn(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView l = imageIn(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }
}
