// Stand-in for the app's backend, which can't be had: a complex's settlement balance and checkout
// requests, its accounting (manual transactions plus paid charges) and the twelve-month income chart.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stub.StubServer.*;

/** /api/Comp/ endpoints: balance, CheckoutRequest, income, AddTransactions, chart_incom. */
public final class AccountingApi {
    private AccountingApi() { }

    /** A manager's request to be paid the charges the backend collected for the complex. */
    static final class Checkout { String id, compId, userId, date; long amount; }


    static void register(StubServer s) {
        s.route("/api/Comp/balance/", AccountingApi::balance);
        s.route("/api/Comp/CheckoutRequest/", AccountingApi::checkoutRequest);
        s.route("/api/Comp/income/", AccountingApi::income);
        s.route("/api/Comp/AddTransactions/", AccountingApi::addTransactions);
        s.route("/api/Comp/chart_incom/", AccountingApi::chartIncome);
    }

    /** Checkout requests (State keeps no list of them). */
    @SuppressWarnings("unchecked")
    static List<Checkout> checkouts(State st) {
        return (List<Checkout>) st.ext.computeIfAbsent("AccountingApi.checkouts", k -> new ArrayList<Checkout>());
    }

    /** yyyymmdd of a "yyyy/MM/dd" date, or -1 when it is not one. */
    static int dayKey(String date) {
        int[] d = parseDate(date == null ? "" : date);
        if (d == null || d[1] < 1 || d[1] > 12 || d[2] < 1 || d[2] > 31) return -1;
        return d[0] * 10000 + d[1] * 100 + d[2];
    }

    static List<State.Charge> paidCharges(State st, String compId) {
        List<State.Charge> l = new ArrayList<>();
        for (State.Charge c : st.charges) if (c.paid && c.compId.equals(compId)) l.add(c);
        return l;
    }

    /** Who paid a charge: the user of the paid payment holding it, else the unit's member. */
    static State.User payer(State st, State.Charge ch) {
        for (State.Payment p : st.payments) if (p.paid && p.chargeIds.contains(ch.id)) return st.userById(p.userId);
        State.Unit un = st.unit(ch.unitId);
        return un == null ? null : st.userById(un.memberId);
    }

    // ------------------------------------------------------------------ balance & checkout
    /** What the backend holds for the complex: its paid charges less the checkouts requested. */
    static long balanceOf(State st, String compId) {
        long b = 0;
        for (State.Charge c : paidCharges(st, compId)) b += c.amount + c.penalty;
        for (Checkout k : checkouts(st)) if (k.compId.equals(compId)) b -= k.amount;
        return b;
    }

    /** {comp_id, num}: the last num movements, oldest first, then a row holding the running balance. */
    static JSONObject balance(Req r) throws JSONException {
        State.Complex c = r.managedComplex();
        State st = r.state;
        int num = Math.max(1, r.integer("num", 5));
        List<JSONObject> rows = new ArrayList<>();
        for (State.Charge ch : paidCharges(st, c.id)) {
            State.Unit un = st.unit(ch.unitId);
            State.Block b = un == null ? null : st.block(un.blockId);
            String where = un == null ? "" : " بلوک " + (b == null ? "" : b.name) + " واحد " + un.name;
            rows.add(obj("title", ch.title + where, "pay_date", ch.payDate,
                    "pay", String.valueOf(ch.amount + ch.penalty), "reciving", "0"));
        }
        for (Checkout k : checkouts(st)) {
            if (k.compId.equals(c.id)) rows.add(obj("title", "درخواست تسویه حساب", "pay_date", k.date,
                    "pay", "0", "reciving", String.valueOf(k.amount)));
        }
        rows.sort(Comparator.comparingInt(o -> dayKey(o.optString("pay_date"))));
        JSONArray data = new JSONArray();
        for (JSONObject o : rows.subList(Math.max(0, rows.size() - num), rows.size())) data.put(o);
        long bal = balanceOf(st, c.id);
        data.put(obj("title", "مانده حساب", "pay_date", today(),
                "pay", String.valueOf(Math.max(bal, 0)), "reciving", String.valueOf(Math.max(-bal, 0))));
        return reply(true, "", "0").put("data", data);
    }

    /** {comp_id}: records a request to settle the whole balance. */
    static JSONObject checkoutRequest(Req r) {
        State.Complex c = r.managedComplex();
        long bal = balanceOf(r.state, c.id);
        if (bal <= 0) return fail("موجودی برای تسویه حساب وجود ندارد");
        Checkout k = new Checkout();
        k.id = r.state.nextId(); k.compId = c.id; k.userId = r.user.id; k.date = today(); k.amount = bal;
        checkouts(r.state).add(k);
        return isOk("", "درخواست تسویه حساب به مبلغ " + bal + " ریال ثبت شد");
    }

    // ------------------------------------------------------------------ accounting
    /** {comp_id, az, ta}: income/cost totals and rows between the two dates (both included). */
    static JSONObject income(Req r) throws JSONException {
        State.Complex c = r.managedComplex();
        State st = r.state;
        int from = dayKey(r.str("az")), to = dayKey(r.str("ta"));
        if (from < 0 || to < 0) return fail("تاریخ معتبر نیست");
        long in = 0, out = 0;
        List<JSONObject> rows = new ArrayList<>();
        for (State.Transaction t : st.transactions) {
            int k = dayKey(t.date);
            if (!t.compId.equals(c.id) || k < from || k > to) continue;
            if (t.typ == 1) in += t.amount; else out += t.amount;
            State.Unit un = st.unit(t.unitId);
            rows.add(item(st, t.id, t.title, t.date, t.typ, t.amount, t.editable, un, st.userById(t.userId), ""));
        }
        for (State.Charge ch : paidCharges(st, c.id)) {
            int k = dayKey(ch.payDate);
            if (k < from || k > to) continue;
            in += ch.amount + ch.penalty;
            rows.add(item(st, ch.id, ch.title, ch.payDate, 1, ch.amount + ch.penalty, false, st.unit(ch.unitId), payer(st, ch), ch.date));
        }
        rows.sort(Comparator.comparingInt(o -> -dayKey(o.optString("pay_date"))));
        JSONObject sum = obj("income", String.valueOf(in), "cost", String.valueOf(out));
        return isOk(new JSONObject().put("sum_income_amount", sum).put("income_Items", new JSONArray(rows)), "");
    }

    /** One income_Items row; typ 1 puts the amount under pay (income), typ 2 under reciving (cost). */
    static JSONObject item(State st, String id, String title, String date, int typ, long amount, boolean editable,
                           State.Unit un, State.User u, String chargeDate) {
        State.Block b = un == null ? null : st.block(un.blockId);
        return obj("id", id, "title", title, "pay_date", date, "fa_pay_date", date, "fa_charge_date", chargeDate,
                "pay", typ == 1 ? String.valueOf(amount) : "0", "reciving", typ == 1 ? "0" : String.valueOf(amount),
                "editable", editable ? "1" : "0", "typ", String.valueOf(typ),
                "block_name", b == null ? "" : b.name, "unit_name", un == null ? "" : un.name,
                "name", u == null ? "" : u.name, "famili", u == null ? "" : u.family, "Mobile", u == null ? "" : u.mobile);
    }

    /** {comp_id, DeleteId} deletes; {comp_id, date, amount, typ, title, EditId} adds ("" id) or edits.
     *  An edit keeps the row's type (the app hides the type choice when editing). */
    static JSONObject addTransactions(Req r) {
        State.Complex c = r.managedComplex();
        State st = r.state;
        String del = r.str("DeleteId"), edit = r.str("EditId");
        if (!del.isEmpty()) {
            State.Transaction t = transaction(st, c.id, del);
            st.transactions.remove(t);
            return isOk("تراکنش حذف شد", "تراکنش حذف شد");
        }
        String title = r.str("title");
        long amount = r.num("amount", -1);
        int typ = r.integer("typ", 0);
        if (title.isEmpty()) return fail("عنوان تراکنش را وارد کنید");
        if (dayKey(r.str("date")) < 0) return fail("تاریخ معتبر نیست");
        if (amount <= 0) return fail("مبلغ تراکنش معتبر نیست");
        State.Transaction t;
        if (edit.isEmpty()) {
            if (typ != 1 && typ != 2) return fail("نوع تراکنش معتبر نیست");
            t = new State.Transaction();
            t.id = st.nextId(); t.compId = c.id; t.typ = typ; t.userId = r.user.id;
            st.transactions.add(t);
        } else {
            t = transaction(st, c.id, edit);
        }
        t.title = title; t.amount = amount; t.date = fmt(parseDate(r.str("date")));
        return isOk(edit.isEmpty() ? "تراکنش ثبت شد" : "تراکنش ویرایش شد", "");
    }

    /** An editable transaction of the complex, else Fail. */
    static State.Transaction transaction(State st, String compId, String id) {
        for (State.Transaction t : st.transactions) {
            if (!t.id.equals(id) || !t.compId.equals(compId)) continue;
            if (!t.editable) throw new Fail("این تراکنش امکان ویرایش ندارد");
            return t;
        }
        throw new Fail("تراکنش پیدا نشد");
    }

    // ------------------------------------------------------------------ chart
    /** {comp_id}: income and cost of the last twelve solar months, oldest first, date "yyyy-MM". */
    static JSONObject chartIncome(Req r) {
        State.Complex c = r.managedComplex();
        State st = r.state;
        int[] now = todayYMD();
        int last = now[0] * 12 + now[1] - 1;
        long[] in = new long[12], out = new long[12];
        for (State.Transaction t : st.transactions) {
            int i = monthIndex(t.date, last);
            if (t.compId.equals(c.id) && i >= 0) { if (t.typ == 1) in[i] += t.amount; else out[i] += t.amount; }
        }
        for (State.Charge ch : paidCharges(st, c.id)) {
            int i = monthIndex(ch.payDate, last);
            if (i >= 0) in[i] += ch.amount + ch.penalty;
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < 12; i++) {
            int m = last - 11 + i;
            data.put(obj("date", String.format(java.util.Locale.ROOT, "%04d-%02d", m / 12, m % 12 + 1),
                    "income", String.valueOf(in[i]), "cost", String.valueOf(out[i])));
        }
        return isOk(data, "");
    }

    /** Position 0..11 of a date's month among the twelve ending at month index last, or -1. */
    static int monthIndex(String date, int last) {
        int[] d = parseDate(date == null ? "" : date);
        if (d == null) return -1;
        int i = d[0] * 12 + d[1] - 1 - (last - 11);
        return i >= 0 && i < 12 ? i : -1;
    }
}
