/*
 * Imitates the app's REST server on a local HttpServer, so nothing in its replies shows how the
 * real server answers. The constructor copies each regular file under the source directory into a
 * new temporary directory. Later reads and writes go to that copy, so changes made through
 * requests (new devices, chosen apps, sent messages, passwords, view dates) last until stop
 * deletes it. The synchronized handle picks a helper by request path, and the helpers share
 * devices.json and apps.json. device adds a record the first time an unknown udid appears, and an
 * exception thrown while handling is printed and answered with an empty 500.
 */
package com.dratavel.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A stand-in for the app's REST API server, written for this project: it is not the real server.
 * It answers the paths of stubs/README.md on 127.0.0.1, computing each reply from the request and
 * a working copy of stubs/data (system property "stubs.data" names another source directory).
 */
public class ApiStub implements HttpHandler {
    private static final String PICKER = "s-dratavel";
    private static final String API_SECRET = "YOUR_API_SECRET";
    private static final Gson mGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();
    private final HttpServer mServer;
    private final Path mData;
    private final String mAddress;

    private ApiStub(int port, Path source) throws IOException {
        mData = Files.createTempDirectory("apistub");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    Path to = mData.resolve(source.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this);
        // Requests are read on their own threads, so one slow connection holds up no other; handle is synchronized
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mAddress = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public static ApiStub start(int port) throws IOException {
        return new ApiStub(port, Paths.get(System.getProperty("stubs.data", "stubs/data")));
    }

    public String address() {
        return mAddress;
    }

    public void stop() {
        mServer.stop(0);
        try (Stream<Path> files = Files.walk(mData)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws IOException {
        ApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("API stand-in at " + stub.address() + ", data in " + stub.mData);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Headers h = ex.getRequestHeaders();
            String ac = h.getFirst("ac");
            if (path.startsWith("/api/docs/")) {
                docs(ex, path.substring(10), h);
            } else if (path.startsWith("/content/")) {
                String[] parts = path.substring(9).split("/", 2);
                Path file = mData.resolve(parts[0] + "/content/" + parts[1]);
                if (!Files.isRegularFile(file)) {
                    file = mData.resolve("content/" + parts[1]);
                }
                sendFile(ex, file, null);
            } else if (path.startsWith("/web/")) {
                web(ex, path.substring(5));
            } else if (path.equals("/api/apps")) {
                send(ex, 200, mGson.toJson(deviceApps(device(h.getFirst("udid")))));
            } else if (path.equals("/api/msgs")) {
                send(ex, 200, mGson.toJson(msgs(ac, h)));
            } else if (path.equals("/api/model")) {
                model(ex, ac, h.getFirst("model"));
            } else if (path.equals("/api/transfer")) {
                String[] pages = {null, "send", "register", "profile", "apps"};
                int scope = Integer.parseInt(h.getFirst("scope"));
                JsonObject reply = new JsonObject();
                reply.addProperty("url", mAddress + "/web/" + pages[scope] + "?udid=" + enc(h.getFirst("udid")) + "&ac=" + enc(ac));
                reply.addProperty("scope", scope);
                send(ex, 200, mGson.toJson(reply));
            } else if (path.equals("/api/gcal")) {
                gcal(ex, h.getFirst("calid"));
            } else if (path.equals("/api/cleardata")) {
                JsonObject devices = read("devices.json").getAsJsonObject();
                JsonObject dev = device(devices, h.getFirst("udid"));
                dev.getAsJsonArray("apps").remove(new JsonPrimitive(ac));
                dev.getAsJsonArray("registered").remove(new JsonPrimitive(ac));
                if (dev.getAsJsonArray("apps").isEmpty()) {
                    dev.getAsJsonArray("apps").add(PICKER);
                }
                write("devices.json", devices);
                send(ex, 200, "{\"cleared\": true}");
            } else {
                send(ex, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "");
        }
    }

    /** Model file "model" of app ac; json/defaults.json is the app's mDefaults. */
    private void model(HttpExchange ex, String ac, String model) throws IOException {
        JsonObject app = app(ac);
        if (app != null && "json/defaults.json".equals(model)) {
            send(ex, 200, mGson.toJson(app.get("mDefaults")));
        } else if (app != null && model != null && Files.isRegularFile(mData.resolve(ac + "/" + model))) {
            send(ex, 200, Files.readString(mData.resolve(ac + "/" + model)));
        } else {
            send(ex, 404, "");
        }
    }

    /** Messages of app ac, with the device's apps, its flags and the other apps that have newer messages. */
    private JsonObject msgs(String ac, Headers h) throws IOException {
        JsonObject dev = device(h.getFirst("udid"));
        JsonObject reply = appMsgs(ac);
        List<String> acs = List.of(String.valueOf(h.getFirst("acs")).split(","));
        String[] latest = String.valueOf(h.getFirst("latest")).split(",");
        JsonArray newer = new JsonArray();
        for (JsonElement e : dev.getAsJsonArray("apps")) {
            String other = e.getAsString();
            int i = acs.indexOf(other);
            long seen = i >= 0 && i < latest.length ? Long.parseLong(latest[i].trim()) : 0;
            if (!other.equals(ac) && newest(other) > seen) {
                JsonObject l = new JsonObject();
                l.addProperty("appCode", other);
                newer.add(l);
            }
        }
        boolean registered = dev.getAsJsonArray("registered").contains(new JsonPrimitive(ac));
        reply.addProperty("registerNeeded", String.valueOf(!registered && "true".equals(str(reply, "registerNeeded"))));
        reply.addProperty("hasProfile", String.valueOf(registered));
        reply.addProperty("sendEnabled", String.valueOf("true".equals(str(reply, "sendEnabled"))));
        reply.add("phoneId", dev.get("phoneId"));
        reply.add("apps", deviceApps(dev));
        reply.add("appCodesWithNewMsgs", newer);
        return reply;
    }

    private JsonObject appMsgs(String ac) throws IOException {
        Path file = mData.resolve(ac + "/msgs.json");
        return Files.isRegularFile(file) ? read(ac + "/msgs.json").getAsJsonObject()
                : JsonParser.parseString("{\"msgs\": []}").getAsJsonObject();
    }

    private long newest(String ac) throws IOException {
        long max = 0;
        for (JsonElement m : appMsgs(ac).getAsJsonArray("msgs")) {
            max = Math.max(max, m.getAsJsonObject().get("msgId").getAsLong());
        }
        return max;
    }

    /** A calendar's events as a model: level1 calendar rows, sorted by date, the date in icon. */
    private void gcal(HttpExchange ex, String calId) throws Exception {
        JsonElement cal = calId == null ? null : read("calendars.json").getAsJsonObject().get(calId);
        if (cal == null) {
            send(ex, 404, "");
            return;
        }
        List<JsonObject> events = new ArrayList<>();
        cal.getAsJsonObject().getAsJsonArray("events").forEach(e -> events.add(e.getAsJsonObject()));
        events.sort(Comparator.comparing(e -> str(e, "date")));
        JsonArray rows = new JsonArray();
        for (JsonObject e : events) {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(str(e, "date"));
            JsonObject row = new JsonObject();
            row.addProperty("name", str(e, "name"));
            row.addProperty("icon", new SimpleDateFormat("EEE d MMM", Locale.ENGLISH).format(date));
            row.addProperty("Calendar", "true");
            if (e.has("text")) {
                row.addProperty("text", str(e, "text"));
            } else {
                row.addProperty("leaf", "true");
            }
            rows.add(row);
        }
        JsonObject model = new JsonObject();
        model.addProperty("Version", "1");
        model.addProperty("desc", str(cal.getAsJsonObject(), "title"));
        model.add("level1", rows);
        send(ex, 200, mGson.toJson(model));
    }

    /**
     * The family-document requests. Authorization is Basic "ac/login/secret:handset/version"; the
     * login has a prefix per request ("---" check, "v2-" one-time key, "vs-" the others).
     */
    private void docs(HttpExchange ex, String what, Headers h) throws IOException {
        if (h.getFirst("Authorization") == null) {
            send(ex, 401, "");
            return;
        }
        String auth = new String(Base64.getDecoder().decode(h.getFirst("Authorization").substring(6).trim()), StandardCharsets.UTF_8);
        String[] user = auth.substring(0, auth.lastIndexOf(':')).split("/", 3);
        String ac = user[0];
        String login = what.equals("autologin") ? h.getFirst("login") : user[1].replaceFirst("^(---|v2-|vs-)", "");
        JsonArray accounts = Files.isRegularFile(mData.resolve(ac + "/accounts.json"))
                ? read(ac + "/accounts.json").getAsJsonArray() : new JsonArray();
        JsonObject acct = null;
        for (JsonElement a : accounts) {
            if (str(a.getAsJsonObject(), "login").equals(login)) {
                acct = a.getAsJsonObject();
            }
        }
        if (acct == null) {
            send(ex, what.equals("autologin") ? 401 : 404, "");
            return;
        }
        String password = str(acct, "password");
        String email = str(acct, "email");
        String household = str(acct, "householdId");
        boolean ids = user[2].equals(str(acct, "studentId")) && household.equals(h.getFirst("householdid"));
        switch (what) {
            case "check":
                send(ex, password == null ? 401 : email == null ? 202 : 200,
                        password == null || email == null ? "" : "{\"email\": " + mGson.toJson(email) + "}");
                return;
            case "login":
                send(ex, user[2].equals(password) ? 200 : 401, user[2].equals(password) ? details(acct) : "");
                return;
            case "otk":
                send(ex, user[2].equals(str(acct, "otk")) ? 200 : 401, user[2].equals(str(acct, "otk"))
                        ? ac + "/" + str(acct, "studentId") + "/" + household + "/" + str(acct, "householdName") : "");
                return;
            case "autologin":
                boolean ok = API_SECRET.equals(user[2]) && password != null && household.equals(h.getFirst("HID"));
                send(ex, ok ? 200 : 401, ok ? details(acct) : "");
                return;
            case "password":
                String newPassword = h.getFirst("password");
                if (!ids || newPassword == null || newPassword.length() < 8) {
                    send(ex, ids ? 406 : 401, "");
                    return;
                }
                acct.addProperty("password", newPassword);
                if (h.getFirst("email") != null && !h.getFirst("email").isBlank()) {
                    acct.addProperty("email", h.getFirst("email"));
                }
                write(ac + "/accounts.json", accounts);
                send(ex, 200, details(acct));
                return;
            case "doc":
                JsonObject doc = null;
                for (JsonElement d : acct.getAsJsonArray("docs")) {
                    if (str(d.getAsJsonObject(), "docId").equals(h.getFirst("docid"))) {
                        doc = d.getAsJsonObject();
                    }
                }
                if (!ids || doc == null) {
                    send(ex, ids ? 404 : 401, "");
                    return;
                }
                doc.addProperty("dateLastView", new SimpleDateFormat("dd-MM-yy").format(new Date()));
                write(ac + "/accounts.json", accounts);
                sendFile(ex, mData.resolve(ac + "/docs/" + str(doc, "docPath")), str(doc, "docPath"));
                return;
            default:
                send(ex, 404, "");
        }
    }

    /** DetailsAndDocs of an account: each document gets the family's and student's ids. */
    private String details(JsonObject acct) {
        JsonObject reply = new JsonObject();
        for (String key : new String[] {"email", "householdId", "studentId", "yearTags"}) {
            reply.add(key, acct.get(key));
        }
        JsonArray docs = new JsonArray();
        for (JsonElement d : acct.getAsJsonArray("docs")) {
            JsonObject doc = d.getAsJsonObject().deepCopy();
            doc.add("familyId", acct.get("householdId"));
            doc.add("studentId", acct.get("studentId"));
            docs.add(doc);
        }
        reply.add("docs", docs);
        return mGson.toJson(reply);
    }

    /**
     * The pages transfer addresses lead to: a GET shows the form, a POST saves it. The edit-apps
     * page ends at "?finished-<pid>,<ac>;<ac>,<prefix>,<name>..." with the app to show last.
     */
    private void web(HttpExchange ex, String page) throws IOException {
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, List<String>> form = form(post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : ex.getRequestURI().getRawQuery());
        String udid = first(form, "udid");
        String ac = first(form, "ac");
        JsonObject devices = read("devices.json").getAsJsonObject();
        JsonObject dev = udid == null ? null : device(devices, udid);
        if (page.equals("done")) {
            html(ex, "Done", "<p>Your apps are saved.</p>");
        } else if (dev == null) {
            send(ex, 404, "");
        } else if (page.equals("apps") && post) {
            List<String> old = new ArrayList<>();
            dev.getAsJsonArray("apps").forEach(e -> old.add(e.getAsString()));
            List<String> chosen = form.getOrDefault("app", new ArrayList<>());
            JsonArray apps = new JsonArray();
            chosen.forEach(apps::add);
            if (chosen.isEmpty()) {
                chosen.add(PICKER);
                apps.add(PICKER);
            }
            dev.add("apps", apps);
            write("devices.json", devices);
            String show = chosen.contains(ac) ? ac : chosen.get(0);
            for (String a : chosen) {
                if (!old.contains(a)) {
                    show = a;
                    break;
                }
            }
            chosen.remove(show);
            chosen.add(show);
            StringBuilder url = new StringBuilder(mAddress + "/web/done?finished-" + str(dev, "phoneId") + "," + show);
            for (String a : chosen) {
                url.append(';').append(a).append(',').append(str(app(a), "mPrefix")).append(',').append(enc(str(app(a), "mAppName")));
            }
            ex.getResponseHeaders().set("Location", url.toString());
            send(ex, 303, "");
        } else if (page.equals("apps")) {
            StringBuilder boxes = new StringBuilder();
            for (JsonElement e : read("apps.json").getAsJsonArray()) {
                String code = str(e.getAsJsonObject(), "mAppCode");
                if (!code.equals(PICKER)) {
                    boolean has = dev.getAsJsonArray("apps").contains(new JsonPrimitive(code));
                    boxes.append("<p><label><input type=\"checkbox\" name=\"app\" value=\"").append(code).append(has ? "\" checked>" : "\">")
                            .append(str(e.getAsJsonObject(), "mAppName")).append("</label></p>");
                }
            }
            html(ex, "Edit App(s)", formHtml("apps", udid, ac, boxes.toString()));
        } else if (page.equals("send") && post) {
            JsonObject msgs = appMsgs(ac);
            JsonObject msg = new JsonObject();
            msg.addProperty("msgId", newest(ac) + 1);
            msg.addProperty("title", first(form, "title"));
            msg.addProperty("message", "<p>" + first(form, "message") + "</p>");
            msg.addProperty("date", new SimpleDateFormat("dd-MM-yy").format(new Date()));
            msg.addProperty("time", new SimpleDateFormat("HH:mm").format(new Date()));
            msg.addProperty("endDate", new SimpleDateFormat("dd-MM-yy").format(new Date(System.currentTimeMillis() + 14 * 86400000L)));
            msg.addProperty("status", 0);
            msgs.getAsJsonArray("msgs").add(msg);
            write(ac + "/msgs.json", msgs);
            html(ex, "Sent", "<p>Your message is sent.</p>");
        } else if (page.equals("send")) {
            html(ex, "Send Notification", formHtml("send", udid, ac,
                    "<p>Title <input name=\"title\"></p><p>Message <textarea name=\"message\"></textarea></p>"));
        } else if (post) {
            if (!dev.getAsJsonArray("registered").contains(new JsonPrimitive(ac))) {
                dev.getAsJsonArray("registered").add(ac);
            }
            write("devices.json", devices);
            html(ex, "Saved", "<p>Your details are saved.</p>");
        } else {
            html(ex, page.equals("register") ? "Household Registration" : "Edit Profile", formHtml(page, udid, ac,
                    "<p>Name <input name=\"name\"></p><p>Email <input name=\"email\"></p>"));
        }
    }

    private String formHtml(String page, String udid, String ac, String fields) {
        return "<form method=\"post\" action=\"/web/" + page + "\"><input type=\"hidden\" name=\"udid\" value=\"" + udid
                + "\"><input type=\"hidden\" name=\"ac\" value=\"" + ac + "\">" + fields + "<p><input type=\"submit\" value=\"Save\"></p></form>";
    }

    private void html(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "<html><head><title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>");
    }

    /** The device with this udid; a new one gets the next phone id and the picker app. */
    private JsonObject device(String udid) throws IOException {
        JsonObject devices = read("devices.json").getAsJsonObject();
        JsonObject dev = device(devices, udid);
        write("devices.json", devices);
        return dev;
    }

    private JsonObject device(JsonObject devices, String udid) {
        if (!devices.has(udid)) {
            JsonObject dev = new JsonObject();
            dev.addProperty("phoneId", String.valueOf(1001 + devices.size()));
            dev.add("apps", new JsonArray());
            dev.getAsJsonArray("apps").add(PICKER);
            dev.add("registered", new JsonArray());
            devices.add(udid, dev);
        }
        return devices.getAsJsonObject(udid);
    }

    /** The AppSummary of each of the device's apps, with the device's phone id. */
    private JsonArray deviceApps(JsonObject dev) throws IOException {
        JsonArray apps = new JsonArray();
        for (JsonElement e : dev.getAsJsonArray("apps")) {
            JsonObject app = app(e.getAsString()).deepCopy();
            app.add("mPhoneId", dev.get("phoneId"));
            apps.add(app);
        }
        return apps;
    }

    private JsonObject app(String ac) throws IOException {
        for (JsonElement e : read("apps.json").getAsJsonArray()) {
            if (str(e.getAsJsonObject(), "mAppCode").equals(ac)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(mData.resolve(name)));
    }

    private void write(String name, JsonElement json) throws IOException {
        Files.writeString(mData.resolve(name), mGson.toJson(json));
    }

    private static String str(JsonObject o, String key) {
        return o == null || o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    private static Map<String, List<String>> form(String text) {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String key) {
        return form.containsKey(key) ? form.get(key).get(0) : null;
    }

    /** Text reply (JSON, HTML or plain): "{api}" in it becomes this stand-in's address. */
    private void send(HttpExchange ex, int code, String text) throws IOException {
        String type = text.startsWith("<") ? "text/html" : text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain";
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        sendBytes(ex, code, text.replace("{api}", mAddress).getBytes(StandardCharsets.UTF_8));
    }

    /** A file's bytes; name, when given, goes out as Content-Disposition. */
    private void sendFile(HttpExchange ex, Path file, String name) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "");
            return;
        }
        String fn = file.getFileName().toString();
        ex.getResponseHeaders().set("Content-Type", fn.endsWith(".pdf") ? "application/pdf" : fn.endsWith(".png") ? "image/png"
                : fn.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        if (name != null) {
            ex.getResponseHeaders().set("Content-Disposition", name);
        }
        sendBytes(ex, 200, Files.readAllBytes(file));
    }

    private static void sendBytes(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
