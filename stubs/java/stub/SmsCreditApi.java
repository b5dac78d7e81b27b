// Stand-in for the app's backend, which can't be had: a complex's SMS credit and its purchase at the
// bank stand-in of PayApi (unpaid until a test's own call marks it paid).
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static stub.StubServer.*;

/** /api/SMS/ endpoints TransactionsList and paySMS. */
public final class SmsCreditApi {
    private SmsCreditApi() { }

    /** An SMS credit purchase sent to the bank; paid once it is credited. */
    static final class Purchase { String authority, compId, userId, time; long amount; boolean paid; }

    static void register(StubServer s) {
        s.route("/api/SMS/TransactionsList/", SmsCreditApi::transactionsList);
        s.route("/api/SMS/paySMS/", SmsCreditApi::paySms);
    }

    /** Purchases by authority (State keeps no list of them). */
    @SuppressWarnings("unchecked")
    static Map<String, Purchase> purchases(State st) {
        return (Map<String, Purchase>) st.ext.computeIfAbsent("SmsCreditApi.purchases", k -> new LinkedHashMap<String, Purchase>());
    }

    /** {comp_id}: Data {remain, smsprice, data:[{title, date, amount}]}, newest first; amounts are JSON ints. */
    static JSONObject transactionsList(Req r) throws JSONException {
        State.Complex c = r.managedComplex();
        State st = r.state;
        long remain = credit(st, c.id);
        JSONArray rows = new JSONArray();
        for (int i = st.smsTx.size() - 1; i >= 0; i--) {
            State.SmsTx t = st.smsTx.get(i);
            if (t.compId.equals(c.id))
                rows.put(new JSONObject().put("title", t.title).put("date", t.date).put("amount", (int) t.amount));
        }
        return isOk(new JSONObject().put("remain", (int) remain).put("smsprice", (int) st.smsPrice).put("data", rows), "");
    }

    /** {comp_id, amount}: starts a purchase; Data is the address of PayApi's bank page. */
    static JSONObject paySms(Req r) {
        State.Complex c = r.managedComplex();
        long amount = r.num("amount", -1);
        if (amount <= 0) return fail("مبلغ معتبر نیست");
        Purchase p = new Purchase();
        p.authority = r.state.newCode(12); p.compId = c.id; p.userId = r.user.id; p.amount = amount;
        p.time = today() + " " + nowTime();
        purchases(r.state).put(p.authority, p);
        return isOk(r.server.address() + "/stub/bank?tkl=" + p.authority, "انتقال به درگاه بانک");
    }

    /** The complex's credit, once its purchases that the bank now says are paid are credited. */
    static long credit(State st, String compId) {
        for (Purchase p : purchases(st).values()) {
            if (p.paid || !p.compId.equals(compId) || !PayApi.bankPaid(st).contains(p.authority)) continue;
            p.paid = true;
            book(st, p.compId, "خرید اعتبار پیامک", p.amount);
        }
        return st.smsCredit.getOrDefault(compId, 0L);
    }

    /** Books the cost of count SMS (smsPrice each) against the complex's credit; Fail when the credit is short. */
    static void pay(State st, String compId, int count, String title) {
        long cost = st.smsPrice * count;
        if (cost > credit(st, compId)) throw new Fail("اعتبار پیامک کافی نیست");
        book(st, compId, title, -cost);
    }

    /** Adds amount (a cost is negative) to the complex's credit, with a row in its SMS transactions. */
    static void book(State st, String compId, String title, long amount) {
        st.smsCredit.put(compId, st.smsCredit.getOrDefault(compId, 0L) + amount);
        State.SmsTx t = new State.SmsTx();
        t.id = st.nextId(); t.compId = compId; t.title = title; t.date = today(); t.amount = amount;
        st.smsTx.add(t);
    }
}
