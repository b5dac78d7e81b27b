// Stand-in for the app's backend, which can't be had: the repairman's elevator services of the day,
// the monthly checklist he posts, and the services a complex's manager sees.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.StubServer.*;

/** /api/ElevatorsServices/ endpoints RepairmanComp, ElevatorsService and CompElevatorServiced ({IsSuccess, Message, Data}). */
public final class ElevatorsApi {
    private ElevatorsApi() { }

    static void register(StubServer s) {
        s.route("/api/ElevatorsServices/RepairmanComp/", ElevatorsApi::repairmanComp);
        s.route("/api/ElevatorsServices/ElevatorsService/", ElevatorsApi::elevatorsService);
        s.route("/api/ElevatorsServices/CompElevatorServiced/", ElevatorsApi::compElevatorServiced);
    }

    /** {day}: the user's elevators due on that solar day of the month (or every day), with this month's service. */
    static JSONObject repairmanComp(Req r) throws JSONException {
        State.User u = r.needUser();
        if (!State.hasRole(u, "Repairman")) return fail("عدم دسترسی");
        int day = r.integer("day", -1);
        if (day < 1 || day > 31) return fail("روز معتبر نیست");
        return isOk(dueList(r.state, u, day), "");
    }

    /** ServiceList.dat: one entry per due elevator; IsService "1" when serviced in the current solar month. */
    static JSONArray dueList(State st, State.User u, int day) throws JSONException {
        JSONArray a = new JSONArray();
        for (State.Elevator e : st.elevators) {
            State.Complex c = st.complex(e.compId);
            if (c == null || !u.id.equals(e.repairmanId) || (e.day != 0 && e.day != day)) continue;
            State.ElevatorService sv = serviceThisMonth(st, e);
            a.put(new JSONObject().put("comp_id", c.id).put("comp_name", c.name)
                    .put("ElevatorId", e.id).put("ElevatorTitle", e.title)
                    .put("IsService", sv == null ? "0" : "1")
                    .put("ServiceData", sv == null ? "" : sv.data)
                    .put("ServiceDescription", sv == null ? "" : sv.description)
                    .put("ElevatorsServiceDate", String.valueOf(e.day == 0 ? day : e.day))
                    .put("Nationcode", e.nationcode).put("Weight", e.weight).put("Capacity", e.capacity)
                    .put("Description", e.description).put("address", e.address));
        }
        return a;
    }

    static State.ElevatorService serviceThisMonth(State st, State.Elevator e) {
        int[] now = todayYMD();
        for (State.ElevatorService sv : st.elevatorServices) {
            int[] d = parseDate(sv.date);
            if (sv.elevatorId.equals(e.id) && d != null && d[0] == now[0] && d[1] == now[1]) return sv;
        }
        return null;
    }

    /** {comp_id, Data, Description, ServiceDate, ElevatorId}: records the checklist; Data is the refreshed day list. */
    static JSONObject elevatorsService(Req r) throws JSONException {
        State.User u = r.needUser();
        State st = r.state;
        State.Elevator e = null;
        for (State.Elevator x : st.elevators) if (x.id.equals(r.str("ElevatorId"))) e = x;
        if (e == null || !e.compId.equals(r.str("comp_id")) || st.complex(e.compId) == null) return fail("آسانسور پیدا نشد");
        if (!u.id.equals(e.repairmanId)) return fail("این آسانسور به شما سپرده نشده است");
        String data = r.str("Data");
        if (!data.matches("([01],){17}[01],?")) return fail("چک لیست کامل نیست");
        if (serviceThisMonth(st, e) != null) return fail("سرویس این ماه قبلا ثبت شده است");
        int[] d = parseDate(r.str("ServiceDate"));
        State.ElevatorService sv = new State.ElevatorService();
        sv.id = st.nextId(); sv.elevatorId = e.id; sv.compId = e.compId; sv.repairmanId = u.id;
        sv.date = d == null ? today() : fmt(d); sv.time = nowTime();
        sv.data = data; sv.description = r.raw("Description");
        st.elevatorServices.add(sv);
        return isOk(dueList(st, u, d == null ? todayYMD()[2] : d[2]), "سرویس با موفقیت ثبت شد");
    }

    /** {comp_id}: the services done in a complex the user manages, newest first. */
    static JSONObject compElevatorServiced(Req r) throws JSONException {
        State.Complex c = r.managedComplex();
        State st = r.state;
        JSONArray a = new JSONArray();
        for (int i = st.elevatorServices.size() - 1; i >= 0; i--) {
            State.ElevatorService sv = st.elevatorServices.get(i);
            State.Elevator e = null;
            for (State.Elevator x : st.elevators) if (x.id.equals(sv.elevatorId)) e = x;
            if (e == null || !sv.compId.equals(c.id)) continue;
            State.User rm = st.userById(sv.repairmanId);
            a.put(new JSONObject().put("ServiceId", sv.id).put("ElevatorTitle", e.title)
                    .put("ElevatorsServiceDate", sv.date).put("ElevatorsServiceTime", sv.time)
                    .put("ServiceData", sv.data).put("ServiceDescription", sv.description)
                    .put("Elevatornationcode", e.nationcode).put("ElevatorWeight", e.weight)
                    .put("ElevatorCapacity", e.capacity)
                    .put("RepairManName", rm == null ? "" : rm.name).put("RepairManFamily", rm == null ? "" : rm.family));
        }
        return isOk(a, "");
    }
}
