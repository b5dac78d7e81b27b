/*
 * Drives HomeActivity and MainActivity against the server and checks what each kind of user sees.
 * Each test signs in, with a new mobile or a seeded mobile and password, builds server state
 * through the base class's helpers, then opens a screen and reads its views. memberWithCharges
 * leaves one owed charge for this month, one owed charge from last year and one paid charge, so
 * the bills list and the payment summary have known sums. menu reads the grid's items and text
 * reads row views, while waitFor polls until asynchronous loads land.
 */
package com.tallabex.charjane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stub.StubServer;

public class HomeTest extends AppTestBase {

    /** The manager makes himself the member of his complex's first unit (a 1 x 2 complex), owing a charge of
     *  this month and one of last year; another of last year he marks paid. */
    static String memberWithCharges(String token, String mobile, String name, String en) throws Exception {
        String compId = newComplex(token, name, en, 1, 2);
        // Resident index 0 puts the manager in the complex's first unit, which the bills row later
        // shows as block and unit "1 1".
        String unit = addResident(token, compId, 0, mobile, "", "");
        // Rounds THIS_MONTH down to a multiple of 12, then steps back 12. For example, 24305
        // rounds to 24300 and gives 24288, so the old charges fall on 24290 and 24291, both in the
        // year before.
        int lastYear = THIS_MONTH / 12 * 12 - 12;
        chargeMonthly(token, compId, THIS_MONTH, THIS_MONTH, 500000, "شارژ");
        chargeMonthly(token, compId, lastYear + 2, lastYear + 2, 200000, "شارژ");
        chargeMonthly(token, compId, lastYear + 3, lastYear + 3, 900000, "شارژ");
        // Only the 900,000 charge is marked paid, so the amount owed is 500,000 now plus 200,000
        // from last year.
        markPaid(token, compId, unit, lastYear + 3, StubServer.today());
        return compId;
    }

    /**
     * Collects each grid item's "menu" value in adapter order, so tests can compare the whole
     * layout and find an item's position to click.
     */
    static List<String> menu(HomeActivity home) {
        GridView grid = home.findViewById(R.id.gridViewButtonList);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            keys.add((String) ((Map<?, ?>) grid.getAdapter().getItem(i)).get("menu"));
        return keys;
    }

    @Test
    public void homeTabsShowTheManagersGridThatOpensItsScreens() throws Exception {
        String mobile = "09130000311";
        newComplex(signIn(mobile), "برج آزمون خانه", "i3home", 1, 2);
        signIn(mobile);
        HomeActivity home = open(HomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("خانه", tabs.getTabAt(0).getText());
        assertEquals("قبض ها", tabs.getTabAt(1).getText());

        List<String> keys = menu(home);
        assertEquals(List.of("history", "messenger", "services", "join", "manage_comp"), keys);
        GridView grid = home.findViewById(R.id.gridViewButtonList);
        // Clicks the manage item by its position in the key list, so the check still holds if the
        // grid's order changes.
        grid.performItemClick(null, keys.indexOf("manage_comp"), 0);
        assertEquals(ManageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridShowsLoansToFundMembers() throws Exception {
        signInWithPassword("09120000001", "1111");
        List<String> member = menu(open(HomeActivity.class));
        // The seeded fund member gets the loan and balance items but neither the manager item nor
        // the repairman item.
        assertTrue(member.contains("vam") && member.contains("remains"));
        assertTrue(!member.contains("manage_comp") && !member.contains("ServiceMan"));
    }

    @Test
    public void gridShowsServiceToRepairmenAndOpensIt() throws Exception {
        signInWithPassword("09120000002", "2222");
        HomeActivity home = open(HomeActivity.class);
        List<String> repairman = menu(home);
        assertTrue(repairman.contains("ServiceMan") && !repairman.contains("vam"));
        ((GridView) home.findViewById(R.id.gridViewButtonList)).performItemClick(null, repairman.indexOf("ServiceMan"), 0);
        assertEquals(SelectCompForElevatorServiceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void billsTabListsTheUnpaidChargesFromPayment() throws Exception {
        String mobile = "09130000312";
        memberWithCharges(signIn(mobile), mobile, "برج قبض", "i3bills");
        HomeActivity home = open(HomeActivity.class);
        ListView bills = home.findViewById(R.id.Pay_list);
        // Waits for exactly the two owed charges; the paid 900,000 charge must not become a row.
        waitFor(() -> bills.getAdapter() != null && bills.getAdapter().getCount() == 2);
        // populateItems lays out the child views, so getChildAt returns real rows.
        shadowOf(bills).populateItems();
        View current = bills.getChildAt(0), old = bills.getChildAt(1);
        // Row 0 is this month's charge and row 1 is last year's. Only the old row carries a status
        // text, and it also shows the unit's block and number.
        assertEquals("برج قبض", text(current, R.id.txtpayList_compname_));
        assertEquals("500,000", text(current, R.id.txtpayList_amount_pay_));
        assertEquals("", text(current, R.id.txtpayList_vaziat_));
        assertEquals("200,000", text(old, R.id.txtpayList_amount_pay_));
        assertEquals("معوقه", text(old, R.id.txtpayList_vaziat_));
        assertEquals("1 1", text(old, R.id.txtpayList_blockunit_));
    }

    @Test
    public void launcherWithSessionShowsPaymentSummaryButtonsAndRefreshesComplexes() throws Exception {
        String mobile = "09130000313";
        String compId = memberWithCharges(signIn(mobile), mobile, "برج اصلی", "i3main");
        String token = signIn(mobile);
        // Renames the complex on the server after creating it. comp_data.dat later holding the new
        // name shows MainActivity fetched the list again instead of keeping its cached copy.
        post("/api/Account/addComp/-/-", token, new JSONObject().put("Operation", "edit").put("comp_id", compId)
                .put("name", "برج اصلی نو").put("en_name", "i3main"));

        MainActivity main = open(MainActivity.class);
        // 700,000 is the 500,000 current charge plus the 200,000 old one; the paid 900,000 is left
        // out.
        waitFor(() -> "700,000".equals(text(main.getWindow().getDecorView(), R.id.textpayment)));
        assertEquals("500,000", text(main.getWindow().getDecorView(), R.id.txt_currentCharge));
        assertEquals("200,000", text(main.getWindow().getDecorView(), R.id.txt_oldCharge));
        // A manager with no loans or accounts sees the manage button but not the loan or balance
        // buttons.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_manage).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_vam).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_remain).getVisibility());
        waitFor(() -> fileIO.readFromFile("comp_data.dat").contains("برج اصلی نو"));
    }

    @Test
    public void manageButtonShowsWhenAnEarlierComplexGivesManageAccess() throws Exception {
        signIn("09130000314");
        // Only the first of the two cached complexes has access "1"; the visible button shows that
        // one such entry is enough.
        fileIO.writeText("comp_data.dat", new JSONArray().put(new JSONObject().put("comp_id", "1").put("access", "1"))
                .put(new JSONObject().put("comp_id", "2").put("access", "0")).toString());
        MainActivity main = open(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_manage).getVisibility());
    }

    /**
     * Returns the view's text as a String and throws ClassCastException when the id does not
     * belong to a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
