/*
 * Stand-in for the app's backend, written for this project from the app's own callers (api/*.java):
 * the real server can't be had. One process on the JDK's HTTP server. Every call is a POST of a JSON
 * body to /v1/...; every answer is HTTP 200 with the envelope {success, code, message, data}, scalar
 * values as strings. State is kept in a JSON data file across restarts; tokens never expire.
 *
 * Routes under /test/ stand for what is outside the app (a payment gateway marking an invoice paid,
 * the platform admin, the shop's web page); the app never calls them.
 *
 * Usage: java stub.StubServer [port] [data file]
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StubServer {
    public static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A failed call: answered with success false and this code and message. */
    public static class Fail extends Exception {
        final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** What a route answers on success. */
    public static class Reply {
        final JsonElement data;
        final String message;

        Reply(JsonElement data, String message) {
            this.data = data;
            this.message = message;
        }
    }

    public interface Route {
        Reply call(Request request) throws Fail;
    }

    /** The business (and, after a PIN login, the user) that a hash stands for. */
    public static class Session {
        public final JsonObject business;
        public final JsonObject user;

        Session(JsonObject business, JsonObject user) {
            this.business = business;
            this.user = user;
        }
    }

    public class Request {
        public final JsonObject body;

        Request(JsonObject body) {
            this.body = body;
        }

        /** The value sent under key as text, "" when missing or null. */
        public String str(String key) {
            JsonElement e = body.get(key);
            if (e == null || e.isJsonNull()) return "";
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        public String required(String key, String label) throws Fail {
            String value = str(key).trim();
            if (value.isEmpty()) throw new Fail(400, label + " is required");
            return value;
        }

        public Session session() throws Fail {
            JsonObject token = find("token", t -> t.get("hash").getAsString().equals(str("hash")));
            if (str("hash").isEmpty() || token == null) throw new Fail(401, "Invalid credential, please log in again");
            JsonObject business = find("business", b -> b.get("code").getAsString().equals(token.get("business").getAsString()));
            if (business == null) throw new Fail(401, "Invalid credential, please log in again");
            String userCode = token.get("user").getAsString();
            return new Session(business, find("user", u -> u.get("code").getAsString().equals(userCode)));
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final File dataFile;
    private final SecureRandom random = new SecureRandom();
    final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    JsonObject db;
    public final int port;

    public StubServer(int port, File dataFile) throws IOException {
        this.port = port;
        this.dataFile = dataFile;
        db = dataFile.exists() ? JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject() : new JsonObject();
        AccountApi.register(this);
        MasterApi.register(this);
        SalesApi.register(this);
        PaymentApi.register(this);
        ReportApi.register(this);
        OnlineApi.register(this);
        BroadcastApi.register(this);
        SettingsApi.register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File data = new File(args.length > 1 ? args[1] : "target/stub/state.json");
        new StubServer(port, data).start();
    }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        // One thread: calls are handled one after another, so the state needs no locks.
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
        System.out.println("Stand-in backend listening on http://localhost:" + port + "/ with data " + dataFile);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        if (exchange.getRequestMethod().equals("GET") && path.startsWith(IMAGES)) {
            serveImage(exchange, new File(imageDir(), path.substring(IMAGES.length())));
            return;
        }
        JsonObject answer = new JsonObject();
        try (InputStream in = exchange.getRequestBody()) {
            Route route = routes.get(path);
            if (route == null) throw new Fail(404, "Unknown path " + path);
            Reply reply = route.call(new Request(parseBody(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
            answer.addProperty("success", true);
            answer.addProperty("code", 200);
            answer.addProperty("message", reply.message);
            answer.add("data", reply.data == null ? JsonNull.INSTANCE : strings(reply.data));
            save();
        } catch (Fail fail) {
            answer.addProperty("success", false);
            answer.addProperty("code", fail.code);
            answer.addProperty("message", fail.getMessage());
            answer.add("data", JsonNull.INSTANCE);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer.addProperty("success", false);
            answer.addProperty("code", 500);
            answer.addProperty("message", "Server error: " + e);
            answer.add("data", JsonNull.INSTANCE);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON body, or a form-encoded one with the same keys. */
    static JsonObject parseBody(String text) {
        if (text.trim().startsWith("{")) return JsonParser.parseString(text).getAsJsonObject();
        JsonObject body = new JsonObject();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            body.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return body;
    }

    /** A copy with every number and boolean turned into a string, as the app's models read them. */
    static JsonElement strings(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) copy.add(entry.getKey(), strings(entry.getValue()));
            return copy;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) copy.add(strings(item));
            return copy;
        }
        return e.isJsonPrimitive() && !e.getAsJsonPrimitive().isString() ? new JsonPrimitive(e.getAsString()) : e;
    }

    private void save() throws IOException {
        File parent = dataFile.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        File tmp = new File(parent, dataFile.getName() + ".tmp");
        Files.writeString(tmp.toPath(), gson.toJson(db));
        Files.move(tmp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /* Uploaded pictures: kept beside the data file and served back by URL. */

    static final String IMAGES = "asset/image/";

    private File imageDir() {
        return new File(dataFile.getAbsoluteFile().getParentFile(), "images");
    }

    /** Stores a Base64 picture (with or without a data: prefix) and returns the URL it is served at. */
    public String saveImage(String base64) throws Fail {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64.replaceFirst("^data:[^,]*,", ""));
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "The picture is not valid");
        }
        if (bytes.length == 0) throw new Fail(400, "The picture is empty");
        String name = newToken() + ".jpg";
        try {
            imageDir().mkdirs();
            Files.write(new File(imageDir(), name).toPath(), bytes);
        } catch (IOException e) {
            throw new Fail(500, "The picture could not be saved");
        }
        return "http://localhost:" + port + "/" + IMAGES + name;
    }

    private void serveImage(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getParentFile().equals(imageDir())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /* State helpers */

    public JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    public JsonObject find(String table, Predicate<JsonObject> test) {
        for (JsonElement e : table(table)) {
            if (test.test(e.getAsJsonObject())) return e.getAsJsonObject();
        }
        return null;
    }

    public JsonArray filter(String table, Predicate<JsonObject> test) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : table(table)) {
            if (test.test(e.getAsJsonObject())) rows.add(e);
        }
        return rows;
    }

    /** The next code of a table, counted across restarts. */
    public String nextCode(String table) {
        JsonObject seq = db.has("seq") ? db.getAsJsonObject("seq") : new JsonObject();
        db.add("seq", seq);
        int next = (seq.has(table) ? seq.get(table).getAsInt() : 0) + 1;
        seq.addProperty(table, next);
        return String.valueOf(next);
    }

    public String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    public static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static String now() {
        return LocalDateTime.now().format(DATETIME);
    }

    public static String today() {
        return LocalDate.now().toString();
    }

    /** The platform settings of data/platform.json, with what /test/platform changed. */
    public JsonObject platform() {
        JsonObject platform = data("platform.json").getAsJsonObject();
        if (db.has("platform")) {
            for (Map.Entry<String, JsonElement> entry : db.getAsJsonObject("platform").entrySet()) platform.add(entry.getKey(), entry.getValue());
        }
        return platform;
    }

    /**
     * Whether a "yyyy-MM-dd..." value lies in the range, comparing the date part only, both ends
     * included; an empty bound is open.
     */
    public static boolean inRange(String date, String start, String end) {
        String day = date.length() >= 10 ? date.substring(0, 10) : date;
        return (start.length() < 10 || day.compareTo(start.substring(0, 10)) >= 0)
                && (end.length() < 10 || day.compareTo(end.substring(0, 10)) <= 0);
    }

    /** Reads a data file shipped in stubs/server/stub/data. */
    public static JsonElement data(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub/data/" + name)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("missing data file " + name, e);
        }
    }

    public static Reply ok(JsonElement data) {
        return new Reply(data, "OK");
    }

    public static Reply ok(JsonElement data, String message) {
        return new Reply(data, message);
    }
}
