// Stand-in for the app's backend, which can't be had: a complex's debtors, a debtor's charges, and messages and SMS to debtors.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stub.StubServer.*;

/** /api/Comp/ debtor_member, edit_delete_insert_charge, SendSMSToAll, SendDebtorUnitSMS (Send_message is MessengerApi's). */
public final class DebtorApi {
    private DebtorApi() { }

    static void register(StubServer s) {
        s.route("/api/Comp/debtor_member/", DebtorApi::debtorMember);
        s.route("/api/Comp/edit_delete_insert_charge/", DebtorApi::editDeleteInsertCharge);
        s.route("/api/Comp/SendSMSToAll/", DebtorApi::sendSmsToAll);
        s.route("/api/Comp/SendDebtorUnitSMS/", DebtorApi::sendDebtorUnitSms);
    }

    /** {comp_id}: each unit that has charges, with its member and its charges ("riz"). */
    static JSONObject debtorMember(Req r) throws JSONException {
        State.Complex c = r.managedComplex();
        ChargeApi.bill(r.state, c);
        JSONArray a = new JSONArray();
        for (State.Unit u : r.state.unitsOf(c.id)) if (!AccountApi.chargesOfUnit(r.state, u.id).isEmpty()) a.put(memberJson(r.state, c, u));
        return ok(a);
    }

    /** The complex's unit by body "unit_id"; else Fail. */
    static State.Unit unit(Req r, State.Complex c) {
        State.Unit u = r.state.unit(r.str("unit_id"));
        if (u == null || !u.compId.equals(c.id)) throw new Fail("واحد پیدا نشد");
        return u;
    }

    /** Unpaid amount of a unit, penalties included. */
    static long debtOf(State st, State.Unit u) {
        long s = 0;
        for (State.Charge ch : AccountApi.chargesOfUnit(st, u.id)) if (!ch.paid) s += ch.amount + ch.penalty;
        return s;
    }

    /** One debtor as debtorActivity and DebtorBillActivity read it; "payed" is "True" for an unpaid charge. */
    static JSONObject memberJson(State st, State.Complex c, State.Unit u) throws JSONException {
        State.Block b = st.block(u.blockId);
        State.User m = st.userById(u.memberId);
        List<State.Charge> riz = AccountApi.chargesOfUnit(st, u.id);
        riz.sort((x, y) -> Integer.compare(x.year * 12 + x.month, y.year * 12 + y.month));
        JSONArray items = new JSONArray();
        for (State.Charge ch : riz) {
            items.put(obj("id", ch.id, "date", ch.date, "bede", String.valueOf(ch.amount), "title", ch.title,
                    "typ_charge", ch.typ, "year", String.valueOf(ch.year), "month", String.valueOf(ch.month),
                    "jarime", String.valueOf(ch.penalty), "payed", ch.paid ? "False" : "True", "jarime_name", ch.penaltyName,
                    "paydate", ch.payDate, "payment", String.valueOf(ch.paid ? ch.amount + ch.penalty : 0), "payId", ch.payId));
        }
        return obj("name", m == null ? "" : m.name, "famili", m == null ? "" : m.family, "phonnumber", m == null ? "" : m.mobile,
                "user_id", m == null ? "" : m.id, "unit_id", u.id, "unit_name", u.name, "unit_code", u.code,
                "block_Id", b.id, "block_id", b.id, "block_name", b.name, "block_text", b.text,
                "typ_", c.typ.equals("1") ? "1" : "2", "sum_bede", String.valueOf(debtOf(st, u)), "pay_code", u.code)
                .put("riz", items);
    }

    /** {command payed|edit|insert|delete, comp_id, unit_id, id, date, amount, title}: answers [the unit's debtor object]. */
    static JSONObject editDeleteInsertCharge(Req r) throws JSONException {
        State st = r.state;
        State.Complex c = r.managedComplex();
        State.Unit u = unit(r, c);
        String cmd = r.str("command");
        long amount = r.num("amount", -1);
        if (cmd.equals("insert")) {
            int[] d = parseDate(r.str("date"));
            if (d == null || d[1] < 1 || d[1] > 12) return fail("تاریخ معتبر نیست");
            if (amount <= 0) return fail("مبلغ معتبر نیست");
            String title = r.str("title");
            st.addCharge(u, title.isEmpty() ? "شارژ" : title, amount, d[0], d[1], fmt(d));
            if (u.memberId != null) st.notifyUser(u.memberId, st.countsNote(u.memberId));
        } else if (cmd.equals("payed") || cmd.equals("edit") || cmd.equals("delete")) {
            State.Charge ch = null;
            for (State.Charge x : st.charges) if (x.id.equals(r.str("id")) && x.unitId.equals(u.id)) ch = x;
            if (ch == null) return fail("شارژ پیدا نشد");
            if (ch.paid) return fail("این شارژ پرداخت شده است");
            if (cmd.equals("payed")) {
                int[] d = parseDate(r.str("date"));
                if (d == null || d[1] < 1 || d[1] > 12) return fail("تاریخ پرداخت معتبر نیست");
                ch.paid = true; ch.payDate = fmt(d); ch.payId = "mnp";
            } else if (cmd.equals("edit")) {
                if (amount <= 0) return fail("مبلغ معتبر نیست");
                ch.amount = amount;
                if (!r.str("title").isEmpty()) ch.title = r.str("title");
            } else st.charges.remove(ch);
        } else return fail("عملیات نامعتبر");
        return ok(new JSONArray().put(memberJson(st, c, u)));
    }

    /** {comp_id}: an SMS with its debt to the member of each unit that owes, paid from the complex's SMS credit. */
    static JSONObject sendSmsToAll(Req r) throws JSONException {
        State st = r.state;
        State.Complex c = r.managedComplex();
        ChargeApi.bill(st, c);
        List<String[]> sms = new ArrayList<>();          // {mobile, text}
        for (State.Unit u : st.unitsOf(c.id)) {
            State.User m = st.userById(u.memberId);
            long debt = debtOf(st, u);
            if (m == null || debt <= 0) continue;
            State.Block b = st.block(u.blockId);
            sms.add(new String[]{m.mobile, "سلام\nبدهی واحد " + u.name + " بلوک " + b.name + " " + c.name + ": " + debt
                    + " ریال\nلطفا نسبت به پرداخت آن اقدام نمایید."});
        }
        int n = sms.size();
        if (n == 0) return fail("بدهکاری با شماره همراه پیدا نشد");
        SmsCreditApi.pay(st, c.id, n, "پیامک به " + n + " بدهکار");
        for (String[] s : sms) st.sendSms(s[0], s[1]);
        return isOk("", "پیامک به " + n + " بدهکار ارسال شد");
    }

    /** {comp_id, unit_id, SMSMessage}: the text as SMS to the unit's member, paid from the complex's SMS credit. */
    static JSONObject sendDebtorUnitSms(Req r) {
        State st = r.state;
        State.Complex c = r.managedComplex();
        State.Unit u = unit(r, c);
        State.User m = st.userById(u.memberId);
        if (m == null) return fail("این واحد عضوی ندارد");
        String text = r.raw("SMSMessage").trim();
        if (text.isEmpty()) return fail("متن پیامک را وارد کنید");
        SmsCreditApi.pay(st, c.id, 1, "پیامک به 1 بدهکار");
        st.sendSms(m.mobile, text);
        return isOk("", "پیامک ارسال شد");
    }
}
