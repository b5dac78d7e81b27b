// Stand-in for the app's backend, which can't be had: joining a complex and a member's own unit data.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.StubServer.*;

/** /api/Account/ endpoints: join, edit_comp_data. */
public final class JoinApi {
    private JoinApi() { }

    static void register(StubServer s) {
        s.route("/api/Account/join/", JoinApi::join);
        s.route("/api/Account/edit_comp_data/", JoinApi::editCompData);
    }

    /** {en_name}: asks to join (member_typ 2, condition 4), or accepts the manager's invitation (condition 3 -> 2). */
    static JSONObject join(Req r) {
        State.User u = r.needUser();
        String en = r.str("en_name");
        if (en.isEmpty()) return fail("نام انگلیسی مجتمع را وارد کنید");
        State.Complex c = r.state.complexByEnName(en);
        if (c == null) return fail("مجتمعی با نام " + en + " پیدا نشد");
        State.Membership m = r.state.membership(u.id, c.id);
        if (m == null) {
            r.state.addMembership(u.id, c.id, "", "2", "4");
            return ok("درخواست عضویت شما در " + c.name + " برای مدیر ارسال شد");
        }
        switch (m.condition) {
            case "3":
                State.Unit un = r.state.unit(m.unitId);
                if (un != null && un.memberId != null && !un.memberId.equals(u.id)) m.unitId = "";
                else if (un != null) un.memberId = u.id;
                m.memberTyp = "1";
                m.condition = "2";
                return ok("عضویت شما در " + c.name + " تایید شد");
            case "2": return fail("شما عضو این مجتمع هستید");
            case "4": return fail("درخواست شما قبلا ثبت شده و در حال بررسی مدیر است");
            default: return fail("عضویت شما در این مجتمع غیر فعال است");
        }
    }

    /** {member_id, unit_id, Edited_unit_id, meter, number_per, parking, elevator}: values [{comp_data}, {block_unit_data}]. */
    static JSONObject editCompData(Req r) throws JSONException {
        State.User u = r.needUser();
        State st = r.state;
        State.Membership m = null;
        for (State.Membership x : st.membershipsOf(u.id)) if (x.id.equals(r.str("member_id"))) m = x;
        if (m == null) return fail("عضویت پیدا نشد");
        if (!m.condition.equals("2")) return fail("فقط اعضای مجتمع می توانند اطلاعات واحد را تغییر دهند");
        if (!m.editable) return fail("مدیر مجتمع اجازه ویرایش نداده است");
        String[] keys = {"meter", "number_per", "parking", "elevator"};
        for (String k : keys) if (!r.str(k).matches("\\d+")) return fail("متراژ، تعداد نفرات، پارکینگ و آسانسور را به عدد وارد کنید");
        String to = r.str("Edited_unit_id");
        State.Unit un = st.unit(m.unitId);
        if (!to.isEmpty() && !to.equals(m.unitId)) {
            State.Unit nu = st.unit(to);
            if (nu == null || !nu.compId.equals(m.compId)) return fail("واحد پیدا نشد");
            if (nu.memberId != null) return fail("این واحد خالی نیست");
            if (un != null && u.id.equals(un.memberId)) un.memberId = null;
            nu.memberId = u.id;
            m.unitId = nu.id;
            un = nu;
        }
        if (un == null) return fail("ابتدا مدیر مجتمع باید واحد شما را مشخص کند");
        un.meter = r.str("meter"); un.persons = r.str("number_per");
        un.parking = r.str("parking"); un.elevator = r.str("elevator");
        return ok(new JSONArray().put(new JSONObject().put("comp_data", st.clientCompJson(u)))
                .put(new JSONObject().put("block_unit_data", st.blockUnitJson(u))));
    }
}
