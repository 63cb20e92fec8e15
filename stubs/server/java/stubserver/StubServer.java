// Stand-in for the messaging API server, its sign-in page and its photo upload host, used by tests and the start command.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final long CHAT = 2000000000L;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern ITEM = Pattern.compile("([a-z]*)(-?\\d+)_(\\d+).*");
    private static final Map<String, Integer> COLORS = new HashMap<>();

    static {
        COLORS.put("user", 0x4A76A8);
        COLORS.put("chat", 0x5B9E4D);
        COLORS.put("group", 0xE08A2C);
        COLORS.put("photo", 0x8C9BAB);
        COLORS.put("sticker", 0xF2C94C);
        COLORS.put("captcha", 0xD64541);
        COLORS.put("thumb", 0x8E44AD);
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Random random = new Random();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> friends = new HashMap<>();
    private final Map<Integer, JsonObject> groups = new HashMap<>();
    private final Map<Integer, Chat> chats = new HashMap<>();
    private final Map<String, JsonObject> media = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> devices = new HashMap<>();
    private final Map<String, Integer> uploadKeys = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Integer, Deque<Long>> sends = new HashMap<>();
    private final Set<String> captchas = new HashSet<>();
    private final Map<String, byte[]> pngs = new HashMap<>();
    private int lastMessageId;
    private int lastChatId;
    private int lastPhotoId;

    private static class Msg {
        int id;
        int from;
        long peer;
        long date;
        String body = "";
        String action;
        JsonArray attachments = new JsonArray();
        JsonArray fwd = new JsonArray();
        boolean read;
        Set<Integer> audience = new HashSet<>();
    }

    private static class Chat {
        int id;
        int admin;
        String title;
        List<Integer> members = new ArrayList<>();
    }

    private static class Upload {
        int owner;
        byte[] data;
        String hash;
    }

    private static class ApiError extends RuntimeException {
        final int code;
        final String sid;

        ApiError(int code, String msg, String sid) {
            super(msg);
            this.code = code;
            this.sid = sid;
        }

        ApiError(int code, String msg) {
            this(code, msg, null);
        }
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.load();
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API:     " + s.url() + "/method/");
        System.out.println("Sign-in: " + s.url() + "/authorize");
        System.out.println("Stickers: " + s.url() + "/img/sticker/");
    }

    /** Drops all state and loads the seed again, so that each test starts from the same data. */
    public synchronized void reset() {
        for (Map<?, ?> m : Arrays.asList(users, friends, groups, chats, media, tokens, devices, uploadKeys, uploads, files, sends)) {
            m.clear();
        }
        messages.clear();
        captchas.clear();
        lastMessageId = lastChatId = lastPhotoId = 0;
        try {
            load();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String signIn(int userId) {
        if (!users.containsKey(userId)) {
            throw new IllegalArgumentException("unknown user " + userId);
        }
        String t = token(32);
        tokens.put(t, userId);
        return t;
    }

    // ---- seed ----

    private synchronized void load() throws IOException {
        JsonObject s;
        try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("/stubserver/seed.json"), UTF_8)) {
            s = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement e : s.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            int id = u.get("id").getAsInt();
            u.addProperty("photo_100", url() + "/img/user/" + id + "_100");
            u.addProperty("photo_200", url() + "/img/user/" + id + "_200");
            JsonObject seen = new JsonObject();
            seen.addProperty("time", now() - u.remove("seen_ago").getAsLong());
            u.add("last_seen", seen);
            users.put(id, u);
        }
        for (JsonElement e : s.getAsJsonArray("friends")) {
            int a = e.getAsJsonArray().get(0).getAsInt();
            int b = e.getAsJsonArray().get(1).getAsInt();
            friends.computeIfAbsent(a, k -> new ArrayList<>()).add(b);
            friends.computeIfAbsent(b, k -> new ArrayList<>()).add(a);
        }
        for (JsonElement e : s.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            int id = g.get("id").getAsInt();
            g.addProperty("type", "group");
            for (int size : new int[]{50, 100, 200}) {
                g.addProperty("photo_" + size, url() + "/img/group/" + id + "_" + size);
            }
            groups.put(id, g);
        }
        for (JsonElement e : s.getAsJsonArray("chats")) {
            JsonObject o = e.getAsJsonObject();
            Chat c = new Chat();
            c.id = o.get("id").getAsInt();
            c.title = o.get("title").getAsString();
            c.admin = o.get("admin_id").getAsInt();
            for (JsonElement u : o.getAsJsonArray("users")) {
                c.members.add(u.getAsInt());
            }
            chats.put(c.id, c);
            lastChatId = Math.max(lastChatId, c.id);
        }
        for (JsonElement e : s.getAsJsonArray("photos")) {
            JsonObject p = dated(e.getAsJsonObject());
            int id = p.get("id").getAsInt();
            sizes(p, url() + "/img/photo/" + p.get("owner_id").getAsInt() + "_" + id + "/");
            put("photo", p);
            lastPhotoId = Math.max(lastPhotoId, id);
        }
        for (JsonElement e : s.getAsJsonArray("audio")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("url", url() + "/file/audio" + item(a) + ".mp3");
            put("audio", a);
        }
        for (JsonElement e : s.getAsJsonArray("video")) {
            JsonObject v = dated(e.getAsJsonObject());
            v.addProperty("photo_130", url() + "/img/thumb/" + item(v) + "_130");
            v.addProperty("photo_320", url() + "/img/thumb/" + item(v) + "_320");
            v.addProperty("photo_640", url() + "/img/thumb/" + item(v) + "_640");
            v.addProperty("player", url() + "/player/" + item(v));
            put("video", v);
        }
        for (JsonElement e : s.getAsJsonArray("docs")) {
            JsonObject d = dated(e.getAsJsonObject());
            d.addProperty("url", url() + "/file/doc" + item(d) + "." + d.get("ext").getAsString());
            put("doc", d);
        }
        for (JsonElement e : s.getAsJsonArray("posts")) {
            JsonObject p = dated(e.getAsJsonObject());
            p.addProperty("owner_id", p.get("from_id").getAsInt());
            p.addProperty("to_id", p.get("from_id").getAsInt());
            p.addProperty("post_type", "post");
            for (String k : new String[]{"likes", "reposts", "comments"}) {
                JsonObject c = new JsonObject();
                c.addProperty("count", p.remove(k).getAsInt());
                p.add(k, c);
            }
            p.add("attachments", attachments(p.getAsJsonArray("attachments")));
            media.put("wall" + p.get("from_id").getAsInt() + "_" + p.get("id").getAsInt(), p);
        }
        List<JsonObject> seed = new ArrayList<>();
        for (JsonElement e : s.getAsJsonArray("messages")) {
            seed.add(e.getAsJsonObject());
        }
        seed.sort((a, b) -> Long.compare(b.get("ago").getAsLong(), a.get("ago").getAsLong()));
        for (JsonObject o : seed) {
            Msg m = new Msg();
            m.from = o.get("from").getAsInt();
            long ago = o.get("ago").getAsLong();
            long since = (now() + TimeZone.getDefault().getOffset(now() * 1000) / 1000) % 86400;
            // The app's "today" starts at local midnight: in the first hours after it, today's
            // seed messages are pressed into the time since then, in the same order.
            if (ago < 14400 && since < 14400) {
                ago = ago * since / 14400;
            }
            m.date = now() - ago;
            m.body = o.has("body") ? o.get("body").getAsString() : "";
            m.action = o.has("action") ? o.get("action").getAsString() : null;
            m.read = !o.has("unread");
            if (o.has("attachments")) {
                m.attachments = attachments(o.getAsJsonArray("attachments"));
            }
            if (o.has("sticker_id")) {
                m.attachments.add(sticker(o.get("sticker_id").getAsInt()));
            }
            if (o.has("fwd")) {
                for (JsonElement f : o.getAsJsonArray("fwd")) {
                    JsonObject fo = f.getAsJsonObject();
                    JsonObject fm = new JsonObject();
                    fm.addProperty("user_id", fo.get("from").getAsInt());
                    fm.addProperty("date", now() - fo.get("ago").getAsLong());
                    fm.addProperty("body", fo.get("body").getAsString());
                    m.fwd.add(fm);
                }
            }
            if (o.has("chat")) {
                Chat c = chats.get(o.get("chat").getAsInt());
                m.peer = CHAT + c.id;
                add(m, c.members);
            } else {
                m.peer = o.get("to").getAsInt();
                add(m, List.of(m.from, (int) m.peer));
            }
        }
    }

    private JsonObject dated(JsonObject o) {
        o.addProperty("date", now() - (o.has("ago") ? o.remove("ago").getAsLong() : 0));
        return o;
    }

    private static String item(JsonObject o) {
        return o.get("owner_id").getAsInt() + "_" + o.get("id").getAsInt();
    }

    private void put(String type, JsonObject o) {
        media.put(type + item(o), o);
    }

    private void sizes(JsonObject p, String base) {
        for (int size : new int[]{75, 130, 604, 807, 1280}) {
            p.addProperty("photo_" + size, base + size);
        }
    }

    private JsonArray attachments(JsonArray seed) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed) {
            out.add(e.isJsonObject() ? e : resolve(e.getAsString()));
        }
        return out;
    }

    private JsonObject resolve(String token) {
        Matcher m = ITEM.matcher(token);
        JsonObject o = m.matches() ? media.get(m.group(1) + m.group(2) + "_" + m.group(3)) : null;
        if (o == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: attachment " + token + " not found");
        }
        JsonObject a = new JsonObject();
        a.addProperty("type", m.group(1));
        a.add(m.group(1), o.deepCopy());
        return a;
    }

    private JsonObject sticker(long id) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("product_id", 1);
        for (int size : new int[]{64, 128, 256, 352}) {
            s.addProperty("photo_" + size, url() + "/img/sticker/" + id + "_" + size);
        }
        s.addProperty("width", 256);
        s.addProperty("height", 256);
        JsonObject a = new JsonObject();
        a.addProperty("type", "sticker");
        a.add("sticker", s);
        return a;
    }

    private void add(Msg m, Collection<Integer> audience) {
        m.id = ++lastMessageId;
        m.audience.addAll(audience);
        messages.add(m);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/method/")) {
                String body;
                synchronized (this) {
                    body = api(path.substring(8), q);
                }
                reply(ex, 200, "application/json; charset=utf-8", body.getBytes(UTF_8));
            } else if (path.equals("/authorize")) {
                authorize(ex, q);
            } else if (path.startsWith("/upload/")) {
                upload(ex, path.substring(8));
            } else if (path.startsWith("/img/")) {
                image(ex, path.split("/"));
            } else if (path.startsWith("/file/")) {
                // Every /file/ path gets the same short text body, so audio and document URLs
                // carry no real content, unlike the VK API's file URLs.
                reply(ex, 200, path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", "stub file\n".getBytes(UTF_8));
            } else if (path.startsWith("/player/")) {
                // The player page is a placeholder showing only the video id, not a playable embed
                // as the VK API's player URL gives.
                reply(ex, 200, "text/html; charset=utf-8",
                        ("<html><body><p>Video " + esc(path.substring(8)) + "</p></body></html>").getBytes(UTF_8));
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Absent, empty and "null" values are all left out. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String v = decode(pair.substring(eq + 1));
            if (!v.isEmpty() && !v.equals("null")) {
                q.put(decode(pair.substring(0, eq)), v);
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        int id = 0;
        try {
            id = Integer.parseInt(q.getOrDefault("user_id", "0"));
        } catch (NumberFormatException ignored) {
        }
        synchronized (this) {
            if (redirect != null && users.containsKey(id)) {
                // Any listed user is signed in from user_id alone, with no credentials, and the
                // redirect always says expires_in=0; the VK API's sign-in page asks the user to
                // log in.
                ex.getResponseHeaders().set("Location", redirect + "#access_token=" + signIn(id) + "&expires_in=0&user_id=" + id);
                reply(ex, 302, "text/plain", new byte[0]);
                return;
            }
        }
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
                + "<h3>Sign in</h3><form method=\"get\" action=\"/authorize\">");
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().equals("user_id")) {
                h.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                        .append(esc(e.getValue())).append("\">");
            }
        }
        h.append("<select name=\"user_id\">");
        synchronized (this) {
            for (JsonObject u : users.values()) {
                h.append("<option value=\"").append(u.get("id").getAsInt()).append("\">")
                        .append(esc(u.get("first_name").getAsString() + " " + u.get("last_name").getAsString()))
                        .append("</option>");
            }
        }
        h.append("</select> <input type=\"submit\" value=\"Sign in\"></form></body></html>");
        reply(ex, 200, "text/html; charset=utf-8", h.toString().getBytes(UTF_8));
    }

    private void upload(HttpExchange ex, String key) throws IOException {
        byte[] file = Blobs.firstFile(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
        JsonObject r = new JsonObject();
        synchronized (this) {
            Integer owner = uploadKeys.remove(key);
            if (owner == null || file == null || file.length == 0) {
                reply(ex, 400, "text/plain", (owner == null ? "unknown upload key" : "no file").getBytes(UTF_8));
                return;
            }
            Upload u = new Upload();
            u.owner = owner;
            u.data = file;
            u.hash = token(16);
            String photo = token(24);
            uploads.put(photo, u);
            r.addProperty("server", 1);
            r.addProperty("photo", photo);
            r.addProperty("hash", u.hash);
        }
        reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(r).getBytes(UTF_8));
    }

    private void image(HttpExchange ex, String[] p) throws IOException {
        byte[] data = null;
        String type = "image/png";
        synchronized (this) {
            if (p.length > 3 && p[2].equals("up")) {
                // The size part of the path is ignored, so every photo_N of an uploaded photo
                // serves the uploaded bytes unscaled, unlike the VK API, whose photo sizes are
                // scaled copies.
                data = files.get(p[3]);
                if (data != null && (data[0] & 255) != 0x89) {
                    type = "image/jpeg";
                }
            } else if (p.length > 3 && COLORS.containsKey(p[2])) {
                // One colour per kind and id, whatever the size: ".../5_128" and ".../5/128.png" are id 5.
                String id = p[2] + "/" + (p.length > 4 ? p[3] : p[3].replaceFirst("_\\d+$", ""));
                // Every picture is 96×96 pixels, so photo_1280 is no larger than photo_75, unlike
                // the VK API's photo URLs, which serve each named size.
                data = pngs.computeIfAbsent(id, k -> Blobs.png(96, 96,
                        COLORS.get(p[2]) ^ (new Random(k.hashCode()).nextInt() & 0x707070)));
            }
        }
        if (data == null) {
            reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        } else {
            reply(ex, 200, type, data);
        }
    }

    // ---- API ----

    private String api(String method, Map<String, String> q) {
        JsonObject root = new JsonObject();
        try {
            String token = q.get("access_token");
            if (token == null) {
                throw new ApiError(5, "User authorization failed: no access_token passed.");
            }
            Integer me = tokens.get(token);
            if (me == null) {
                throw new ApiError(5, "User authorization failed: invalid access_token.");
            }
            root.add("response", call(method, me, q));
        } catch (ApiError e) {
            JsonObject err = new JsonObject();
            err.addProperty("error_code", e.code);
            err.addProperty("error_msg", e.getMessage());
            if (e.sid != null) {
                err.addProperty("captcha_sid", e.sid);
                // The captcha image is a generated solid-colour PNG with no text to read, unlike
                // the VK API's captcha images.
                err.addProperty("captcha_img", url() + "/img/captcha/" + e.sid);
            }
            root.add("error", err);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject err = new JsonObject();
            err.addProperty("error_code", 1);
            err.addProperty("error_msg", "Unknown error occurred");
            root.add("error", err);
        }
        return GSON.toJson(root);
    }

    private JsonElement call(String method, int me, Map<String, String> q) {
        switch (method) {
            case "messages.getHistory":
                return history(me, q);
            case "messages.getDialogs":
                return dialogs(me, q);
            case "messages.send":
                return new JsonPrimitive(send(me, q));
            case "messages.markAsRead":
                for (Msg m : conversation(me, peer(q, "peer_id"))) {
                    if (m.from != me) {
                        // Every incoming message of the conversation is marked read; message_ids
                        // and start_message_id, which the VK API uses to limit the range, are
                        // ignored.
                        m.read = true;
                    }
                }
                return new JsonPrimitive(1);
            case "messages.deleteDialog":
                for (Msg m : conversation(me, peer(q, "user_id"))) {
                    m.audience.remove(me);
                }
                return new JsonPrimitive(1);
            case "messages.removeChatUser":
                return removeChatUser(me, q);
            case "messages.createChat":
                return createChat(me, q);
            case "messages.getChat":
                return getChat(q);
            case "users.get":
                return usersGet(me, q);
            case "friends.get":
                // Full user objects are returned whatever fields are asked, unlike the VK API's
                // friends.get, which returns bare user ids unless fields is given.
                return page(usersOf(friends.getOrDefault((int) num(q, "user_id", me), List.of())), q);
            case "account.setOnline":
            case "account.setUserOffline":
                JsonObject u = users.get(me);
                u.addProperty("online", method.equals("account.setOnline") ? 1 : 0);
                u.getAsJsonObject("last_seen").addProperty("time", now());
                return new JsonPrimitive(1);
            case "account.registerDevice":
                if (q.containsKey("token")) {
                    // The token is only recorded; this server never sends push messages, unlike
                    // the VK API, which pushes to registered devices.
                    devices.put(q.get("token"), me);
                }
                return new JsonPrimitive(1);
            case "account.unregisterDevice":
                if (q.containsKey("token")) {
                    devices.remove(q.get("token"));
                }
                return new JsonPrimitive(1);
            case "photos.getAll":
                return page(owned("photo", num(q, "owner_id", me)), q);
            case "photos.getMessagesUploadServer":
                String key = token(16);
                uploadKeys.put(key, me);
                JsonObject server = new JsonObject();
                server.addProperty("upload_url", url() + "/upload/" + key);
                return server;
            case "photos.saveMessagesPhoto":
                return savePhoto(me, q);
            case "audio.get":
                return page(owned("audio", num(q, "owner_id", me)), q);
            case "audio.search":
                return page(search("audio", q.getOrDefault("q", "")), q);
            case "video.get":
                if (q.containsKey("videos")) {
                    List<JsonElement> found = new ArrayList<>();
                    for (String v : list(q.get("videos"))) {
                        JsonObject o = media.get("video" + v.replaceAll("^(-?\\d+_\\d+).*", "$1"));
                        if (o != null) {
                            found.add(o);
                        }
                    }
                    return page(found, q);
                }
                return page(owned("video", num(q, "owner_id", me)), q);
            case "video.search":
                return page(search("video", q.getOrDefault("q", "")), q);
            case "docs.get":
                return page(owned("doc", num(q, "owner_id", me)), q);
            case "wall.getById":
                return wallGetById(q);
            default:
                throw new ApiError(3, "Unknown method passed.");
        }
    }

    private JsonElement history(int me, Map<String, String> q) {
        List<Msg> conv = conversation(me, peer(q, "user_id"));
        long offset = num(q, "offset", 0);
        long count = num(q, "count", 20);
        long start = num(q, "start_message_id", 0);
        List<Msg> picked = new ArrayList<>();
        if (offset < 0) {
            for (Msg m : conv) {
                if (m.id > start && picked.size() < count) {
                    picked.add(m);
                }
            }
            Collections.reverse(picked);
        } else {
            for (int i = conv.size() - 1; i >= 0; i--) {
                if (start == 0 || conv.get(i).id <= start) {
                    picked.add(conv.get(i));
                }
            }
            picked = picked.subList((int) Math.min(offset, picked.size()), (int) Math.min(offset + count, picked.size()));
        }
        JsonArray items = new JsonArray();
        for (Msg m : picked) {
            items.add(json(m, me));
        }
        JsonObject r = new JsonObject();
        r.addProperty("count", conv.size());
        r.add("items", items);
        return r;
    }

    private JsonElement dialogs(int me, Map<String, String> q) {
        Map<Long, Msg> last = new HashMap<>();
        Map<Long, Integer> unread = new HashMap<>();
        for (Msg m : messages) {
            if (m.audience.contains(me)) {
                last.put(key(m, me), m);
                if (m.from != me && !m.read) {
                    unread.merge(key(m, me), 1, Integer::sum);
                }
            }
        }
        List<Msg> list = new ArrayList<>(last.values());
        list.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : b.id - a.id);
        List<JsonElement> items = new ArrayList<>();
        for (Msg m : list) {
            JsonObject d = new JsonObject();
            d.addProperty("unread", unread.getOrDefault(key(m, me), 0));
            d.add("message", json(m, me));
            items.add(d);
        }
        return page(items, q);
    }

    private int send(int me, Map<String, String> q) {
        Msg m = new Msg();
        m.from = me;
        m.date = now();
        List<Integer> audience;
        if (q.containsKey("chat_id")) {
            Chat c = chat(num(q, "chat_id", 0));
            if (!c.members.contains(me)) {
                throw new ApiError(7, "Permission to perform this action is denied");
            }
            m.peer = CHAT + c.id;
            audience = c.members;
        } else {
            m.peer = user(num(q, "user_id", 0));
            audience = List.of(me, (int) m.peer);
        }
        m.body = q.getOrDefault("message", "");
        for (String t : list(q.get("attachment"))) {
            m.attachments.add(resolve(t));
        }
        if (q.containsKey("sticker_id")) {
            m.attachments.add(sticker(num(q, "sticker_id", 0)));
        }
        for (String id : list(q.get("forward_messages"))) {
            for (Msg f : messages) {
                if (String.valueOf(f.id).equals(id) && f.audience.contains(me)) {
                    JsonObject fm = new JsonObject();
                    fm.addProperty("user_id", f.from);
                    fm.addProperty("date", f.date);
                    fm.addProperty("body", f.body);
                    if (f.attachments.size() > 0) {
                        fm.add("attachments", f.attachments);
                    }
                    m.fwd.add(fm);
                }
            }
        }
        if (m.body.isEmpty() && m.attachments.size() == 0 && m.fwd.size() == 0) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        }
        Deque<Long> times = sends.computeIfAbsent(me, k -> new ArrayDeque<>());
        long t = System.currentTimeMillis();
        while (!times.isEmpty() && times.peekFirst() < t - 60000) {
            times.pollFirst();
        }
        String sid = q.get("captcha_sid");
        // Any captcha_key is accepted as long as the sid was issued and not yet used, unlike the
        // VK API, which checks the typed text against the image.
        if (sid != null && q.containsKey("captcha_key") && captchas.remove(sid)) {
            times.clear();
        } else if (times.size() >= 5) {
            sid = String.valueOf(100000 + random.nextInt(900000));
            captchas.add(sid);
            throw new ApiError(14, "Captcha needed", sid);
        }
        times.addLast(t);
        add(m, audience);
        return m.id;
    }

    private JsonElement removeChatUser(int me, Map<String, String> q) {
        Chat c = chat(num(q, "chat_id", 0));
        int uid = user(num(q, "user_id", me));
        if (!c.members.contains(uid)) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: user is not in this chat");
        }
        if (uid != me && c.admin != me) {
            throw new ApiError(15, "Access denied: you are not the chat admin");
        }
        serviceMessage(uid, c, "chat_kick_user");
        c.members.remove(Integer.valueOf(uid));
        return new JsonPrimitive(1);
    }

    private JsonElement createChat(int me, Map<String, String> q) {
        Chat c = new Chat();
        c.id = ++lastChatId;
        c.admin = me;
        c.title = q.getOrDefault("title", "");
        c.members.add(me);
        for (String id : list(q.get("user_ids"))) {
            int uid = user(parseInt(id));
            if (!c.members.contains(uid)) {
                c.members.add(uid);
            }
        }
        chats.put(c.id, c);
        serviceMessage(me, c, "chat_create");
        return new JsonPrimitive(c.id);
    }

    /** A chat's service message (an action with no body), seen by its current members. */
    private void serviceMessage(int from, Chat c, String action) {
        Msg m = new Msg();
        m.from = from;
        m.date = now();
        m.peer = CHAT + c.id;
        m.action = action;
        add(m, c.members);
    }

    private JsonElement getChat(Map<String, String> q) {
        List<String> ids = list(q.containsKey("chat_ids") ? q.get("chat_ids") : q.get("chat_id"));
        JsonArray r = new JsonArray();
        for (String id : ids) {
            Chat c = chats.get(parseInt(id));
            if (c != null) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                o.addProperty("type", "chat");
                o.addProperty("title", c.title);
                o.addProperty("admin_id", c.admin);
                for (int size : new int[]{50, 100, 200}) {
                    o.addProperty("photo_" + size, url() + "/img/chat/" + c.id + "_" + size);
                }
                r.add(o);
            }
        }
        if (r.size() == 0) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: chat_id is undefined");
        }
        return r;
    }

    /**
     * Stored user objects are returned whole (photos, online, last_seen) whatever fields are
     * asked; the VK API's users.get gives only the id and names by default.
     */
    private JsonElement usersGet(int me, Map<String, String> q) {
        List<Integer> ids = new ArrayList<>();
        for (String id : list(q.get("user_ids"))) {
            ids.add(parseInt(id));
        }
        if (ids.isEmpty()) {
            ids.add(me);
        }
        JsonArray r = new JsonArray();
        for (JsonElement u : usersOf(ids)) {
            r.add(u);
        }
        if (r.size() == 0) {
            throw new ApiError(113, "Invalid user id");
        }
        return r;
    }

    private JsonElement savePhoto(int me, Map<String, String> q) {
        Upload u = uploads.get(q.getOrDefault("photo", ""));
        if (u == null || u.owner != me || !u.hash.equals(q.get("hash"))) {
            throw new ApiError(121, "Invalid hash");
        }
        uploads.remove(q.get("photo"));
        int id = ++lastPhotoId;
        files.put(me + "_" + id, u.data);
        int[] size = Blobs.size(u.data);
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("album_id", -3);
        p.addProperty("owner_id", me);
        sizes(p, url() + "/img/up/" + me + "_" + id + "/");
        p.addProperty("width", size[0]);
        p.addProperty("height", size[1]);
        p.addProperty("text", "");
        p.addProperty("date", now());
        put("photo", p);
        JsonArray r = new JsonArray();
        r.add(p);
        return r;
    }

    private JsonElement wallGetById(Map<String, String> q) {
        JsonArray items = new JsonArray();
        JsonArray profiles = new JsonArray();
        JsonArray groupList = new JsonArray();
        for (String id : list(q.get("posts"))) {
            JsonObject p = media.get("wall" + id.replaceAll("^(-?\\d+_\\d+).*", "$1"));
            if (p == null) {
                continue;
            }
            items.add(p);
            int from = p.get("from_id").getAsInt();
            if (from > 0 && users.containsKey(from)) {
                profiles.add(users.get(from));
            } else if (from < 0 && groups.containsKey(-from)) {
                groupList.add(groups.get(-from));
            }
        }
        if (num(q, "extended", 0) == 0) {
            return items;
        }
        JsonObject r = new JsonObject();
        r.add("items", items);
        r.add("profiles", profiles);
        r.add("groups", groupList);
        return r;
    }

    // ---- helpers ----

    private JsonObject json(Msg m, int me) {
        JsonObject o = new JsonObject();
        Chat c = m.peer >= CHAT ? chats.get((int) (m.peer - CHAT)) : null;
        o.addProperty("id", m.id);
        o.addProperty("date", m.date);
        o.addProperty("out", m.from == me ? 1 : 0);
        o.addProperty("user_id", c != null ? m.from : key(m, me));
        o.addProperty("from_id", m.from);
        o.addProperty("read_state", m.read ? 1 : 0);
        o.addProperty("body", m.body);
        if (c != null) {
            o.addProperty("chat_id", c.id);
            o.addProperty("title", c.title);
            o.addProperty("admin_id", c.admin);
            o.addProperty("users_count", c.members.size());
        }
        if (m.attachments.size() > 0) {
            o.add("attachments", m.attachments);
        }
        if (m.fwd.size() > 0) {
            o.add("fwd_messages", m.fwd);
        }
        if (m.action != null) {
            o.addProperty("action", m.action);
        }
        return o;
    }

    /** The conversation a message belongs to, as seen by me: the other user, or 2e9 + chat id. */
    private static long key(Msg m, int me) {
        return m.peer >= CHAT || m.from == me ? m.peer : m.from;
    }

    private List<Msg> conversation(int me, long peer) {
        List<Msg> r = new ArrayList<>();
        for (Msg m : messages) {
            if (m.audience.contains(me) && key(m, me) == peer) {
                r.add(m);
            }
        }
        return r;
    }

    private long peer(Map<String, String> q, String userKey) {
        return q.containsKey("chat_id") ? CHAT + num(q, "chat_id", 0) : num(q, userKey, 0);
    }

    private Chat chat(long id) {
        Chat c = chats.get((int) id);
        if (c == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: chat_id is undefined");
        }
        return c;
    }

    private int user(long id) {
        if (!users.containsKey((int) id)) {
            throw new ApiError(113, "Invalid user id");
        }
        return (int) id;
    }

    private List<JsonElement> usersOf(List<Integer> ids) {
        List<JsonElement> r = new ArrayList<>();
        for (int id : ids) {
            if (users.containsKey(id)) {
                r.add(users.get(id));
            }
        }
        return r;
    }

    private List<JsonElement> owned(String type, long owner) {
        List<JsonElement> r = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : media.entrySet()) {
            if (e.getKey().startsWith(type + owner + "_")) {
                r.add(e.getValue());
            }
        }
        return r;
    }

    private List<JsonElement> search(String type, String text) {
        String s = text.toLowerCase();
        List<JsonElement> r = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : media.entrySet()) {
            JsonObject o = e.getValue();
            if (e.getKey().matches(type + "-?\\d.*")
                    && ((o.has("artist") ? o.get("artist").getAsString() + " " : "") + o.get("title").getAsString()).toLowerCase().contains(s)) {
                r.add(o);
            }
        }
        return r;
    }

    /** {"count": all, "items": the offset/count window}; a count of 0 or less means all. */
    private JsonObject page(List<JsonElement> all, Map<String, String> q) {
        int from = (int) Math.min(Math.max(num(q, "offset", 0), 0), all.size());
        long count = num(q, "count", 0);
        int to = count <= 0 ? all.size() : (int) Math.min(from + count, all.size());
        JsonArray items = new JsonArray();
        for (JsonElement e : all.subList(from, to)) {
            items.add(e);
        }
        JsonObject r = new JsonObject();
        r.addProperty("count", all.size());
        r.add("items", items);
        return r;
    }

    private static List<String> list(String s) {
        List<String> r = new ArrayList<>();
        if (s != null) {
            for (String p : s.replaceAll("[\\[\\]\\s]", "").split(",")) {
                if (!p.isEmpty()) {
                    r.add(p);
                }
            }
        }
        return r;
    }

    private static long num(Map<String, String> q, String name, long def) {
        String v = q.get(name);
        try {
            return v == null ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name + " not integer");
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + s + " not integer");
        }
    }

    private String token(int length) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(abc.charAt(random.nextInt(abc.length())));
        }
        return b.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
