// Stand-in for the app's backend, which can't be had: a complex's members, invitations and assistants.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.StubServer.*;

/** /api/Comp/ endpoints comp_members, add_Member, MemberOption and assistant (MembersActivity,
 *  MemberInfoActivity, AssistantActivity). */
public final class MembersApi {
    private MembersApi() { }

    static void register(StubServer s) {
        s.route("/api/Comp/comp_members/", r -> ok(membersJson(r.state, r.managedComplex())));
        s.route("/api/Comp/add_Member/", MembersApi::addMember);
        s.route("/api/Comp/MemberOption/", MembersApi::memberOption);
        s.route("/api/Comp/assistant/", MembersApi::assistant);
    }

    /** One member row as MembersActivity and MemberInfoActivity read it; an invitee is listed as new (2) until they accept. */
    public static JSONObject memberJson(State st, State.Membership m) throws JSONException {
        State.User u = st.userById(m.userId);
        State.Unit un = st.unit(m.unitId);
        State.Block b = un == null ? null : st.block(un.blockId);
        return new JSONObject().put("id", m.id).put("user_id", m.userId).put("member_typ", "4".equals(m.memberTyp) ? "2" : m.memberTyp)
                .put("condition", m.condition).put("name", u.name).put("famili", u.family)
                .put("phonenumber", u.mobile).put("OneEdit", m.editable)
                .put("blok", b == null ? "" : b.name).put("unit", un == null ? "" : un.name).put("unit_id", m.unitId);
    }

    static JSONArray membersJson(State st, State.Complex c) throws JSONException {
        JSONArray a = new JSONArray();
        for (State.Membership m : st.memberships) if (m.compId.equals(c.id)) a.put(memberJson(st, m));
        return a;
    }

    /** {comp_id, PhoneNumber}: invites the user (member_typ 4, condition 3 "confirm your membership"). */
    static JSONObject addMember(Req r) throws JSONException {
        State.Complex c = r.managedComplex();
        String mobile = StubServer.mobile(r.str("PhoneNumber"));
        if (mobile == null) return fail("شماره تلفن همراه معتبر نیست");
        State.User u = r.state.ensureUser(mobile);
        if (u.id.equals(c.managerId)) return fail("مدیر مجتمع نمی تواند عضو آن شود");
        if (r.state.membership(u.id, c.id) != null) return fail("این کاربر قبلا در لیست اعضای این مجتمع است");
        r.state.addMembership(u.id, c.id, "", "4", "3");
        r.state.sendSms(mobile, "شما به عضویت " + c.name + " دعوت شده اید. برای تایید وارد شارژانه شوید.");
        return reply(true, "دعوت نامه برای " + mobile + " ارسال شد", "0");
    }

    /** {Operation 1 delete, 2 blacklist, 3 accept, 4 restore, 5 save, comp_id, UserMemberId, unit_id,
     *  Editable, Name, family}: typ = Operation; values = [member] (typ 1: a message). */
    static JSONObject memberOption(Req r) throws JSONException {
        State st = r.state;
        State.Complex c = r.managedComplex();
        State.Membership m = null;
        for (State.Membership x : st.memberships) if (x.id.equals(r.str("UserMemberId")) && x.compId.equals(c.id)) m = x;
        if (m == null) return fail("عضو پیدا نشد");
        int op = r.integer("Operation", 0);
        State.User u = st.userById(m.userId);
        switch (op) {
            case 1:
                free(st, m);
                st.memberships.remove(m);
                st.assistants.removeIf(a -> a.compId.equals(c.id) && a.userId.equals(u.id));
                return reply(true, "این کاربر حذف شد", "1");
            case 2:
                free(st, m);
                m.memberTyp = "3"; m.condition = "1";
                st.assistants.removeIf(a -> a.compId.equals(c.id) && a.userId.equals(u.id));
                break;
            case 3:
            case 4:
                if (!takenBy(st, m.unitId, u.id).isEmpty()) return fail("واحد این عضو به عضو دیگری داده شده است");
                m.memberTyp = "1"; m.condition = "2";
                occupy(st, m);
                break;
            case 5:
                String name = r.str("Name"), family = r.str("family"), unitId = r.str("unit_id");
                if (name.isEmpty() || family.isEmpty()) return fail("نام و نام خانوادگی را وارد کنید");
                if (!unitId.isEmpty() && !unitId.equals(m.unitId)) {
                    State.Unit un = st.unit(unitId);
                    if (un == null || !un.compId.equals(c.id)) return fail("واحد پیدا نشد");
                    if (!takenBy(st, unitId, u.id).isEmpty()) return fail("این واحد به عضو دیگری داده شده است");
                    free(st, m);
                    m.unitId = unitId;
                    occupy(st, m);
                }
                u.name = name; u.family = family;
                m.editable = r.bool("Editable");
                break;
            default:
                return fail("عملیات نامعتبر");
        }
        return reply(true, new JSONArray().put(memberJson(st, m)), String.valueOf(op));
    }

    /** Id of another current member holding this unit, or "". */
    private static String takenBy(State st, String unitId, String userId) {
        State.Unit un = st.unit(unitId);
        return un == null || un.memberId == null || un.memberId.equals(userId) ? "" : un.memberId;
    }

    private static void free(State st, State.Membership m) {
        State.Unit un = st.unit(m.unitId);
        if (un != null && m.userId.equals(un.memberId)) un.memberId = null;
    }

    private static void occupy(State st, State.Membership m) {
        State.Unit un = st.unit(m.unitId);
        if (un != null && "1".equals(m.memberTyp)) un.memberId = m.userId;
    }

    /** {comp_id, operation 0 list, 1 add, 2 delete, 3 update, user_id, unit (access 0-10), member, charge}:
     *  values = the complex's assistants. */
    static JSONObject assistant(Req r) throws JSONException {
        State st = r.state;
        State.Complex c = r.managedComplex();
        int op = r.integer("operation", 0);
        if (op < 0 || op > 3) return fail("عملیات نامعتبر");
        if (op != 0) {
            if (!r.needUser().id.equals(c.managerId)) return fail("فقط مدیر مجتمع این کار را می تواند انجام دهد");
            String userId = r.str("user_id");
            State.Assistant a = st.assistant(c.id, userId);
            State.Membership m = st.membership(userId, c.id);
            if (userId.isEmpty()) return fail("یک عضو را انتخاب کنید");
            if (op == 1) {
                if (m == null || !"1".equals(m.memberTyp)) return fail("فقط اعضای فعلی مجتمع دستیار می شوند");
                if (a != null) return fail("این عضو قبلا دستیار شده است");
                a = new State.Assistant();
                a.compId = c.id; a.userId = userId;
                st.assistants.add(a);
            } else if (a == null) {
                return fail("دستیار پیدا نشد");
            }
            if (op == 2) st.assistants.remove(a);
            else {
                a.access = Math.max(0, Math.min(10, r.integer("unit", 0)));
                a.member = r.str("member").matches("[0-3]") ? r.str("member") : "0";
                a.charge = r.str("charge").matches("[0-3]") ? r.str("charge") : "0";
            }
        }
        JSONArray list = new JSONArray();
        for (State.Assistant a : st.assistants) {
            if (!a.compId.equals(c.id)) continue;
            State.User u = st.userById(a.userId);
            list.put(new JSONObject().put("user_id", u.id).put("name", u.name).put("famili", u.family)
                    .put("phonenumber", u.mobile).put("unit", String.valueOf(a.access))
                    .put("member", a.member).put("charge", a.charge));
        }
        return ok(list);
    }
}
