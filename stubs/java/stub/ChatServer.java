// Stand-in for the app's backend, which can't be had: the socket.io notification server at the chat address.
package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.ServerSocket;
import java.util.*;

import static stub.StubServer.ok;

/**
 * netty-socketio server speaking to SensorService's socket.io client: on connect it emits "ID" with
 * "ID"; "session_id" (and "get_notification") with the secure-token tells it the user, whose clients
 * join a room named by the user id; {@link State#notifyUser} then emits "New_Notification" there.
 * Started by the tests' AppTestBase, which gives its address to the app as charjane.chat_server_url.
 */
public final class ChatServer {
    private final SocketIOServer io;
    private final int port;

    private ChatServer(StubServer server, int port) {
        State state = server.state;
        this.port = port;
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        io = new SocketIOServer(c);
        io.addConnectListener(client -> client.sendEvent("ID", "ID"));
        io.addEventListener("session_id", String.class, (client, token, ack) -> identify(state, client, token));
        io.addEventListener("get_notification", String.class, (client, token, ack) -> identify(state, client, token));
        state.notifier = (userId, note) -> io.getRoomOperations(userId).sendEvent("New_Notification", map(note));
        server.route("/stub/chat", r -> {
            Set<String> who = new TreeSet<>();
            for (SocketIOClient k : io.getAllClients()) if (k.get("user") != null) who.add(state.userById(k.get("user")).mobile);
            return ok(new JSONArray(who));
        });
    }

    private static void identify(State state, SocketIOClient client, String token) {
        State.User u = state.userByToken(token);
        String was = client.get("user");
        if (was != null && (u == null || !was.equals(u.id))) client.leaveRoom(was);
        if (u == null) { client.del("user"); return; }
        client.set("user", u.id);
        client.joinRoom(u.id);
        System.out.println("[stub] chat: " + u.mobile + " connected");
    }

    /** Starts on the port (0 = a free one) for the server's state; /stub/chat lists the mobiles known. */
    public static ChatServer start(StubServer server, int port) {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); } catch (Exception e) { throw new RuntimeException(e); }
        }
        ChatServer s = new ChatServer(server, port);
        s.io.start();
        return s;
    }

    public String address() { return "http://127.0.0.1:" + port; }

    public void stop() { io.stop(); }

    /** JSONObject to the Map/List form the server's JSON writer sends as a JSON object. */
    private static Map<String, Object> map(JSONObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, value(o.opt(k)));
        }
        return m;
    }

    private static Object value(Object v) {
        if (v instanceof JSONObject) return map((JSONObject) v);
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(value(((JSONArray) v).opt(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }
}
