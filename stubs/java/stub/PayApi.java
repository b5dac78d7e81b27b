// Stand-in for the app's backend, which can't be had: a member's charge history and online payment,
// plus a plain stand-in for the bank's payment page (the bank is a billing service).
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.*;

import static stub.StubServer.*;

/** /api/Account/ endpoints charge_history, PayBank (Pay_address), Callback; the bank page /stub/bank
 *  (also SmsCreditApi's) and its test-only /stub/bank/pay. */
public final class PayApi {
    private PayApi() { }

    /** The URI the manifest routes to CallbackActivity; the bank page sends the browser there. */
    static final String CALLBACK_URI = "charjane://callback";

    static void register(StubServer s) {
        s.route("/api/Account/charge_history/", PayApi::chargeHistory);
        s.route("/api/Account/PayBank/", PayApi::payBank);
        s.route("/api/Account/Callback/", PayApi::callback);
        s.route("/stub/bank", PayApi::bankPage);
        s.route("/stub/bank/pay", PayApi::bankPay);
    }

    /** {default_}: every charge of the user's current units, newest period first. */
    static JSONObject chargeHistory(Req r) throws JSONException {
        State.User u = r.needUser();
        State st = r.state;
        ChargeApi.billUser(st, u);
        List<State.Charge> l = st.chargesOfUser(u.id, null);
        l.sort((a, b) -> Integer.compare(b.year * 12 + b.month, a.year * 12 + a.month));
        JSONArray a = new JSONArray();
        for (State.Charge ch : l) {
            State.Complex c = st.complex(ch.compId);
            a.put(new JSONObject().put("id", ch.id).put("ReadyToPay", !ch.paid).put("title", ch.title)
                    .put("bedehi", ch.amount).put("jarime", ch.penalty).put("month", ch.month).put("year", ch.year)
                    .put("comp_name", c == null ? "" : c.name).put("faDate", ch.date)
                    .put("jarime_name", ch.penaltyName).put("pay_date", ch.payDate));
        }
        return ok(a);
    }

    /** {comp_id, amount, sc}: records a payment and answers the bank page's url with its time and number. */
    static JSONObject payBank(Req r) throws JSONException {
        State.User u = r.needUser();
        long amount = r.num("amount", -1);
        if (amount <= 0) return fail("مبلغ پرداخت معتبر نیست");
        State.Complex c = r.state.complex(r.str("comp_id"));
        State.Payment p = new State.Payment();
        p.authority = r.state.newCode(12);
        p.userId = u.id;
        p.compId = c == null ? "" : c.id;
        p.amount = amount;
        p.number = r.state.nextId();
        p.time = today() + " " + nowTime();
        r.state.payments.add(p);
        return ok(new JSONObject().put("date_time", p.time).put("pay_number", p.number)
                .put("url", r.server.address() + "/stub/bank?tkl=" + p.authority));
    }

    /** {Authority}: asks the bank about the payment; a paid one settles the user's charges, oldest first. */
    static JSONObject callback(Req r) throws JSONException {
        State.User u = r.needUser();
        State.Payment p = payment(r.state, r.str("Authority"));
        if (p == null || !p.userId.equals(u.id)) return fail("پرداخت پیدا نشد");
        if (!p.paid && bankPaid(r.state).contains(p.authority)) {
            p.paid = true;
            p.payTime = today() + " " + nowTime();
            settle(r.state, p);
        }
        return ok(new JSONObject().put("Amount", String.valueOf(p.amount))
                .put("date_time", p.paid ? p.payTime : p.time).put("Authority", p.authority)
                .put("status", p.paid ? "success" : "unpaid"));
    }

    /** Marks the payment's charges paid, oldest period first; a charge only partly covered is split. */
    static void settle(State st, State.Payment p) {
        List<State.Charge> due = st.unpaidCharges(p.userId, p.compId.isEmpty() ? null : p.compId);
        due.sort(Comparator.comparingInt(ch -> ch.year * 12 + ch.month));
        long left = p.amount;
        for (State.Charge ch : due) {
            if (left <= 0) break;
            long sum = ch.amount + ch.penalty;
            if (left < sum) {
                State.Charge part = st.addCharge(st.unit(ch.unitId), ch.title, 0, ch.year, ch.month, ch.date);
                part.penaltyName = ch.penaltyName; part.typ = ch.typ;
                part.penalty = Math.min(left, ch.penalty);
                part.amount = left - part.penalty;
                ch.penalty -= part.penalty;
                ch.amount -= part.amount;
                ch = part;
                sum = left;
            }
            ch.paid = true;
            ch.payDate = today();
            ch.payId = p.authority;
            p.chargeIds.add(ch.id);
            left -= sum;
        }
    }

    /** The bank's page (GET ?tkl=): takes no card, just sends the browser back to the app (a charge
     *  payment's; an SMS credit purchase's page sends it nowhere). */
    static JSONObject bankPage(Req r) throws JSONException {
        State.Payment p = payment(r.state, atBank(r));
        return p == null ? ok("") : ok("").put("redirect", CALLBACK_URI + "?tkl=" + p.authority);
    }

    /** {tkl}: a test's own call, standing for the payer finishing at the bank; the bank then answers paid. */
    static JSONObject bankPay(Req r) {
        bankPaid(r.state).add(atBank(r));
        return ok("");
    }

    /** The {tkl} of a charge payment or an SMS credit purchase sent to the bank; else Fail. */
    static String atBank(Req r) {
        String tkl = r.str("tkl");
        if (payment(r.state, tkl) == null && !SmsCreditApi.purchases(r.state).containsKey(tkl)) throw new Fail("پرداخت پیدا نشد");
        return tkl;
    }

    static State.Payment payment(State st, String authority) {
        for (State.Payment p : st.payments) if (p.authority.equals(authority)) return p;
        return null;
    }

    /** Authorities the bank stand-in has been told are paid. */
    @SuppressWarnings("unchecked")
    static Set<String> bankPaid(State st) {
        return (Set<String>) st.ext.computeIfAbsent("PayApi.bankPaid", k -> new HashSet<String>());
    }
}
