// Stand-in for the app's backend, which can't be had: a complex's SMS credit, its purchase, and a
// plain bank stand-in page for that purchase (unpaid until a test's own call marks it paid).
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import static stub.StubServer.*;

/** /api/SMS/ endpoints TransactionsList and paySMS; /stub/smsbank (the bank page) and /stub/smsbank/pay. */
public final class SmsCreditApi {
    private SmsCreditApi() { }

    /** An SMS credit purchase waiting at the bank. */
    static final class Purchase { String authority, compId, userId, time; long amount; boolean paid; }

    /** Purchases by authority, per server state (State keeps no list of them). */
    private static final Map<State, Map<String, Purchase>> PURCHASES = Collections.synchronizedMap(new WeakHashMap<>());

    static void register(StubServer s) {
        s.route("/api/SMS/TransactionsList/", SmsCreditApi::transactionsList);
        s.route("/api/SMS/paySMS/", SmsCreditApi::paySms);
        s.route("/stub/smsbank", SmsCreditApi::bankPage);
        s.route("/stub/smsbank/pay", SmsCreditApi::bankPay);
    }

    static Map<String, Purchase> purchases(State st) {
        return PURCHASES.computeIfAbsent(st, k -> new LinkedHashMap<>());
    }

    /** {comp_id}: Data {remain, smsprice, data:[{title, date, amount}]}, newest first; amounts are JSON ints. */
    static JSONObject transactionsList(Req r) throws JSONException {
        State.Complex c = r.managedComplex();
        State st = r.state;
        JSONArray rows = new JSONArray();
        for (int i = st.smsTx.size() - 1; i >= 0; i--) {
            State.SmsTx t = st.smsTx.get(i);
            if (t.compId.equals(c.id))
                rows.put(new JSONObject().put("title", t.title).put("date", t.date).put("amount", (int) t.amount));
        }
        long remain = st.smsCredit.getOrDefault(c.id, 0L);
        return isOk(new JSONObject().put("remain", (int) remain).put("smsprice", (int) st.smsPrice).put("data", rows), "");
    }

    /** {comp_id, amount}: starts a purchase; Data is the bank page's address. */
    static JSONObject paySms(Req r) {
        State.Complex c = r.managedComplex();
        long amount = r.num("amount", -1);
        if (amount <= 0) return fail("مبلغ معتبر نیست");
        Purchase p = new Purchase();
        p.authority = r.state.newCode(12); p.compId = c.id; p.userId = r.user.id; p.amount = amount;
        p.time = today() + " " + nowTime();
        purchases(r.state).put(p.authority, p);
        return isOk(r.server.address() + "/stub/smsbank?authority=" + p.authority, "انتقال به درگاه بانک");
    }

    /** The bank page: {authority} -> whether that purchase is paid. */
    static JSONObject bankPage(Req r) throws JSONException {
        Purchase p = purchase(r);
        return reply(p.paid, p.paid ? "پرداخت شده" : "پرداخت نشده", "0")
                .put("authority", p.authority).put("amount", p.amount).put("paid", p.paid);
    }

    /** A test's own call paying at the bank: {authority} -> paid, and the complex is credited. */
    static JSONObject bankPay(Req r) throws JSONException {
        Purchase p = purchase(r);
        if (p.paid) return fail("این پرداخت قبلا انجام شده است");
        p.paid = true;
        State st = r.state;
        st.smsCredit.put(p.compId, st.smsCredit.getOrDefault(p.compId, 0L) + p.amount);
        State.SmsTx t = new State.SmsTx();
        t.id = st.nextId(); t.compId = p.compId; t.title = "خرید اعتبار پیامک"; t.date = today(); t.amount = p.amount;
        st.smsTx.add(t);
        return bankPage(r);
    }

    static Purchase purchase(Req r) {
        Purchase p = purchases(r.state).get(r.str("authority"));
        if (p == null) throw new Fail("تراکنش پیدا نشد");
        return p;
    }
}
