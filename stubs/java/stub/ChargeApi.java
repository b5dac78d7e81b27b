// Stand-in for the app's backend, which can't be had: a complex's monthly charge periods and the monthly charging of its units.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static stub.StubServer.*;

/** /api/Comp/ endpoints: Charge_yearList, ChargeSetting. Each period charges every unit of its complex
 *  once a month from its first month to its last, up to the current month. */
public final class ChargeApi {
    private ChargeApi() { }

    /** Charge kinds: 1 per unit, 2 per square metre, 3 per person, 4 per parking place. */
    public static final class Period {
        public String id, compId, typ, year, from, to, title;
        public long amount;
        public int first, last;                  // year * 12 + month - 1
    }

    static void register(StubServer s) {
        s.route("/api/Comp/Charge_yearList/", ChargeApi::yearListReply);
        s.route("/api/Comp/ChargeSetting/", ChargeApi::chargeSetting);
    }

    @SuppressWarnings("unchecked")
    public static List<Period> periods(State st) {
        return (List<Period>) st.ext.computeIfAbsent("ChargeApi.periods", k -> new ArrayList<Period>());
    }

    /** "period id|unit id|month index" -> id of the charge it made (kept after a manual delete). */
    @SuppressWarnings("unchecked")
    private static Map<String, String> issued(State st) {
        return (Map<String, String>) st.ext.computeIfAbsent("ChargeApi.issued", k -> new HashMap<String, String>());
    }

    /** {comp_id, typ "a"}: the periods of the four kinds by year. */
    static JSONObject yearListReply(Req r) throws JSONException {
        State.Complex c = r.managedComplex();
        bill(r.state, c);
        return ok(yearList(r.state, c));
    }

    /** [{typ, ylist:[{year, set_:[{from_dt,to_dt,charge,title,id}]}]}]; the current year comes first. */
    static JSONArray yearList(State st, State.Complex c) throws JSONException {
        String now = String.valueOf(todayYMD()[0]);
        JSONArray a = new JSONArray();
        for (int t = 1; t <= 4; t++) {
            String typ = String.valueOf(t);
            TreeSet<String> years = new TreeSet<>(java.util.Collections.reverseOrder());
            for (Period p : periods(st)) if (p.compId.equals(c.id) && p.typ.equals(typ) && !p.year.equals(now)) years.add(p.year);
            List<String> order = new ArrayList<>();
            order.add(now);
            order.addAll(years);
            JSONArray ylist = new JSONArray();
            for (String y : order) {
                List<Period> set = new ArrayList<>();
                for (Period p : periods(st)) if (p.compId.equals(c.id) && p.typ.equals(typ) && p.year.equals(y)) set.add(p);
                set.sort((x, z) -> Integer.compare(x.first, z.first));
                ylist.put(new JSONObject().put("year", y).put("set_", array(set, p -> obj("from_dt", p.from, "to_dt", p.to,
                        "charge", String.valueOf(p.amount), "title", p.title, "id", p.id))));
            }
            a.put(new JSONObject().put("typ", typ).put("ylist", ylist));
        }
        return a;
    }

    /** {comp_id, typ, year, from1,to1,amount1,title1,id1, from2,...,id2}: an empty row with an id removes
     *  that period; a row with an id changes it (its unpaid charges are made again); else a new period. */
    static JSONObject chargeSetting(Req r) throws JSONException {
        State st = r.state;
        State.Complex c = r.managedComplex();
        String typ = r.str("typ");
        if (!typ.matches("[1-4]")) return fail("نوع شارژ معتبر نیست");
        int year = r.integer("year", 0);
        if (year < 1300) year = todayYMD()[0];
        Period[] rows = new Period[3];
        Period[] old = new Period[3];
        boolean[] drop = new boolean[3];
        for (int n = 1; n <= 2; n++) {
            String id = r.str("id" + n), from = r.str("from" + n), to = r.str("to" + n), title = r.str("title" + n);
            String amountText = r.str("amount" + n);
            if (!id.isEmpty()) {
                for (Period p : periods(st)) if (p.id.equals(id) && p.compId.equals(c.id)) old[n] = p;
                if (old[n] == null) return fail("دوره " + n + " پیدا نشد");
            }
            if (from.isEmpty() && to.isEmpty() && amountText.isEmpty() && title.isEmpty()) { drop[n] = true; continue; }
            Integer a = monthIndex(from, year), b = monthIndex(to, year);
            long amount = parseLong(amountText, -1);
            if (a == null || b == null) return fail("تاریخ شروع و پایان دوره " + n + " معتبر نیست");
            if (a > b) return fail("پایان دوره " + n + " پیش از شروع آن است");
            if (amount <= 0) return fail("مبلغ دوره " + n + " معتبر نیست");
            if (title.isEmpty()) return fail("عنوان دوره " + n + " را وارد کنید");
            Period p = new Period();
            p.compId = c.id; p.typ = typ; p.year = String.valueOf(year); p.from = from; p.to = to; p.title = title;
            p.amount = amount; p.first = a; p.last = b;
            rows[n] = p;
        }
        for (int n = 1; n <= 2; n++) {
            if (rows[n] == null) continue;
            if (rows[3 - n] != null && n == 1 && overlap(rows[1], rows[2])) return fail("دوره ها هم پوشانی دارند");
            for (Period p : periods(st))
                if (p.compId.equals(c.id) && p.typ.equals(typ) && p != old[1] && p != old[2] && overlap(p, rows[n]))
                    return fail("دوره " + n + " با دوره «" + p.title + "» هم پوشانی دارد");
        }
        for (int n = 1; n <= 2; n++) {
            if (old[n] != null) {
                unbill(st, old[n]);
                if (drop[n]) periods(st).remove(old[n]);
                else { rows[n].id = old[n].id; periods(st).set(periods(st).indexOf(old[n]), rows[n]); }
            } else if (rows[n] != null) {
                rows[n].id = st.nextId();
                periods(st).add(rows[n]);
            }
        }
        bill(st, c);
        return ok(yearList(st, c));
    }

    private static boolean overlap(Period a, Period b) { return a.first <= b.last && b.first <= a.last; }

    /** "1403/02/01", "1403/02" or a month number of the given year -> year * 12 + month - 1, or null. */
    static Integer monthIndex(String s, int year) {
        String t = digits(s).trim();
        int y = year, m;
        if (t.matches("\\d{1,2}")) m = Integer.parseInt(t);
        else if (t.matches("\\d{4}[/\\-]\\d{1,2}([/\\-]\\d{1,2})?")) {
            String[] p = t.split("[/\\-]");
            y = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]);
            if (p.length == 3 && (Integer.parseInt(p[2]) < 1 || Integer.parseInt(p[2]) > jalaliMonthLength(y, Math.max(1, Math.min(m, 12))))) return null;
        } else return null;
        return m < 1 || m > 12 ? null : y * 12 + m - 1;
    }

    /** A unit's monthly amount under a period, by its kind; 0 = not charged. */
    static long unitAmount(Period p, State.Unit u) {
        if (u.exemption) return 0;
        switch (p.typ) {
            case "2": return p.amount * parseLong(u.meter, 0);
            case "3": return p.amount * parseLong(u.persons, 0);
            case "4": return p.amount * parseLong(u.parking, 0);
            default: return p.amount;
        }
    }

    /** Charges each unit of the complex for every month of its periods up to now that it was not yet charged;
     *  each member who got a new charge is notified of their debt. */
    public static void bill(State st, State.Complex c) throws JSONException {
        int[] today = todayYMD();
        int now = today[0] * 12 + today[1] - 1;
        Map<String, String> done = issued(st);
        Set<String> charged = new LinkedHashSet<>();
        for (Period p : periods(st)) {
            if (!p.compId.equals(c.id)) continue;
            for (int i = p.first; i <= Math.min(p.last, now); i++) {
                for (State.Unit u : st.unitsOf(c.id)) {
                    String key = p.id + "|" + u.id + "|" + i;
                    long amount = unitAmount(p, u);
                    if (amount <= 0 || done.containsKey(key)) continue;
                    int y = i / 12, m = i % 12 + 1;
                    State.Charge ch = st.addCharge(u, p.title, amount, y, m, fmt(new int[]{y, m, 1}));
                    ch.typ = p.typ;
                    done.put(key, ch.id);
                    if (u.memberId != null) charged.add(u.memberId);
                }
            }
        }
        for (String m : charged) st.notifyUser(m, st.countsNote(m));
    }

    /** Bills each complex where the user holds a unit, as the manager's endpoints bill theirs. */
    public static void billUser(State st, State.User u) throws JSONException {
        Set<String> comps = new LinkedHashSet<>();
        for (State.Unit un : st.unitsOfUser(u.id)) if (comps.add(un.compId)) bill(st, st.complex(un.compId));
    }

    /** Takes back the unpaid charges that a period made, so that they are made again from its new values. */
    private static void unbill(State st, Period p) {
        for (Iterator<Map.Entry<String, String>> it = issued(st).entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (!e.getKey().startsWith(p.id + "|")) continue;
            State.Charge ch = null;
            for (State.Charge x : st.charges) if (x.id.equals(e.getValue())) ch = x;
            if (ch != null && !ch.paid) { st.charges.remove(ch); it.remove(); }
        }
    }
}
