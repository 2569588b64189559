// A stand-in for the Cloud Hub server, for runs and tests: NOT the real server.
// It keeps its state in memory, seeded from stubs/server/seed.json, answers the URLs the app calls
// (one line per reply) and plays the hub side for tests. The real server commands the hubs; this
// one only changes its own copy of each device's last packet.
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8089;
    public static final File SEED = new File("stubs/server/seed.json");
    private static final String DEVICE_ID = "@[0-9a-fA-F]{6}";

    /** An account, as recorded. Read-only for tests. */
    public static class Account {
        public final String email, password, name;
        public final List<String> hubs = new ArrayList<>();
        public volatile boolean noteOnline, noteOffline;
        public volatile List<String> whitelist = Collections.emptyList();
        public volatile String regId;

        Account(String email, String password, String name) {
            this.email = email;
            this.password = password;
            this.name = name;
        }
    }

    private static class Hub {
        final String name;
        boolean online;
        JSONObject devices = new JSONObject();
        final Map<String, String> packets = new HashMap<>();

        Hub(String name, boolean online) {
            this.name = name;
            this.online = online;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Hub> hubs = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<String> gcm = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final List<String> empty = new ArrayList<>();
    private HttpServer server;

    public static CloudServer start() {
        CloudServer s = new CloudServer();
        try {
            s.seed(new JSONObject(new String(Files.readAllBytes(SEED.toPath()), StandardCharsets.UTF_8)));
            s.server = bind();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed file " + SEED, e);
        }
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    /** Binds HOST:PORT, waiting up to two minutes while another run on this machine holds it. */
    private static HttpServer bind() throws IOException {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Cloud Hub stand-in on http://" + HOST + ":" + PORT + " (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    // ---- for tests: what was recorded, and the hub side ----

    public synchronized Account account(String email) {
        return accounts.get(email.toLowerCase());
    }

    /** Push registrations, each "hubId|regId|deviceId". */
    public synchronized List<String> gcmRegistrations() {
        return new ArrayList<>(gcm);
    }

    /** Every device command received, as its query without ts, e.g. "f=a1b2&id=@a10091&option=linkmode". */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** The hub's device JSON, as /feeder answers it, or null for an unknown hub. */
    public synchronized String devices(String hubId) {
        Hub h = hubs.get(hubId);
        return h == null ? null : h.devices.toString();
    }

    /** The device's last packet, or null. */
    public synchronized String packet(String hubId, String deviceId) {
        Hub h = hubs.get(hubId);
        return h == null ? null : h.packets.get(deviceId);
    }

    /** The hub reports a new packet for the device (a device still of TYPE "00" takes the packet's type). */
    public synchronized boolean setPacket(String hubId, String deviceId, String packet) throws JSONException {
        Hub h = hubs.get(hubId);
        if (h == null || !h.devices.has(deviceId)) return false;
        h.packets.put(deviceId, packet);
        JSONObject d = h.devices.getJSONObject(deviceId);
        if ("00".equals(d.optString("TYPE", "00"))) d.put("TYPE", typeOf(packet));
        return true;
    }

    public synchronized void setHubOnline(String hubId, boolean online) {
        hubs.get(hubId).online = online;
    }

    /** From now on the path (e.g. "/status") is answered with an empty body. */
    public synchronized void emptyReplies(String path) {
        empty.add(path);
    }

    /**
     * A packet for the device, timed now, with the given status data (for type 19 without its "19"),
     * f1 (null keeps the last one; "98" means out of range to a 5e) and the last packet's other fields.
     */
    public synchronized String rawPacket(String hubId, String deviceId, String f1, String data) throws JSONException {
        Hub h = hubs.get(hubId);
        return h == null || !h.devices.has(deviceId) ? null : build(h, deviceId, f1, data);
    }

    /** The packet the device would report after a feeder_tx command such as "option=setlevel&val=40"; changes nothing. */
    public synchronized String commandPacket(String hubId, String deviceId, String query) throws IOException, JSONException {
        Hub h = hubs.get(hubId);
        return h == null || !h.devices.has(deviceId) ? null : apply(h, deviceId, params(query));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (Exception e) {
            reply = "0";
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private String route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (empty.contains(path)) return "";
        if (path.equals("/login")) return login(ex, new JSONObject(body(ex)));
        if (path.equals("/register")) return register(body(ex));

        Account a = sessions.get(sessionId(ex));
        if (a == null) return "0";
        switch (path) {
            case "/profile":
                JSONObject feeders = new JSONObject();
                for (String id : a.hubs) feeders.put(id, hubs.get(id).name);
                return new JSONObject()
                        .put("settings", new JSONObject().put("name", a.name).put("email", a.email))
                        .put("feeders", feeders)
                        .put("security", new JSONObject()).toString();
            case "/status":
                a.noteOnline = "1".equals(q.get("online"));
                a.noteOffline = "1".equals(q.get("offline"));
                return a.noteOnline || a.noteOffline ? "REGISTERED" : "UNREGISTERED";
            case "/status_bl":
                List<String> list = new ArrayList<>();
                String ids = q.get("list");
                if (ids != null && !ids.isEmpty()) {
                    for (String id : ids.split(",")) {
                        if (!a.hubs.contains(id)) return "#FAIL";
                        list.add(id);
                    }
                }
                a.whitelist = Collections.unmodifiableList(list);
                return "#OK";
            case "/gcm_reregister":
                String newId = q.get("nRegId"), oldId = q.get("oRedId");
                if (newId == null || newId.isEmpty()) return "0";
                a.regId = newId;
                for (int i = 0; i < gcm.size(); i++) {
                    String[] r = gcm.get(i).split("\\|");
                    if (r[1].equals(oldId)) gcm.set(i, r[0] + "|" + newId + "|" + r[2]);
                }
                return "1";
        }

        String f = q.get("f");
        Hub h = a.hubs.contains(f) ? hubs.get(f) : null;
        if (h == null) return "0";
        String id = q.get("id");
        switch (path) {
            case "/feeder":
                return h.devices.toString();
            case "/cache":
                JSONArray cache = new JSONArray();
                for (String d : keys(h.devices)) {
                    if (h.packets.containsKey(d)) cache.put(h.packets.get(d));
                }
                JSONObject status = new JSONObject();
                for (String hid : a.hubs) status.put(hid, hubs.get(hid).online ? "1" : "0");
                return new JSONObject().put("cache", cache).put("status", status).toString();
            case "/feeder_tx":
                if (!h.devices.has(id)) return "0";
                String p = apply(h, id, q);
                if (p == null) return "0";
                commands.add(ex.getRequestURI().getRawQuery().replaceAll("&ts=[^&]*", ""));
                h.packets.put(id, p);
                return new JSONObject().put("PACKET", p).toString();
            case "/device_save":
                return save(h, q);
            case "/gcm_register":
            case "/gcm_unregister":
                String d = q.get("d"), regId = q.get("regId");
                if (regId == null || regId.isEmpty() || (path.equals("/gcm_register") && !h.devices.has(d))) return "0";
                String entry = f + "|" + regId + "|" + d;
                gcm.remove(entry);
                if (path.equals("/gcm_register")) gcm.add(entry);
                return "1";
        }
        return "0";
    }

    private String login(HttpExchange ex, JSONObject j) {
        Account a = accounts.get(j.optString("u").trim().toLowerCase());
        if (a == null || !a.password.equals(j.optString("p"))) return "0";
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, a);
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
        return "1";
    }

    /** QsReg's JSON: n (name), id (the Cloud Hub's key, its 4-hex-char id), mn (hub name), e, p, p2. */
    private String register(String body) {
        JSONObject j;
        try {
            j = new JSONObject(body);
        } catch (JSONException e) {
            return "Invalid registration request";
        }
        String name = j.optString("n").trim(), hubId = j.optString("id").trim().toLowerCase();
        String hubName = j.optString("mn").trim(), email = j.optString("e").trim(), pass = j.optString("p");
        if (name.isEmpty() || hubId.isEmpty() || hubName.isEmpty() || email.isEmpty() || pass.isEmpty()) {
            return "Please fill in every field";
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Invalid e-mail address";
        if (!pass.equals(j.optString("p2"))) return "Passwords do not match";
        if (!hubId.matches("[0-9a-f]{4}")) return "Invalid Cloud Hub key";
        if (accounts.containsKey(email.toLowerCase())) return "E-mail already registered";
        if (hubs.containsKey(hubId)) return "Cloud Hub already registered";
        Account a = new Account(email, pass, name);
        a.hubs.add(hubId);
        accounts.put(email.toLowerCase(), a);
        hubs.put(hubId, new Hub(hubName, true));
        return "1";
    }

    /** func=add|edit|del with data = the device JSON (ID, and OLDID when editing). */
    private String save(Hub h, Map<String, String> q) throws JSONException {
        if (!"devices".equals(q.get("option")) || q.get("data") == null) return "0";
        JSONObject data = new JSONObject(q.get("data"));
        String id = data.optString("ID");
        String func = String.valueOf(q.get("func"));
        if (func.equals("del")) {
            if (h.devices.remove(id) == null) return "0";
            h.packets.remove(id);
        } else if (func.equals("add")) {
            if (!id.matches(DEVICE_ID) || h.devices.has(id) || data.optString("NAME").isEmpty()) return "0";
            h.devices.put(id, entry(data, new JSONObject().put("TYPE", "00").put("GROUP", "").put("ICON", "lightbulb")));
        } else if (func.equals("edit")) {
            String oldId = data.optString("OLDID", id);
            JSONObject old = h.devices.optJSONObject(oldId);
            if (old == null || !id.matches(DEVICE_ID) || (!id.equals(oldId) && h.devices.has(id))) return "0";
            JSONObject renamed = new JSONObject();
            for (String k : keys(h.devices)) {
                renamed.put(k.equals(oldId) ? id : k, k.equals(oldId) ? entry(data, old) : h.devices.get(k));
            }
            h.devices = renamed;
            // A new ID is another radio: the hub has not heard from it yet.
            if (!id.equals(oldId)) h.packets.remove(oldId);
        } else {
            return "0";
        }
        return h.devices.toString();
    }

    /** The stored fields from the request, the old ones where missing; the app sends TYPE "00" for "unknown". */
    private static JSONObject entry(JSONObject data, JSONObject old) throws JSONException {
        JSONObject e = new JSONObject();
        for (String k : new String[] {"NAME", "TYPE", "GROUP", "ICON", "CRON"}) {
            Object v = data.has(k) && !(k.equals("TYPE") && "00".equals(data.get(k))) ? data.get(k) : old.opt(k);
            if (v != null) e.put(k, v);
        }
        if (!e.has("TYPE")) e.put("TYPE", "00");
        return e;
    }

    // ---- packets: time|id6|f1|f2|cmd|data|rssi, data decoded by devices.Ox<type>.status() ----

    /** The device's packet after the command, or null when there is none or the command does not fit the type. */
    private String apply(Hub h, String id, Map<String, String> q) throws JSONException {
        String last = h.packets.get(id);
        if (last == null) return null;
        String type = typeOf(last), data = last.split("\\|")[5];
        switch (String.valueOf(q.get("option"))) {
            case "status":
            case "linkmode":
            case "unlinkall":
            case "offtimer":
                return last;
            case "setlevel":
                int val = Math.max(0, Math.min(100, Integer.parseInt(q.get("val"))));
                if (Arrays.asList("91", "2d", "30", "47").contains(type)) data = withByte(data, val > 0 ? 0x80 : 0);
                else if (Arrays.asList("46", "4a", "54").contains(type)) data = withByte(data, val > 0 ? 0x64 : 0);
                // 1c: close (100) = 2, open (49) = 1, stop (0) = 0; Ox1c shows 2 as "1" and 1 as "2"
                else if (type.equals("1c")) data = withByte(data, val == 0 ? 0 : val >= 100 ? 2 : 1);
                else if (Arrays.asList("81", "0b", "28").contains(type)) data = withByte(data, levelByte(type, val));
                else return null;
                break;
            case "setcolor":
                String col = q.get("col"), flash = q.get("flash");
                if (!type.equals("27") || col == null || !col.matches("[0-9a-fA-F]{6}")) return null;
                data = data.substring(0, 4) + col.toLowerCase()
                        + (flash == null ? data.substring(10, 12) : hex(Integer.parseInt(flash, 2)));
                break;
            case "boost":
            case "stop":
                if (!type.equals("37")) return null;
                boolean boost = q.get("option").equals("boost");
                int temp = Integer.parseInt(data.substring(4, 6), 16);
                int setpoint = boost ? Math.max(0, Math.min(127, Integer.parseInt(q.get("temp"))))
                        : Integer.parseInt(data.substring(6, 8), 16) & 0x7f;
                boolean heating = boost && temp != 0xff && setpoint > (temp & 0x7f);
                if (temp != 0xff) temp = boost ? temp | 0x80 : temp & 0x7f;
                data = data.substring(0, 4) + hex(temp) + hex(setpoint | (heating ? 0x80 : 0)) + data.substring(8);
                break;
            default:
                return null;
        }
        return build(h, id, null, data);
    }

    private static String build(Hub h, String id, String f1, String data) throws JSONException {
        String last = h.packets.get(id);
        String[] p = last != null ? last.split("\\|") : new String[] {"", "", "90", "09", "87", "", "3c00"};
        String type = last != null ? typeOf(last) : h.devices.getJSONObject(id).optString("TYPE");
        return System.currentTimeMillis() / 1000 + "|" + id.substring(1) + "|" + (f1 != null ? f1 : p[2]) + "|" + p[3]
                + "|" + (type.equals("19") ? "10" : "87") + "|" + data + "|" + p[6];
    }

    /** Packet's device type: cmd 10 means a 19, whose data has no type prefix. */
    private static String typeOf(String packet) {
        String[] p = packet.split("\\|");
        return p[4].equals("10") ? "19" : p[5].substring(0, 2);
    }

    /** The first level byte that Ox81, Ox0b or Ox28 decodes to the percentage. */
    private static int levelByte(String type, int percent) {
        for (int b = 0; b < 256; b++) {
            Double d = type.equals("81") ? 0.8 * (125 - b) : type.equals("28") ? 0.8335 * (120 - b) : 0.4 * b;
            if (d.intValue() == percent) return b;
        }
        return 0;
    }

    /** The data with its third byte (chars 4-5) replaced. */
    private static String withByte(String data, int b) {
        return data.substring(0, 4) + hex(b) + data.substring(6);
    }

    private static String hex(int b) {
        return String.format("%02x", b & 0xff);
    }

    // ---- plumbing ----

    private void seed(JSONObject seed) throws JSONException {
        JSONObject hs = seed.getJSONObject("hubs");
        for (String id : keys(hs)) {
            JSONObject j = hs.getJSONObject(id);
            Hub h = new Hub(j.getString("name"), j.optBoolean("online", true));
            h.devices = j.getJSONObject("devices");
            for (String d : keys(h.devices)) {
                Object p = h.devices.getJSONObject(d).remove("PACKET");
                if (p != null) h.packets.put(d, (String) p);
            }
            hubs.put(id, h);
        }
        JSONArray as = seed.getJSONArray("accounts");
        for (int i = 0; i < as.length(); i++) {
            JSONObject j = as.getJSONObject(i);
            Account a = new Account(j.getString("email"), j.getString("password"), j.getString("name"));
            JSONArray ids = j.getJSONArray("hubs");
            for (int k = 0; k < ids.length(); k++) a.hubs.add(ids.getString(k));
            accounts.put(a.email.toLowerCase(), a);
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }

    private static Map<String, String> params(String rawQuery) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (rawQuery == null) return m;
        for (String kv : rawQuery.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith("PHPSESSID=")) return c.trim().substring("PHPSESSID=".length());
            }
        }
        return null;
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
