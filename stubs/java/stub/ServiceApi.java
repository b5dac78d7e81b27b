// Stand-in for the app's backend, which can't be had: the service catalogue and service requests.
package stub;

import org.json.JSONException;
import org.json.JSONObject;

import static stub.StubServer.*;

/** /api/Account/ endpoints: Servicelist, request_s; and /stub/service_requests, a test aid that lists them. */
public final class ServiceApi {
    private ServiceApi() { }

    static void register(StubServer s) {
        s.route("/api/Account/Servicelist/", ServiceApi::serviceList);
        s.route("/api/Account/request_s/", ServiceApi::request);
        s.route("/stub/service_requests", r -> ok(array(r.state.serviceRequests, q -> obj("id", q.id,
                "mobile", r.state.userById(q.userId).mobile, "comp_id", q.compId, "code", q.code, "time", q.time))));
    }

    /** {request_code: "list"}: the catalogue rows {code, title, detail, icon, icon_refresh}. */
    static JSONObject serviceList(Req r) {
        r.needUser();
        if (!r.str("request_code").equals("list")) return fail("درخواست نامعتبر");
        return ok(r.state.services);
    }

    /** {request_code: a catalogue code}: records the request for the user's complex. */
    static JSONObject request(Req r) throws JSONException {
        State.User u = r.needUser();
        JSONObject service = null;
        for (int i = 0; i < r.state.services.length(); i++)
            if (r.state.services.getJSONObject(i).optString("code").equals(r.str("request_code"))) service = r.state.services.getJSONObject(i);
        if (service == null) return fail("این خدمت پیدا نشد");
        State.Membership home = null;
        for (State.Membership m : r.state.membershipsOf(u.id)) if (home == null && m.memberTyp.equals("1")) home = m;
        if (home == null) return fail("برای درخواست خدمات ابتدا عضو یک مجتمع شوید");
        State.ServiceRequest q = new State.ServiceRequest();
        q.id = r.state.nextId(); q.userId = u.id; q.compId = home.compId; q.code = service.getString("code");
        q.time = today() + " " + nowTime();
        r.state.serviceRequests.add(q);
        return ok("درخواست " + service.getString("title") + " ثبت شد و به زودی با شما تماس می گیریم");
    }
}
