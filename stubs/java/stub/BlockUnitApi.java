// Stand-in for the app's backend, which can't be had: the manager's blocks and units.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.StubServer.*;

/** /api/Comp/ endpoints: Comp_admin_block_unit (units of managed complexes) and Block_Units (list/update/insert/delete). */
public final class BlockUnitApi {
    private BlockUnitApi() { }

    static void register(StubServer s) {
        s.route("/api/Comp/Comp_admin_block_unit/", BlockUnitApi::adminBlockUnit);
        s.route("/api/Comp/Block_Units/", BlockUnitApi::blockUnits);
    }

    /** {comp_id}: "" = every complex the user manages; rows comp_id, block_id, block_name, unit_name, unit_id, busy. */
    static JSONObject adminBlockUnit(Req r) throws JSONException {
        State.User u = r.needUser();
        String only = r.str("comp_id");
        if (!only.isEmpty()) r.managedComplex();
        JSONArray a = new JSONArray();
        for (State.Complex c : r.state.managedComplexes(u.id)) {
            if (!only.isEmpty() && !only.equals(c.id)) continue;
            for (State.Unit un : r.state.unitsOf(c.id)) a.put(r.state.unitJson(un));
        }
        return ok(a);
    }

    /** {comp_id, operation}: "1" lists, "2" updates Id (typ 3), "3" inserts into block_id (typ 4), "4" deletes Id (typ 5). */
    static JSONObject blockUnits(Req r) throws JSONException {
        State st = r.state;
        State.Complex c = r.managedComplex();
        String op = r.str("operation");
        if (op.equals("1")) {
            JSONArray a = new JSONArray();
            for (State.Unit un : st.unitsOf(c.id)) a.put(unitJson(st, un));
            return ok(a);
        }
        if (!op.equals("2") && !op.equals("3") && !op.equals("4")) return fail("عملیات نامعتبر");
        State.Unit un = null;
        State.Block b;
        if (op.equals("3")) {
            b = st.block(r.str("block_id"));
            if (b == null || !b.compId.equals(c.id)) return fail("بلوک پیدا نشد");
        } else {
            un = st.unit(r.str("Id"));
            if (un == null || !un.compId.equals(c.id)) return fail("واحد پیدا نشد");
            b = st.block(un.blockId);
        }
        if (op.equals("4")) {
            setMember(st, un, "", "", "");
            st.units.remove(un);
            return reply(true, new JSONObject().put("comp_id", c.id).put("unit_id", un.id), "5");
        }
        String name = r.str("UnitName"), mobile = r.str("phonenumber");
        if (name.isEmpty()) return fail("نام واحد را وارد کنید");
        for (State.Unit o : st.units)
            if (o != un && o.blockId.equals(b.id) && o.name.equals(name)) return fail("این واحد در این بلوک وجود دارد");
        String[] keys = {"meter", "number_per", "parking", "Elevator", "charge_unit"};
        String[] nums = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            nums[i] = r.str(keys[i]).replace(",", "");
            if (nums[i].isEmpty()) nums[i] = "0";
            if (!nums[i].matches("\\d+")) return fail("مقدار عددی معتبر نیست");
        }
        if (!mobile.isEmpty() && StubServer.mobile(mobile) == null) return fail("شماره تلفن همراه معتبر نیست");
        if (un == null) un = st.addUnit(b, name);
        un.name = name;
        un.meter = nums[0]; un.persons = nums[1]; un.parking = nums[2]; un.elevator = nums[3];
        un.chargeShare = Long.parseLong(nums[4]);
        un.title = r.str("title");
        un.exemption = r.bool("exemption");
        un.blank = r.bool("hasBlank");
        setMember(st, un, r.str("name"), r.str("famili"), mobile);
        return reply(true, unitJson(st, un), op.equals("3") ? "4" : "3");
    }

    /** Makes the user with this mobile the unit's current member (a membership of typ 1); "" clears it.
     *  The name and family fill the user's profile only while it has none. */
    static void setMember(State st, State.Unit un, String name, String family, String mobile) {
        String m = StubServer.mobile(mobile);
        State.User nu = m == null ? null : st.ensureUser(m);
        if (un.memberId != null && (nu == null || !nu.id.equals(un.memberId)))
            st.memberships.removeIf(x -> x.unitId.equals(un.id) && "1".equals(x.memberTyp));
        un.memberId = null;
        if (nu == null) return;
        if (nu.name.isEmpty() && nu.family.isEmpty()) { nu.name = name; nu.family = family; }
        State.Membership mine = null;
        for (State.Membership x : st.memberships)
            if (x.userId.equals(nu.id) && x.compId.equals(un.compId)
                    && (x.unitId.equals(un.id) || x.unitId.isEmpty() || !"1".equals(x.memberTyp))) { mine = x; break; }
        if (mine == null) mine = st.addMembership(nu.id, un.compId, un.id, "1", "2");
        mine.unitId = un.id; mine.memberTyp = "1"; mine.condition = "2";
        un.memberId = nu.id;
    }

    /** One row of <comp_id>_Block_Units.dat. */
    static JSONObject unitJson(State st, State.Unit un) throws JSONException {
        State.Block b = st.block(un.blockId);
        State.User m = st.userById(un.memberId);
        return new JSONObject().put("comp_id", un.compId).put("id", un.id).put("unit_code", un.code)
                .put("block_id", b.id).put("block_name", b.name).put("block_text", b.text).put("unit_name", un.name)
                .put("name", m == null ? "" : m.name).put("famili", m == null ? "" : m.family)
                .put("phonenumber", m == null ? "" : m.mobile).put("user_id", m == null ? "" : m.id)
                .put("meter", un.meter).put("number_per", un.persons).put("parking", un.parking)
                .put("Elevator", un.elevator).put("charge_unit", String.valueOf(un.chargeShare))
                .put("title", un.title).put("exemption", un.exemption).put("hasBlank", un.blank);
    }
}
