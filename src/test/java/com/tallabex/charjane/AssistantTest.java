/*
 * Drives AssistantActivity against the stub server. A manager picks a member from the contact
 * dialog, sets an access level and check boxes, and the test checks both the list and the unit,
 * member and charge codes the server stores through the assistant endpoint. Each test builds its
 * own complex with the MembersTest helpers. The other cases check that an assistant opening the
 * screen is refused, and that adding with no member picked is refused.
 */
package com.tallabex.charjane;

import static com.tallabex.charjane.MembersTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AssistantTest extends AppTestBase {

    /**
     * comp holds the session token first and the complex id second; operation 0 lists the
     * complex's assistants as the server stores them.
     */
    static JSONArray assistants(String[] comp) throws Exception {
        return post("/api/Comp/assistant/-/-", comp[0], new JSONObject().put("comp_id", comp[1]).put("operation", 0))
                .getJSONArray("values");
    }

    static boolean checked(AssistantActivity a, int id) { return ((CheckBox) a.findViewById(id)).isChecked(); }

    @Test
    public void addsUpdatesAndDeletesAnAssistant() throws Exception {
        String m = mobile();
        String[] comp = MembersTest.newComplex(mobile());
        option(comp, request(comp, m), 3);
        openMembers();
        AssistantActivity a = open(AssistantActivity.class);
        ListView list = a.findViewById(R.id.assistant_list);
        // The adapter is set only when the load finishes, and a new complex starts with no
        // assistants, so the count is read after this wait.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        a.findViewById(R.id.contact_list_show).performClick();
        shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ContactList)).performItemClick(0);
        assertTrue(((TextView) a.findViewById(R.id.txt_user)).getText().toString().endsWith(m));
        Spinner level = a.findViewById(R.id.spAccessLevel);
        level.setSelection(2);
        a.findViewById(R.id.chkAssistantViewMember).performClick();
        a.findViewById(R.id.chkAssistantEditCharge).performClick();
        // Idles the main looper for about half a second so the spinner and check box changes reach
        // the activity before the add reads them.
        settle();
        a.findViewById(R.id.btn_add_assistant).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(m, row(list, 0, "mobile"));
        JSONObject held = assistants(comp).getJSONObject(0);
        // Level position 2 with view-member and edit-charge checked is stored as unit 2, member 1,
        // charge 2.
        assertEquals("2 1 2", held.getString("unit") + " " + held.getString("member") + " " + held.getString("charge"));

        // Clicking the row loads its stored rights back into the form, so the update below starts
        // from 2, 1, 2.
        shadowOf(list).performItemClick(0);
        assertEquals(2, level.getSelectedItemPosition());
        assertTrue(checked(a, R.id.chkAssistantViewMember) && checked(a, R.id.chkAssistantEditCharge));
        a.findViewById(R.id.chkAssistantEditMember).performClick();
        level.setSelection(1);
        settle();
        a.findViewById(R.id.btn_add_assistant).performClick();
        settle();
        held = assistants(comp).getJSONObject(0);
        // Adding edit-member raises member from 1 to 3, and level position 1 stores unit 1; charge
        // stays 2.
        assertEquals("1 3 2", held.getString("unit") + " " + held.getString("member") + " " + held.getString("charge"));

        shadowOf(list).performItemClick(0);
        a.findViewById(R.id.btn_delete_assistant).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, assistants(comp).length());
    }

    @Test
    public void anAssistantIsToldNoAccessAndNothingLoads() throws Exception {
        String m = mobile();
        String[] comp = MembersTest.newComplex(mobile());
        option(comp, request(comp, m), 3);
        String userId = MembersTest.member(comp, m).getString("user_id");
        // Operation 1 adds the member as an assistant on the server directly, so the activity
        // below runs only under the assistant's own session.
        post("/api/Comp/assistant/-/-", comp[0], new JSONObject().put("comp_id", comp[1]).put("operation", 1)
                .put("user_id", userId).put("unit", "1").put("member", "3").put("charge", "3"));
        signIn(m);
        fileIO.writeText("CompIdSelected.dat", comp[1]);

        open(AssistantActivity.class);
        settle();
        assertEquals("عدم دسترسی", ShadowToast.getTextOfLatestToast());
        // The assistant cache file for this complex reads "nothing", so no list was stored after
        // the refusal.
        assertEquals("nothing", fileIO.readFromFile(comp[1] + "_Comp_assistant.dat"));
    }

    @Test
    public void addingWithNoMemberPickedShowsTheRefusal() throws Exception {
        MembersTest.newComplex(mobile());
        AssistantActivity a = open(AssistantActivity.class);
        waitFor(() -> ((ListView) a.findViewById(R.id.assistant_list)).getAdapter() != null);
        a.findViewById(R.id.btn_add_assistant).performClick();
        // Waits rather than asserting at once, since the toast can arrive only after a task posts
        // to the main looper.
        waitFor(() -> "یک عضو را انتخاب کنید".equals(ShadowToast.getTextOfLatestToast()));
    }
}
