// Stand-in for the app's backend, which can't be had: a manager's message to the complex's members (as SMS
// paid from the complex's SMS credit, or as a notification), the monthly SMS setting, and the queue of
// monthly SMS that the manager's phone sends (AutoSMSActivity).
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stub.StubServer.*;

/** /api/Comp/ endpoints SendSMS_Message, SendNotificationGroup, Send_monthly_Message_setting, and /api/comp/test_/. */
public final class SendSmsApi {
    private SendSmsApi() { }

    static void register(StubServer s) {
        s.route("/api/Comp/SendSMS_Message/", SendSmsApi::sendSms);
        s.route("/api/Comp/SendNotificationGroup/", SendSmsApi::sendNotification);
        s.route("/api/Comp/Send_monthly_Message_setting/", SendSmsApi::monthlySetting);
        s.route("/api/comp/test_/", SendSmsApi::queue);
    }

    /** Users holding a unit of the complex now (member_typ 1). */
    static List<State.User> members(State st, State.Complex c) {
        List<State.User> l = new ArrayList<>();
        for (State.Membership m : st.memberships)
            if (m.compId.equals(c.id) && "1".equals(m.memberTyp)) l.add(st.userById(m.userId));
        return l;
    }

    static String message(Req r) {
        String text = r.raw("message").trim();
        if (text.isEmpty()) throw new Fail("متن پیام را بنویسید");
        return text;
    }

    /** {comp_id, message}: one SMS per member, smsPrice each from the complex's credit (a cost row in its SMS transactions). */
    static JSONObject sendSms(Req r) {
        State st = r.state;
        State.Complex c = r.managedComplex();
        String text = message(r);
        List<State.User> to = members(st, c);
        if (to.isEmpty()) return fail("این مجتمع عضوی ندارد");
        SmsCreditApi.pay(st, c.id, to.size(), "پیامک به " + to.size() + " عضو");
        for (State.User u : to) st.sendSms(u.mobile, text);
        return reply(true, "پیامک برای " + to.size() + " عضو ارسال شد", "0");
    }

    /** {comp_id, message}: "New_Notification" {"typ":"1","msg":"complex: message"} to each member. */
    static JSONObject sendNotification(Req r) throws JSONException {
        State st = r.state;
        State.Complex c = r.managedComplex();
        String text = message(r);
        List<State.User> to = members(st, c);
        if (to.isEmpty()) return fail("این مجتمع عضوی ندارد");
        for (State.User u : to) st.notifyUser(u.id, new JSONObject().put("typ", "1").put("msg", c.name + ": " + text));
        return reply(true, "اعلان برای " + to.size() + " عضو ارسال شد", "0");
    }

    /** {comp_id, typ "get"}: values {active "1"/"0", day, message}; {typ "set", active, day, message} saves them. */
    static JSONObject monthlySetting(Req r) throws JSONException {
        State st = r.state;
        State.Complex c = r.managedComplex();
        JSONObject now = st.monthlySms.get(c.id);
        if (r.str("typ").equals("get"))
            return ok(now != null ? now : new JSONObject().put("active", "0").put("day", "").put("message", ""));
        if (!r.str("typ").equals("set")) return fail("عملیات نامعتبر");
        boolean active = r.bool("active");
        String day = r.str("day"), text = r.raw("message").trim();
        long d = parseLong(day, 0);
        if (active && (d < 1 || d > 31)) return fail("روز ارسال باید عددی از ۱ تا ۳۱ باشد");
        if (active && text.isEmpty()) return fail("متن پیامک را بنویسید");
        JSONObject set = new JSONObject().put("active", active ? "1" : "0").put("day", d > 0 ? String.valueOf(d) : "")
                .put("message", text);
        if (now != null && now.has("queued")) set.put("queued", now.getString("queued"));   // month already queued
        st.monthlySms.put(c.id, set);
        return reply(true, "تنظیمات پیامک ماهانه ذخیره شد", "0");
    }

    /**
     * {mbp}: the SMS the manager's phone is to send. When an active monthly setting's day (the month's last day
     * if shorter) has come this solar month, the message is queued once that month for each member; the
     * queued rows not yet handed over are returned (Data: JSON text of [{ServerId, phonenumber, Message,
     * DateTime}], "" when none) and count as handed to the phone.
     */
    static JSONObject queue(Req r) throws JSONException {
        State st = r.state;
        State.User u = r.needUser();
        int[] t = todayYMD();
        String month = String.format("%04d/%02d", t[0], t[1]);
        JSONArray rows = new JSONArray();
        for (State.Complex c : new ArrayList<>(st.complexes.values())) {
            if (!u.id.equals(c.managerId)) continue;
            JSONObject set = st.monthlySms.get(c.id);
            if (set != null && set.getString("active").equals("1") && !month.equals(set.optString("queued"))
                    && t[2] >= Math.min(Integer.parseInt(set.getString("day")), jalaliMonthLength(t[0], t[1]))) {
                set.put("queued", month);
                for (State.User m : members(st, c)) {
                    State.Outbox o = new State.Outbox();
                    o.id = st.nextId(); o.compId = c.id; o.phone = m.mobile; o.text = set.getString("message");
                    o.time = today() + " " + nowTime();
                    st.outbox.add(o);
                }
            }
            for (State.Outbox o : st.outbox) {
                if (!o.compId.equals(c.id) || o.sent) continue;
                o.sent = true;
                rows.put(new JSONObject().put("ServerId", o.id).put("phonenumber", o.phone)
                        .put("Message", o.text).put("DateTime", o.time));
            }
        }
        return isOk(rows.length() == 0 ? "" : rows.toString(), rows.length() + " پیامک برای ارسال");
    }
}
