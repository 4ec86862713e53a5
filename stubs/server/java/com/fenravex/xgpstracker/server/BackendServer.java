// Backend stand-in: a small in-memory replacement of the app's tracking backend (see shared/api.md), seeded from seed.json.
package com.fenravex.xgpstracker.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class BackendServer {
    static class U { int id; String name, email, password; }
    static class G { int id; String name, code; int admin_id; List<Integer> members = new ArrayList<>(); }
    static class Seed { List<U> users = new ArrayList<>(); List<G> groups = new ArrayList<>(); }
    static class Pos { double lat, lng; float accuracy; long created_at; }
    static class Msg { int id, sender_id, receiver_id; String sender_name, title, body; boolean read; long created_at; }
    static class Notif { int id; transient int user; String title, body; boolean seen; long created_at; }
    static class Err extends RuntimeException { final int code; Err(int c, String m) { super(m); code = c; } }

    private final Gson gson = new Gson();
    private final Map<Integer, U> users = new HashMap<>();
    private final Map<Integer, G> groups = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, List<Pos>> positions = new HashMap<>();
    private final Map<Integer, List<JsonObject>> usage = new HashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Notif> notifs = new ArrayList<>();
    private HttpServer http;

    public static BackendServer start(int port, Path seed) {
        BackendServer s = new BackendServer();
        try {
            Seed d = s.gson.fromJson(Files.readString(seed), Seed.class);
            d.users.forEach(u -> s.users.put(u.id, u));
            d.groups.forEach(g -> s.groups.put(g.id, g));
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/api/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json"));
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            out = route(ex);
        } catch (Err e) {
            code = e.code;
            out = Map.of("message", e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            out = Map.of("message", String.valueOf(e.getMessage()));
        }
        byte[] b = (out instanceof String ? (String) out : gson.toJson(out)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private Object route(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(5).split("/");
        String r = ex.getRequestMethod() + " " + String.join("/", Arrays.stream(p).map(x -> x.matches("\\d+") ? "#" : x).toList());
        JsonObject body = ex.getRequestMethod().equals("POST") ? gson.fromJson(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class) : null;
        if (r.equals("POST login")) {
            for (U u : users.values())
                if (u.email.equalsIgnoreCase(body.get("email").getAsString()) && u.password.equals(body.get("password").getAsString())) {
                    String t = UUID.randomUUID().toString();
                    tokens.put(t, u.id);
                    return Map.of("access_token", t, "user", user(u));
                }
            throw new Err(401, "Invalid credentials");
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer me = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (me == null) throw new Err(401, "Unauthenticated");
        long now = System.currentTimeMillis() / 1000;
        switch (r) {
            case "GET groups": return groups.values().stream().filter(g -> g.members.contains(me)).map(this::group).toList();
            case "GET groups/#/users": {
                G g = groups.get(Integer.parseInt(p[1]));
                if (g == null) throw new Err(404, "Group not found");
                if (!g.members.contains(me)) throw new Err(403, "Not a member");
                List<Map<String, Object>> l = new ArrayList<>();
                for (int id : g.members) {
                    List<Pos> h = positions.getOrDefault(id, List.of());
                    Pos last = h.isEmpty() ? new Pos() : h.get(h.size() - 1);
                    l.add(Map.of("id", id, "name", users.get(id).name, "lat", last.lat, "lng", last.lng, "created_at", last.created_at));
                }
                return l;
            }
            case "POST groups/join": {
                G g = groups.values().stream().filter(x -> x.code.equals(body.get("code").getAsString())).findFirst()
                        .orElseThrow(() -> new Err(404, "Unknown code"));
                if (!g.members.contains(me)) g.members.add(me);
                return group(g);
            }
            case "POST positions": {
                Pos pos = gson.fromJson(body, Pos.class);
                positions.computeIfAbsent(me, k -> new ArrayList<>()).add(pos);
                return pos;
            }
            case "GET users/#/positions": {
                int id = Integer.parseInt(p[1]);
                if (id != me && groups.values().stream().noneMatch(g -> g.members.contains(me) && g.members.contains(id)))
                    throw new Err(403, "No shared group");
                return positions.getOrDefault(id, List.of());
            }
            case "GET messages": {
                List<Msg> l = new ArrayList<>(messages.stream().filter(m -> m.receiver_id == me).toList());
                Collections.reverse(l);
                return Map.of("data", l);
            }
            case "GET messages/chat/#": {
                int o = Integer.parseInt(p[2]);
                return Map.of("data", messages.stream().filter(m -> m.sender_id == me && m.receiver_id == o
                        || m.sender_id == o && m.receiver_id == me).toList());
            }
            case "POST messages": {
                U to = users.get(body.get("user").getAsInt());
                if (to == null) throw new Err(404, "Unknown user");
                Msg m = new Msg();
                m.id = messages.size() + 1; m.sender_id = me; m.sender_name = users.get(me).name; m.receiver_id = to.id;
                m.title = body.has("title") && !body.get("title").isJsonNull() ? body.get("title").getAsString() : null;
                m.body = body.get("body").getAsString(); m.created_at = now;
                messages.add(m);
                return m;
            }
            case "POST messages/#/read": {
                Msg m = messages.stream().filter(x -> x.id == Integer.parseInt(p[1]) && x.receiver_id == me).findFirst()
                        .orElseThrow(() -> new Err(404, "Message not found"));
                m.read = true;
                return Map.of("id", m.id, "read", true);
            }
            case "GET messages/unread": return messages.stream().filter(m -> m.receiver_id == me && !m.read).count();
            case "GET notifications": {
                List<Notif> l = new ArrayList<>(notifs.stream().filter(n -> n.user == me).toList());
                Collections.reverse(l);
                String s = gson.toJson(Map.of("data", l));
                l.forEach(n -> n.seen = true);
                return s;
            }
            case "GET notifications/unseen": return notifs.stream().filter(n -> n.user == me && !n.seen).count();
            case "POST alerts": {
                G g = groups.get(body.get("group_id").getAsInt());
                if (g == null) throw new Err(404, "Group not found");
                Notif n = new Notif();
                n.id = notifs.size() + 1; n.user = g.admin_id; n.created_at = now;
                n.title = body.get("title").getAsString(); n.body = body.get("body").getAsString();
                notifs.add(n);
                return Map.of("id", n.id);
            }
            case "POST usage": {
                JsonObject u = new JsonObject();
                u.addProperty("use_times", body.get("use_times").getAsInt());
                u.addProperty("duration", body.get("duration").getAsLong());
                usage.computeIfAbsent(me, k -> new ArrayList<>()).add(u);
                return u;
            }
        }
        throw new Err(404, "Not found");
    }

    private Map<String, Object> user(U u) { return Map.of("id", u.id, "name", u.name, "email", u.email); }

    private Map<String, Object> group(G g) {
        return Map.of("id", g.id, "name", g.name, "code", g.code, "admin_id", g.admin_id);
    }
}
