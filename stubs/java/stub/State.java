// Stand-in for the app's backend, which can't be had: the one in-memory model of the whole stub server.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;

/**
 * All backend data lives here. Public fields are plain lists/maps; StubServer runs every handler
 * while holding this object's monitor, and the helper methods are synchronized, so handlers may
 * read and change the lists directly. Ids are strings from {@link #nextId()}.
 */
public final class State {

    // ------------------------------------------------------------------ entities
    public static final class User {
        public String id, mobile, password, name = "", family = "", role = "user", imei = "";
        public long bgAmount = -1, bgMessages = -1;   // last values reported by BackgroundData
    }
    public static final class Complex {
        public String id, name, enName, typ = "1", managerId, created;   // typ "1" building, "2" fund
        public long charge;
        public int blockCount;
    }
    public static final class Block { public String id, compId, name, text; }
    public static final class Unit {
        public String id, compId, blockId, name, code = "", memberId;   // memberId = user id or null
        public String meter = "0", persons = "1", parking = "0", elevator = "0", title = "";
        public long chargeShare;                 // unit-specific monthly charge, 0 = complex default
        public boolean exemption, blank;
    }
    /** memberTyp: 1 current, 2 new request, 3 blacklisted, 4 invited. condition (as the app shows it):
     *  1 inactive, 2 member, 3 invited by manager, 4 waiting for the manager. */
    public static final class Membership {
        public String id, userId, compId, unitId = "", memberTyp, condition, created;
        public boolean editable;
    }
    public static final class Assistant {
        public String compId, userId;
        public int access;                       // 0..10 (spinner position)
        public String member = "0", charge = "0"; // 1 view, 2 edit, 3 both
    }
    public static final class Charge {
        public String id, compId, unitId, title = "", date = "", payDate = "", payId = "", penaltyName = "", typ = "1";
        public long amount, penalty;
        public int year, month;                  // solar year/month of the period
        public boolean paid;
    }
    public static final class Payment {
        public String authority, userId, compId = "", time, number, payTime = "";
        public long amount;
        public boolean paid;
        public List<String> chargeIds = new ArrayList<>();
    }
    public static final class Message {
        public String id, fromId, toId, text, time, readTime = "";
        public boolean read;
    }
    public static final class ServiceRequest { public String id, userId, compId = "", code, time, status = "0"; }
    public static final class Instalment {
        public String date, title = "", payDate = "", delay = "0", result = "";
        public long amount;
    }
    public static final class Loan {
        public String id, userId, compId, date, num;
        public long amount;
        public List<Instalment> instalments = new ArrayList<>();
    }
    public static final class Deposit { public String title = "", payDate = ""; public long amount; }
    public static final class Account {
        public String id, userId, compId, code;
        public List<Deposit> deposits = new ArrayList<>();
    }
    /** Accounting row of a complex: typ 1 income, 2 cost. */
    public static final class Transaction {
        public String id, compId, date, title = "", unitId = "", userId = "";
        public long amount;
        public int typ;
        public boolean editable = true;
    }
    /** SMS credit movement of a complex (rial): positive = bought, negative = spent. */
    public static final class SmsTx { public String id, compId, title, date; public long amount; }
    /** Rows the manager's phone should send. */
    public static final class Outbox { public String id, compId, phone, text, time; public boolean sent; }
    public static final class Elevator {
        public String id, compId, title = "", repairmanId, nationcode = "", weight = "", capacity = "", address = "", description = "";
        public int day;                          // solar day of month the service is due; 0 = every day
    }
    public static final class ElevatorService {
        public String id, elevatorId, compId, repairmanId, date, time, data = "", description = "";
    }
    public static final class Sms { public String to, from, text, time; }

    // ------------------------------------------------------------------ tables
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> sessions = new HashMap<>();          // token -> user id
    public final Map<String, String> smsCodes = new HashMap<>();          // mobile -> pending code
    public final Map<String, Complex> complexes = new LinkedHashMap<>();
    public final List<Block> blocks = new ArrayList<>();
    public final List<Unit> units = new ArrayList<>();
    public final List<Membership> memberships = new ArrayList<>();
    public final List<Assistant> assistants = new ArrayList<>();
    public final List<Charge> charges = new ArrayList<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<ServiceRequest> serviceRequests = new ArrayList<>();
    public JSONArray services = new JSONArray();                          // catalogue from the seed
    public final List<Loan> loans = new ArrayList<>();
    public final List<Account> accounts = new ArrayList<>();
    public final List<Transaction> transactions = new ArrayList<>();
    public final Map<String, Long> smsCredit = new HashMap<>();           // comp id -> rial
    public final List<SmsTx> smsTx = new ArrayList<>();
    public long smsPrice = 150;                                           // rial per message
    public final List<Outbox> outbox = new ArrayList<>();
    public final Map<String, JSONObject> monthlySms = new HashMap<>();    // comp id -> setting
    public final List<Elevator> elevators = new ArrayList<>();
    public final List<ElevatorService> elevatorServices = new ArrayList<>();
    public final List<Sms> smsLog = new ArrayList<>();
    /** Free room for other endpoint files (key by your file name). */
    public final Map<String, Object> ext = new HashMap<>();

    private long idCounter = 5000;
    private final SecureRandom rnd = new SecureRandom();

    public synchronized String nextId() { return String.valueOf(++idCounter); }

    public synchronized String newCode(int digits) {
        StringBuilder b = new StringBuilder();
        b.append(1 + rnd.nextInt(9));
        while (b.length() < digits) b.append(rnd.nextInt(10));
        return b.toString();
    }

    // ------------------------------------------------------------------ users & sessions
    public synchronized User userById(String id) { return id == null ? null : users.get(id); }

    public synchronized User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    public synchronized User userByToken(String token) {
        return token == null ? null : userById(sessions.get(token.trim()));
    }

    /** The user with this mobile, created (role "user", no password) when new. */
    public synchronized User ensureUser(String mobile) {
        User u = userByMobile(mobile);
        if (u == null) {
            u = new User();
            u.id = nextId();
            u.mobile = mobile;
            users.put(u.id, u);
        }
        return u;
    }

    public synchronized String newSession(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        sessions.put(t, u.id);
        return t;
    }

    public static boolean hasRole(User u, String role) {
        return Arrays.asList(u.role.split("\\|")).contains(role);
    }

    public static void addRole(User u, String role) {
        if (!hasRole(u, role)) u.role = u.role.isEmpty() ? role : u.role + "|" + role;
    }

    public static void removeRole(User u, String role) {
        List<String> l = new ArrayList<>(Arrays.asList(u.role.split("\\|")));
        l.remove(role);
        u.role = l.isEmpty() ? "user" : String.join("|", l);
    }

    public static String fullName(User u) { return u == null ? "" : (u.name + " " + u.family).trim(); }

    // ------------------------------------------------------------------ complexes
    public synchronized Complex complex(String id) { return id == null ? null : complexes.get(id.trim()); }

    public synchronized Complex complexByEnName(String en) {
        for (Complex c : complexes.values()) if (c.enName.equalsIgnoreCase(en.trim())) return c;
        return null;
    }

    public synchronized Assistant assistant(String compId, String userId) {
        for (Assistant a : assistants) if (a.compId.equals(compId) && a.userId.equals(userId)) return a;
        return null;
    }

    /** Manager or assistant of the complex. */
    public synchronized boolean canManage(String userId, String compId) {
        Complex c = complex(compId);
        return c != null && (userId.equals(c.managerId) || assistant(compId, userId) != null);
    }

    public synchronized List<Complex> managedComplexes(String userId) {
        List<Complex> l = new ArrayList<>();
        for (Complex c : complexes.values()) if (canManage(userId, c.id)) l.add(c);
        return l;
    }

    public synchronized Block block(String id) {
        for (Block b : blocks) if (b.id.equals(id)) return b;
        return null;
    }

    public synchronized List<Block> blocksOf(String compId) {
        List<Block> l = new ArrayList<>();
        for (Block b : blocks) if (b.compId.equals(compId)) l.add(b);
        return l;
    }

    public synchronized Unit unit(String id) {
        for (Unit u : units) if (u.id.equals(id)) return u;
        return null;
    }

    /** Units of a complex ordered by block (creation order), then unit creation order. */
    public synchronized List<Unit> unitsOf(String compId) {
        List<Unit> l = new ArrayList<>();
        for (Block b : blocksOf(compId)) for (Unit u : units) if (u.blockId.equals(b.id)) l.add(u);
        return l;
    }

    public synchronized Block addBlock(String compId, String name, String text) {
        Block b = new Block();
        b.id = nextId(); b.compId = compId; b.name = name; b.text = text;
        blocks.add(b);
        return b;
    }

    public synchronized Unit addUnit(Block b, String name) {
        Unit u = new Unit();
        u.id = nextId(); u.compId = b.compId; u.blockId = b.id; u.name = name;
        u.code = b.compId + "-" + u.id;
        units.add(u);
        return u;
    }

    /** New complex with blockCount blocks of unitsPerBlock units each; the creator becomes manager. */
    public synchronized Complex addComplex(User manager, String name, String enName, long charge,
                                           int blockCount, int unitsPerBlock, String typ) {
        Complex c = new Complex();
        c.id = nextId(); c.name = name; c.enName = enName; c.charge = charge; c.blockCount = blockCount;
        c.typ = typ; c.managerId = manager.id; c.created = StubServer.today();
        complexes.put(c.id, c);
        for (int i = 1; i <= blockCount; i++) {
            Block b = addBlock(c.id, String.valueOf(i), "بلوک " + i);
            for (int j = 1; j <= unitsPerBlock; j++) addUnit(b, String.valueOf(j));
        }
        addRole(manager, "admin_comp");
        return c;
    }

    public synchronized void deleteComplex(String compId) {
        Complex c = complexes.remove(compId);
        if (c == null) return;
        blocks.removeIf(b -> b.compId.equals(compId));
        units.removeIf(u -> u.compId.equals(compId));
        memberships.removeIf(m -> m.compId.equals(compId));
        assistants.removeIf(a -> a.compId.equals(compId));
        charges.removeIf(x -> x.compId.equals(compId));
        transactions.removeIf(x -> x.compId.equals(compId));
        elevators.removeIf(x -> x.compId.equals(compId));
        outbox.removeIf(x -> x.compId.equals(compId));
        monthlySms.remove(compId);
        User m = userById(c.managerId);
        if (m != null && managedComplexes(m.id).isEmpty()) removeRole(m, "admin_comp");
    }

    // ------------------------------------------------------------------ memberships
    public synchronized List<Membership> membershipsOf(String userId) {
        List<Membership> l = new ArrayList<>();
        for (Membership m : memberships) if (m.userId.equals(userId) && complexes.containsKey(m.compId)) l.add(m);
        return l;
    }

    public synchronized Membership membership(String userId, String compId) {
        for (Membership m : memberships) if (m.userId.equals(userId) && m.compId.equals(compId)) return m;
        return null;
    }

    public synchronized Membership addMembership(String userId, String compId, String unitId, String memberTyp, String condition) {
        Membership m = new Membership();
        m.id = nextId(); m.userId = userId; m.compId = compId; m.unitId = unitId == null ? "" : unitId;
        m.memberTyp = memberTyp; m.condition = condition; m.created = StubServer.today();
        memberships.add(m);
        Unit u = unit(m.unitId);
        if (u != null && "1".equals(memberTyp)) u.memberId = userId;
        return m;
    }

    /** Units whose current member is this user (membership memberTyp 1). */
    public synchronized List<Unit> unitsOfUser(String userId) {
        List<Unit> l = new ArrayList<>();
        for (Membership m : membershipsOf(userId)) {
            Unit u = unit(m.unitId);
            if ("1".equals(m.memberTyp) && u != null) l.add(u);
        }
        return l;
    }

    // ------------------------------------------------------------------ charges & messages
    public synchronized Charge addCharge(Unit u, String title, long amount, int year, int month, String date) {
        Charge c = new Charge();
        c.id = nextId(); c.compId = u.compId; c.unitId = u.id; c.title = title; c.amount = amount;
        c.year = year; c.month = month; c.date = date;
        charges.add(c);
        return c;
    }

    /** Charges of the user's current units; compId null = all complexes. */
    public synchronized List<Charge> chargesOfUser(String userId, String compId) {
        Set<String> mine = new HashSet<>();
        for (Unit u : unitsOfUser(userId)) if (compId == null || u.compId.equals(compId)) mine.add(u.id);
        List<Charge> l = new ArrayList<>();
        for (Charge c : charges) if (mine.contains(c.unitId)) l.add(c);
        return l;
    }

    /** Unpaid charges of the user's current units; compId null = all complexes. */
    public synchronized List<Charge> unpaidCharges(String userId, String compId) {
        List<Charge> l = chargesOfUser(userId, compId);
        l.removeIf(c -> c.paid);
        return l;
    }

    public synchronized int unreadCount(String userId) {
        int n = 0;
        for (Message m : messages) if (!m.read && userId.equals(m.toId)) n++;
        return n;
    }

    public synchronized long debt(String userId) {
        long s = 0;
        for (Charge c : unpaidCharges(userId, null)) s += c.amount + c.penalty;
        return s;
    }

    /** Set by the socket.io stand-in (ChatServer): sends "New_Notification" to the user's clients. */
    public volatile java.util.function.BiConsumer<String, JSONObject> notifier;

    /** Hook for endpoint files: notify a user, e.g. with {@link #countsNote} when they get a message
     *  or a new charge, or {"typ":"1","msg":text}. Does nothing when no chat server runs. */
    public void notifyUser(String userId, JSONObject note) {
        java.util.function.BiConsumer<String, JSONObject> n = notifier;
        if (n != null && userId != null) n.accept(userId, note);
    }

    /** {"typ":"0","bedehi":debt,"count_msg":unread}, the note SensorService sums up. */
    public synchronized JSONObject countsNote(String userId) throws JSONException {
        return new JSONObject().put("typ", "0").put("bedehi", String.valueOf(debt(userId)))
                .put("count_msg", String.valueOf(unreadCount(userId)));
    }

    /** Records an SMS "sent" by the backend (the SMS stand-in) and logs it. */
    public synchronized Sms sendSms(String to, String text) {
        Sms s = new Sms();
        s.to = to; s.from = StubServer.SMS_SENDER; s.text = text; s.time = StubServer.today() + " " + StubServer.nowTime();
        smsLog.add(s);
        System.out.println("[stub] SMS from " + s.from + " to " + to + ": " + text);
        return s;
    }

    public synchronized JSONArray smsJson(String to) throws JSONException {
        JSONArray a = new JSONArray();
        for (Sms s : smsLog) {
            if (to != null && !to.isEmpty() && !to.equals(s.to)) continue;
            a.put(new JSONObject().put("to", s.to).put("from", s.from).put("text", s.text).put("time", s.time));
        }
        return a;
    }

    // ------------------------------------------------------------------ JSON views shared by screens
    /** login_info.dat object (LoginActivity "login", UsersInfo values). */
    public synchronized JSONObject loginJson(User u) throws JSONException {
        return new JSONObject().put("user_id", u.id).put("name", u.name).put("family", u.family)
                .put("famili", u.family).put("mobile", u.mobile).put("role", u.role)
                .put("has_password", u.password != null);
    }

    /** comp_data.dat: complexes the user manages (manager or assistant). */
    public synchronized JSONArray compAdminJson(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (Complex c : managedComplexes(u.id)) {
            Assistant as = u.id.equals(c.managerId) ? null : assistant(c.id, u.id);
            a.put(new JSONObject().put("comp_id", c.id).put("comp_name", c.name).put("en_name", c.enName)
                    .put("typ", c.typ).put("charge", String.valueOf(c.charge)).put("block", String.valueOf(c.blockCount))
                    .put("access", "1").put("assistant", as != null)
                    .put("access_unit", as == null ? "10" : String.valueOf(as.access))
                    .put("access_member", as == null ? "3" : as.member)
                    .put("access_charge", as == null ? "3" : as.charge));
        }
        return a;
    }

    /** comp_client_list.dat: the user's memberships, requests and invitations. */
    public synchronized JSONArray clientCompJson(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (Membership m : membershipsOf(u.id)) {
            Complex c = complex(m.compId);
            Unit un = unit(m.unitId);
            Block b = un == null ? null : block(un.blockId);
            String ed = String.valueOf(m.editable);
            a.put(new JSONObject().put("comp_id", c.id).put("comp_name", c.name).put("en_name", c.enName)
                    .put("typ", c.typ).put("condition", m.condition).put("member_typ", m.memberTyp)
                    .put("member_id", m.id).put("unit_id", m.unitId)
                    .put("unit_code", un == null ? "" : un.code).put("meter", un == null ? "" : un.meter)
                    .put("num", un == null ? "" : un.persons).put("parking", un == null ? "" : un.parking)
                    .put("Elevator", un == null ? "" : un.elevator).put("bolock", b == null ? "" : b.name)
                    .put("unit", un == null ? "" : un.name)
                    .put("blockunit_access_edit", ed).put("blockunit_editable", ed)
                    .put("para_access_edit", ed).put("para_editable", ed));
        }
        return a;
    }

    /** block_unit_list.dat: every unit of the complexes the user belongs to, grouped by block. */
    public synchronized JSONArray blockUnitJson(User u) throws JSONException {
        JSONArray a = new JSONArray();
        Set<String> done = new HashSet<>();
        for (Membership m : membershipsOf(u.id)) {
            if (!done.add(m.compId)) continue;
            for (Unit un : unitsOf(m.compId)) a.put(unitJson(un));
        }
        return a;
    }

    /** One unit row of the block/unit lists; busy "1" when it has a member. */
    public synchronized JSONObject unitJson(Unit un) throws JSONException {
        Block b = block(un.blockId);
        return new JSONObject().put("comp_id", un.compId).put("block_id", b.id).put("block_name", b.name)
                .put("unit_name", un.name).put("unit_id", un.id).put("unit_code", un.code)
                .put("busy", un.memberId == null ? "0" : "1");
    }

    // ------------------------------------------------------------------ seed
    public synchronized void loadSeed(Path path) throws Exception {
        if (!Files.exists(path)) {
            System.out.println("[stub] no seed at " + path.toAbsolutePath());
            return;
        }
        JSONObject s = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        Map<String, String> compKey = new HashMap<>();     // seed key -> complex id
        JSONArray us = s.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = ensureUser(o.getString("mobile"));
            u.password = o.has("password") && !o.isNull("password") ? o.getString("password") : null;
            u.name = o.optString("name", ""); u.family = o.optString("family", ""); u.role = o.optString("role", "user");
        }
        JSONArray cs = s.optJSONArray("complexes");
        for (int i = 0; cs != null && i < cs.length(); i++) {
            JSONObject o = cs.getJSONObject(i);
            User mgr = ensureUser(o.getString("manager"));
            Complex c = addComplex(mgr, o.getString("name"), o.getString("en_name"), o.optLong("charge", 0), 0, 0, o.optString("typ", "1"));
            compKey.put(o.optString("key", c.id), c.id);
            JSONArray bs = o.optJSONArray("blocks");
            for (int j = 0; bs != null && j < bs.length(); j++) {
                JSONObject bo = bs.getJSONObject(j);
                Block b = addBlock(c.id, bo.getString("name"), bo.optString("text", "بلوک " + bo.getString("name")));
                c.blockCount++;
                JSONArray un = bo.optJSONArray("units");
                for (int k = 0; un != null && k < un.length(); k++) addUnit(b, un.getString(k));
            }
            JSONArray ms = o.optJSONArray("members");
            for (int j = 0; ms != null && j < ms.length(); j++) {
                JSONObject mo = ms.getJSONObject(j);
                User mu = ensureUser(mo.getString("mobile"));
                String unitId = "";
                for (Unit un : unitsOf(c.id)) {
                    Block b = block(un.blockId);
                    if (b.name.equals(mo.optString("block")) && un.name.equals(mo.optString("unit"))) unitId = un.id;
                }
                addMembership(mu.id, c.id, unitId, "1", "2").editable = mo.optBoolean("editable", false);
            }
        }
        if (s.has("services")) services = s.getJSONArray("services");
        JSONArray ls = s.optJSONArray("loans");
        for (int i = 0; ls != null && i < ls.length(); i++) {
            JSONObject o = ls.getJSONObject(i);
            Loan l = new Loan();
            l.id = nextId(); l.userId = ensureUser(o.getString("mobile")).id; l.compId = compKey.get(o.getString("comp"));
            l.date = o.getString("date"); l.num = o.getString("num"); l.amount = o.getLong("amount");
            JSONArray g = o.getJSONArray("instalments");
            for (int j = 0; j < g.length(); j++) {
                JSONObject go = g.getJSONObject(j);
                Instalment in = new Instalment();
                in.date = go.getString("date"); in.amount = go.getLong("amount"); in.title = go.optString("title", "");
                in.payDate = go.optString("pay_date", ""); in.delay = go.optString("delay", "0");
                in.result = go.optString("result", in.payDate.isEmpty() ? "پرداخت نشده" : "پرداخت شده");
                l.instalments.add(in);
            }
            loans.add(l);
        }
        JSONArray as = s.optJSONArray("accounts");
        for (int i = 0; as != null && i < as.length(); i++) {
            JSONObject o = as.getJSONObject(i);
            Account a = new Account();
            a.id = nextId(); a.userId = ensureUser(o.getString("mobile")).id; a.compId = compKey.get(o.getString("comp"));
            a.code = o.getString("code");
            JSONArray d = o.getJSONArray("deposits");
            for (int j = 0; j < d.length(); j++) {
                JSONObject dd = d.getJSONObject(j);
                Deposit dp = new Deposit();
                dp.amount = dd.getLong("amount"); dp.title = dd.optString("title", ""); dp.payDate = dd.optString("pay_date", "");
                a.deposits.add(dp);
            }
            accounts.add(a);
        }
        JSONArray es = s.optJSONArray("elevators");
        for (int i = 0; es != null && i < es.length(); i++) {
            JSONObject o = es.getJSONObject(i);
            Elevator e = new Elevator();
            e.id = nextId(); e.compId = compKey.get(o.getString("comp"));
            e.repairmanId = ensureUser(o.getString("repairman")).id;
            e.title = o.optString("title", ""); e.day = o.optInt("day", 0);
            e.nationcode = o.optString("nationcode", ""); e.weight = o.optString("weight", "");
            e.capacity = o.optString("capacity", ""); e.address = o.optString("address", "");
            e.description = o.optString("description", "");
            elevators.add(e);
        }
        smsPrice = s.optLong("sms_price", smsPrice);
        System.out.println("[stub] seed loaded: " + users.size() + " users, " + complexes.size() + " complexes");
    }
}
