// Stand-in for the app's backend, which can't be had: the messenger (contacts, chats, sending).
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.*;

import static stub.StubServer.*;

/**
 * /api/Account/messenger and Send_message. A user's contacts are the managers of the complexes
 * they are a current member of, the current members (and manager) of the complexes they manage,
 * and one group per such complex (typ "2"; persons are typ "1"). Person messages are
 * State.messages; group messages (toId = complex id) and who has seen them live in State.ext.
 */
public final class MessengerApi {
    private MessengerApi() { }

    static void register(StubServer s) {
        s.route("/api/Account/messenger/", MessengerApi::messenger);
        s.route("/api/Account/Send_message/", MessengerApi::sendMessage);
    }

    /** {contact_id, rownum_, typ, count_all}: {Contact:{result,values:[contacts]}, msgs:{result,values:[messages]}}
     *  as JSON texts; the chat with contact_id (all of it) is marked read. contact_id "0" = none. */
    static JSONObject messenger(Req r) throws JSONException {
        State.User u = r.needUser();
        State st = r.state;
        String id = r.str("contact_id");
        boolean group = r.integer("typ", 1) == 2;
        JSONObject msgs = new JSONObject().put("result", false).put("values", new JSONArray());
        if ((group ? groups(st, u) : persons(st, u)).containsKey(id)) {
            JSONArray rows = new JSONArray();
            for (State.Message m : chat(st, u.id, id, group)) {
                State.User from = st.userById(m.fromId);
                rows.put(new JSONObject().put("name", name(from)).put("famili", from == null ? "" : from.family)
                        .put("photo", "").put("title", m.text).put("typ_r", u.id.equals(m.fromId) ? "1" : "0")
                        .put("SendDateTime", m.time).put("ReciveDateTime", m.readTime)
                        .put("num_r", Integer.parseInt(m.id)));
                if (group) seen(st, u.id).add(m.id);
                else if (u.id.equals(m.toId) && !m.read) { m.read = true; m.readTime = now(); }
            }
            msgs.put("result", true).put("values", rows);
        }
        JSONObject contact = new JSONObject().put("result", true).put("values", contactsJson(st, u));
        return ok("").put("Contact", contact.toString()).put("msgs", msgs.toString());
    }

    /** {Reciver_id, Message}: to one of the sender's contacts; the receivers are notified. */
    static JSONObject sendMessage(Req r) throws JSONException {
        State.User u = r.needUser();
        State st = r.state;
        String to = r.str("Reciver_id"), text = r.raw("Message").trim();
        if (text.isEmpty()) return fail("متن پیام را بنویسید");
        State.Complex c = groups(st, u).get(to);
        if (c == null && !persons(st, u).containsKey(to)) return fail("این مخاطب در فهرست شما نیست");
        State.Message m = new State.Message();
        m.id = st.nextId(); m.fromId = u.id; m.toId = to; m.text = text; m.time = now();
        if (c == null) {
            st.messages.add(m);
            st.notifyUser(to, st.countsNote(to));
        } else {
            groupMessages(st).add(m);
            seen(st, u.id).add(m.id);
            for (String p : participants(st, c))
                if (!p.equals(u.id)) st.notifyUser(p, new JSONObject().put("typ", "1").put("msg", c.name + ": " + text));
        }
        String done = "پیام ارسال شد";
        return reply(true, done, "0").put("IsSuccess", true).put("Message", done);
    }

    // ------------------------------------------------------------------ contacts
    /** Person contacts by user id. */
    static Map<String, State.User> persons(State st, State.User u) {
        Map<String, State.User> l = new LinkedHashMap<>();
        for (State.Complex c : complexesOf(st, u))
            for (String p : participants(st, c))
                if (!p.equals(u.id) && (p.equals(c.managerId) || st.canManage(u.id, c.id))) l.put(p, st.userById(p));
        return l;
    }

    /** Group contacts by complex id. */
    static Map<String, State.Complex> groups(State st, State.User u) {
        Map<String, State.Complex> l = new LinkedHashMap<>();
        for (State.Complex c : complexesOf(st, u)) l.put(c.id, c);
        return l;
    }

    /** Complexes the user is a current member of or manages. */
    private static Collection<State.Complex> complexesOf(State st, State.User u) {
        Map<String, State.Complex> l = new LinkedHashMap<>();
        for (State.Membership m : st.membershipsOf(u.id)) if ("1".equals(m.memberTyp)) l.put(m.compId, st.complex(m.compId));
        for (State.Complex c : st.managedComplexes(u.id)) l.put(c.id, c);
        return l.values();
    }

    /** Manager, assistants and current members of a complex. */
    private static Set<String> participants(State st, State.Complex c) {
        Set<String> l = new LinkedHashSet<>();
        l.add(c.managerId);
        for (State.Assistant a : st.assistants) if (a.compId.equals(c.id)) l.add(a.userId);
        for (State.User m : SendSmsApi.members(st, c)) l.add(m.id);
        return l;
    }

    private static JSONArray contactsJson(State st, State.User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (State.User p : persons(st, u).values()) {
            List<State.Message> chat = chat(st, u.id, p.id, false);
            int unread = 0;
            for (State.Message m : chat) if (u.id.equals(m.toId) && !m.read) unread++;
            a.put(contact(p.id, name(p), p.family, "1", unread, chat.size()));
        }
        for (State.Complex c : groups(st, u).values()) {
            List<State.Message> chat = chat(st, u.id, c.id, true);
            int unread = 0;
            for (State.Message m : chat) if (!seen(st, u.id).contains(m.id)) unread++;
            a.put(contact(c.id, c.name, "", "2", unread, chat.size()));
        }
        return a;
    }

    private static JSONObject contact(String id, String name, String family, String typ, int unread, int all) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("famili", family).put("photo", "")
                .put("typ", typ).put("msg_count", unread).put("count_all", all);
    }

    // ------------------------------------------------------------------ messages
    /** The chat between the user and a person, or of a group, oldest first. */
    private static List<State.Message> chat(State st, String me, String other, boolean group) {
        List<State.Message> l = new ArrayList<>();
        if (group) {
            for (State.Message m : groupMessages(st)) if (m.toId.equals(other)) l.add(m);
        } else {
            for (State.Message m : st.messages)
                if ((me.equals(m.fromId) && other.equals(m.toId)) || (other.equals(m.fromId) && me.equals(m.toId))) l.add(m);
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private static List<State.Message> groupMessages(State st) {
        return (List<State.Message>) st.ext.computeIfAbsent("MessengerApi.groups", k -> new ArrayList<State.Message>());
    }

    /** Ids of the group messages the user has seen. */
    @SuppressWarnings("unchecked")
    private static Set<String> seen(State st, String userId) {
        Map<String, Set<String>> all = (Map<String, Set<String>>) st.ext.computeIfAbsent("MessengerApi.seen", k -> new HashMap<String, Set<String>>());
        return all.computeIfAbsent(userId, k -> new HashSet<>());
    }

    /** Name shown for a user: the first name, or the mobile while they have none. */
    private static String name(State.User u) {
        return u == null ? "" : u.name.isEmpty() && u.family.isEmpty() ? u.mobile : u.name;
    }

    private static String now() { return today() + " " + nowTime(); }
}
