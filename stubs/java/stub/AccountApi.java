// Stand-in for the app's backend, which can't be had: login, profile, complexes list and payment summary.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stub.StubServer.*;

/** /api/Account/ endpoints: Mobileconfirmation, RegisterOrLogin, Payment, addComp, client_comp_list,
 *  comp_block_unit_list, UsersInfo, BackgroundData. */
public final class AccountApi {
    private AccountApi() { }

    static void register(StubServer s) {
        s.route("/api/Account/Mobileconfirmation/", AccountApi::mobileConfirmation);
        s.route("/api/Account/RegisterOrLogin/", AccountApi::registerOrLogin);
        s.route("/api/Account/Payment/", AccountApi::payment);
        s.route("/api/Account/addComp/", AccountApi::addComp);
        s.route("/api/Account/client_comp_list/", r -> ok(r.state.clientCompJson(r.needUser())));
        s.route("/api/Account/comp_block_unit_list/", r -> ok(r.state.blockUnitJson(r.needUser())));
        s.route("/api/Account/UsersInfo/", AccountApi::usersInfo);
        s.route("/api/Account/BackgroundData/", AccountApi::backgroundData);
    }

    /** {Mobile}: typ "2" = ask for the password, typ "3" = a code was sent by SMS. */
    static JSONObject mobileConfirmation(Req r) {
        String mobile = StubServer.mobile(r.str("Mobile"));
        if (mobile == null) return fail("شماره تلفن همراه معتبر نیست");
        State.User u = r.state.ensureUser(mobile);
        if (u.password != null && !u.password.isEmpty()) return reply(true, "رمز عبور خود را وارد کنید", "2");
        String code = r.state.newCode(5);
        r.state.smsCodes.put(mobile, code);
        r.state.sendSms(mobile, "کد تایید شارژانه: " + code);
        return reply(true, "کد تایید به شماره " + mobile + " ارسال شد", "3");
    }

    /** {Mobile, Passkey, IMEI}: Passkey is the SMS code or the password; typ "10" on success. */
    static JSONObject registerOrLogin(Req r) throws JSONException {
        String mobile = StubServer.mobile(r.str("Mobile"));
        State.User u = mobile == null ? null : r.state.userByMobile(mobile);
        if (u == null) return fail("ابتدا شماره همراه خود را وارد کنید");
        String key = r.str("Passkey");
        String code = r.state.smsCodes.get(mobile);
        boolean right = !key.isEmpty() && (key.equals(code) || (u.password != null && key.equals(u.password)));
        if (!right) return fail("کد تایید یا رمز عبور اشتباه است");
        if (key.equals(code)) r.state.smsCodes.remove(mobile);
        u.imei = r.str("IMEI");
        JSONObject v = new JSONObject()
                .put("compl", r.state.clientCompJson(u))
                .put("login", r.state.loginJson(u))
                .put("comp_admin", r.state.compAdminJson(u))
                .put("ssid", r.state.newSession(u));
        return reply(true, v.toString(), "10");
    }

    /** {comp_id, all_cm}: the user's unpaid charges; all_cm 1 (or an unknown comp_id) = every complex. */
    static JSONObject payment(Req r) throws JSONException {
        State.User u = r.needUser();
        ChargeApi.billUser(r.state, u);
        State.Complex c = r.state.complex(r.str("comp_id"));
        String only = (c == null || r.str("all_cm").equals("1")) ? null : c.id;
        return ok(paymentValues(r.state, u, only));
    }

    /** PaymentData.dat: {payment_sum:{unread_message,current,amount_,remain,payment,wage}, payment_list:[...]}. */
    public static JSONObject paymentValues(State st, State.User u, String compId) throws JSONException {
        int[] now = todayYMD();
        int nowIdx = now[0] * 12 + now[1];
        long current = 0, old = 0;
        JSONArray list = new JSONArray();
        for (State.Charge ch : st.unpaidCharges(u.id, compId)) {
            long sum = ch.amount + ch.penalty;
            if (ch.year * 12 + ch.month >= nowIdx) current += sum; else old += sum;
            list.put(chargeJson(st, ch));
        }
        JSONObject sum = new JSONObject()
                .put("unread_message", String.valueOf(st.unreadCount(u.id)))
                .put("current", String.valueOf(current)).put("amount_", String.valueOf(old))
                .put("remain", String.valueOf(current + old)).put("payment", String.valueOf(current + old))
                .put("wage", "0");
        return new JSONObject().put("payment_sum", sum).put("payment_list", list);
    }

    /** One charge row as the member's screens read it (month/year JSON ints, amounts as text). */
    public static JSONObject chargeJson(State st, State.Charge ch) throws JSONException {
        State.Complex c = st.complex(ch.compId);
        State.Unit un = st.unit(ch.unitId);
        State.Block b = un == null ? null : st.block(un.blockId);
        return new JSONObject().put("id", ch.id).put("comp_id", ch.compId).put("comp_name", c == null ? "" : c.name)
                .put("unit_id", ch.unitId).put("title", ch.title).put("month", ch.month).put("year", ch.year)
                .put("bede", String.valueOf(ch.amount)).put("jarime", String.valueOf(ch.penalty))
                .put("jarime_name", ch.penaltyName).put("block", b == null ? "" : b.name)
                .put("unit", un == null ? "" : un.name).put("fadate", ch.date);
    }

    /** {comp_id,name,en_name,charge,logo,block,unit,Operation}: Operation ""/" " lists, new/edit/delete change. */
    static JSONObject addComp(Req r) throws JSONException {
        State.User u = r.needUser();
        State st = r.state;
        String op = r.str("Operation").toLowerCase();
        String name = r.str("name"), en = r.str("en_name");
        if (op.equals("new")) {
            long charge = r.num("charge", -1);
            int blocks = r.integer("block", -1), units = r.integer("unit", 1);
            if (name.isEmpty() || en.isEmpty()) return fail("نام و نام انگلیسی مجتمع را وارد کنید");
            if (!en.matches("[A-Za-z0-9_.\\-]+")) return fail("نام انگلیسی فقط می تواند حروف و ارقام لاتین باشد");
            if (st.complexByEnName(en) != null) return fail("این نام انگلیسی قبلا ثبت شده است");
            if (charge < 0) return fail("مبلغ شارژ ماهانه معتبر نیست");
            if (blocks < 1 || blocks > 100) return fail("تعداد بلوک معتبر نیست");
            st.addComplex(u, name, en, charge, blocks, Math.max(1, Math.min(units, 200)), "1");
        } else if (op.equals("edit") || op.equals("delete")) {
            State.Complex c = st.complex(r.str("comp_id"));
            if (c == null) return fail("مجتمع پیدا نشد");
            if (!u.id.equals(c.managerId)) return fail("فقط مدیر مجتمع این کار را می تواند انجام دهد");
            if (op.equals("delete")) st.deleteComplex(c.id);
            else {
                if (name.isEmpty() || en.isEmpty()) return fail("نام و نام انگلیسی مجتمع را وارد کنید");
                if (!en.matches("[A-Za-z0-9_.\\-]+")) return fail("نام انگلیسی فقط می تواند حروف و ارقام لاتین باشد");
                State.Complex other = st.complexByEnName(en);
                if (other != null && other != c) return fail("این نام انگلیسی قبلا ثبت شده است");
                c.name = name; c.enName = en;
            }
        } else if (!op.isEmpty()) {
            return fail("عملیات نامعتبر");
        }
        return ok(st.compAdminJson(u));
    }

    /** {name, famili, typ}: typ "get" returns the profile, "update" saves it and answers typ "3". */
    static JSONObject usersInfo(Req r) throws JSONException {
        State.User u = r.needUser();
        if (r.str("typ").equals("update")) {
            String name = r.str("name"), fam = r.has("famili") ? r.str("famili") : r.str("family");
            if (name.isEmpty() || fam.isEmpty()) return fail("نام و نام خانوادگی را وارد کنید");
            u.name = name; u.family = fam;
            return reply(true, r.state.loginJson(u), "3");
        }
        return ok(r.state.loginJson(u));
    }

    /** {amount, message, amres, msres}: debt and unread count; amres/msres "0" = changed, notify. */
    static JSONObject backgroundData(Req r) throws JSONException {
        State.User u = r.needUser();
        ChargeApi.billUser(r.state, u);
        long amount = r.state.debt(u.id), msgs = r.state.unreadCount(u.id);
        String amres = amount > 0 && amount != u.bgAmount ? "0" : "1";
        String msres = msgs > 0 && msgs != u.bgMessages ? "0" : "1";
        u.bgAmount = amount; u.bgMessages = msgs;
        return ok(new JSONObject().put("amount", String.valueOf(amount)).put("message", String.valueOf(msgs))
                .put("amres", amres).put("msres", msres));
    }

    /** Convenience for other files: the charges of a list of units. */
    public static List<State.Charge> chargesOfUnit(State st, String unitId) {
        List<State.Charge> l = new ArrayList<>();
        for (State.Charge c : st.charges) if (c.unitId.equals(unitId)) l.add(c);
        return l;
    }
}
