/*
 * Reads the seeded fund member's loans with their instalments and accounts with their deposits;
 * the tests only read this data. Each list screen loads asynchronously, so loaded waits for an
 * exact row count before cell builds a row. The intent started by a row click is handed to open,
 * which brings up the detail screen with the same extras. The last test checks that a new user
 * gets no loans from the server and an empty accounts list.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** Loans with their instalments and account balances with their deposits (seed fund member 09120000001, read only). */
public class LoansBalancesTest extends AppTestBase {
    static final String MEMBER = "09120000001";

    /**
     * Builds the row through the adapter's getView with no recycled view, so a cell can be read
     * without the ListView laying out its children.
     */
    static String cell(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Waits until the adapter exists and holds exactly the given number of rows, so an empty or
     * partial first load cannot pass, then returns the list.
     */
    static ListView loaded(Activity a, int id, int rows) {
        ListView list = a.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void loanRowOpensItsInstalments() throws Exception {
        signInWithPassword(MEMBER, "1111");
        VamActivity vam = open(VamActivity.class);
        ListView loans = loaded(vam, R.id.charge_list, 2);
        assertEquals("صندوق قرض الحسنه نمونه", cell(loans, 1, R.id.txtvam_comp));
        assertEquals("V-0870", cell(loans, 1, R.id.txtvam_num));
        // Row 0 shows the amount, instalment and remaining sum as comma-grouped strings.
        assertEquals("30,000,000", cell(loans, 0, R.id.txtvam_amount));
        assertEquals("10,000,000", cell(loans, 0, R.id.txtvam_ghest));
        assertEquals("20,000,000", cell(loans, 0, R.id.txtvam_remain));

        // Clicking row 1, loan V-0870, must start ghestActivity; that intent is opened so the
        // instalment screen gets the extras naming this loan.
        shadowOf(loans).performItemClick(1);
        Intent next = shadowOf(vam).getNextStartedActivity();
        assertEquals(ghestActivity.class.getName(), next.getComponent().getClassName());
        ListView instalments = loaded(open(ghestActivity.class, next), R.id.ghest_list, 2);
        assertEquals("قسط: 2", cell(instalments, 1, R.id.txtghest_arrage));
        assertEquals("1402/09/01", cell(instalments, 1, R.id.txtghest_date));
        assertEquals("5,000,000", cell(instalments, 1, R.id.txtghest_amount));
        assertEquals("1402/09/03", cell(instalments, 1, R.id.txtghest_payed));
        assertEquals("پرداخت شده", cell(instalments, 1, R.id.txtghest_result));
    }

    @Test
    public void accountRowOpensItsDeposits() throws Exception {
        signInWithPassword(MEMBER, "1111");
        RemainActivity remain = open(RemainActivity.class);
        ListView accounts = loaded(remain, R.id.charge_list_hesab, 2);
        assertEquals("H-2001", cell(accounts, 0, R.id.txthesab_num));
        assertEquals("7,500,000", cell(accounts, 0, R.id.txtremain_hesab));
        assertEquals("10,000,000", cell(accounts, 1, R.id.txtremain_hesab));

        // Clicking account H-2001 must start HesabActivity, whose deposit list is then read from
        // the same intent.
        shadowOf(accounts).performItemClick(0);
        Intent next = shadowOf(remain).getNextStartedActivity();
        assertEquals(HesabActivity.class.getName(), next.getComponent().getClassName());
        ListView deposits = loaded(open(HesabActivity.class, next), R.id.charge_riz_list_hesab, 3);
        assertEquals("3,500,000", cell(deposits, 2, R.id.txtvarizcharge_amont));
        assertEquals("واریز ماهانه", cell(deposits, 2, R.id.txtvarizcharge_onvan));
        assertEquals("1403/03/05", cell(deposits, 2, R.id.txtvarizcharge_date));
    }

    @Test
    public void anotherUserSeesNoneOfTheMembersLoansOrAccounts() throws Exception {
        String token = signIn("09130000451");
        // The server itself returns no loans for this user, not only the screen.
        assertEquals(0, post("/api/Account/vam/-/-", token, new JSONObject().put("default_", "")).getJSONArray("values").length());
        RemainActivity remain = open(RemainActivity.class);
        // "nothing" is the file content the tests treat as not yet written. Once it changes, the
        // screen has stored the server's answer, and settle lets the adapter be built from it.
        waitFor(() -> !fileIO.readFromFile("hesab_lists.dat").contains("nothing"));
        settle();
        assertEquals(0, ((ListView) remain.findViewById(R.id.charge_list_hesab)).getAdapter().getCount());
    }
}
