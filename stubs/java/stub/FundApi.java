// Stand-in for the app's backend, which can't be had: a member's loans and account balances in a fund.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.StubServer.*;

/** /api/Account/ endpoints vam (loans with their instalments) and remain (accounts with their deposits). */
public final class FundApi {
    private FundApi() { }

    static void register(StubServer s) {
        s.route("/api/Account/vam/", FundApi::vam);
        s.route("/api/Account/remain/", FundApi::remain);
    }

    /** {default_}: the user's loans; sum_ghest = instalments paid so far, remain = amount not yet repaid. */
    static JSONObject vam(Req r) throws JSONException {
        State.User u = r.needUser();
        JSONArray a = new JSONArray();
        for (State.Loan l : r.state.loans) {
            if (!l.userId.equals(u.id)) continue;
            long paid = 0;
            JSONArray g = new JSONArray();
            for (State.Instalment in : l.instalments) {
                if (!in.payDate.isEmpty()) paid += in.amount;
                g.put(new JSONObject().put("ghest_date", in.date).put("amount", String.valueOf(in.amount))
                        .put("onvan", in.title).put("pay_date", in.payDate).put("delay", in.delay).put("result", in.result));
            }
            State.Complex c = r.state.complex(l.compId);
            a.put(new JSONObject().put("id", l.id).put("comp_name", c == null ? "" : c.name).put("vam_date", l.date)
                    .put("amount", String.valueOf(l.amount)).put("vam_num", l.num)
                    .put("sum_ghest", String.valueOf(paid)).put("remain", String.valueOf(l.amount - paid)).put("ghest_", g));
        }
        return ok(a);
    }

    /** {default_}: the user's accounts; remain = the sum of the account's deposits. */
    static JSONObject remain(Req r) throws JSONException {
        State.User u = r.needUser();
        JSONArray a = new JSONArray();
        for (State.Account acc : r.state.accounts) {
            if (!acc.userId.equals(u.id)) continue;
            long sum = 0;
            JSONArray v = new JSONArray();
            for (State.Deposit d : acc.deposits) {
                sum += d.amount;
                v.put(new JSONObject().put("amount", String.valueOf(d.amount)).put("onvan", d.title).put("pay_date", d.payDate));
            }
            State.Complex c = r.state.complex(acc.compId);
            a.put(new JSONObject().put("id", acc.id).put("comp_name", c == null ? "" : c.name).put("hesab_code", acc.code)
                    .put("remain", String.valueOf(sum)).put("variz_", v));
        }
        return ok(a);
    }
}
