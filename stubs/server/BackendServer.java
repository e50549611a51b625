// The project's stand-in for the SDK's backend: answers its HTTP calls on 127.0.0.1 from the JSON files of a data folder.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes a request by its path to a file of the data folder: "screens/dashboard" answers
 * screens/dashboard.json, and so on. Every call needs a known API key (api_keys.json); all but
 * login, settings, the start-up screens and the registration helpers need a member, given by the
 * Bearer token that login handed out or, before login has completed, by the member's SSO token.
 * A refused key answers 403, a missing member 401, both with {"error": text} as the SDK reads it.
 */
public final class BackendServer {
    private static final String API_KEY_HEADER = "Gardafen-API-Request-Token";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String CANCELLED = "Cancelled";

    private final File dataDir;
    private final File uploadDir;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    // Tokens handed out by token_login and token_refresh, each to the member it stands for.
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    // Consults cancelled through cancel_consult, by consult id.
    private final Map<String, String> consultStatus = new ConcurrentHashMap<>();

    /** Answers that stand in for a path's data file while set (another state of the server), by path. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();

    /** Every form posted to a screen route, in order, as {"path": ..., "params": {...}}. */
    public final List<JsonObject> forms = Collections.synchronizedList(new ArrayList<>());
    /** Every call answered, in order, as "METHOD /path -> code". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = Files.createTempDirectory("backend-uploads").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1 and a free port, serving the given data folder. */
    public static BackendServer start(File dataDir) throws IOException {
        return new BackendServer(dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for GardafenAPI.tasBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public File uploadDir() {
        return uploadDir;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Usage: BackendServer [data folder]; the default is stubs/server/data. Runs until stopped. */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        System.out.println("backend stand-in on " + server.baseUrl() + " serving " + server.dataDir
                + ", uploads in " + server.uploadDir);
    }

    ////

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        // Read from the raw request target: a base URL ending in "/" gives "//screens/...", which
        // getPath() would take for a host.
        String path = ex.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/").replaceAll("^/|/$", "");
        int code;
        try {
            byte[] body = readAll(ex.getRequestBody());
            code = route(ex, method, path, body);
        } catch (Exception e) {
            code = 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e.getMessage()));
            send(ex, 500, JSON_TYPE, error.toString().getBytes(StandardCharsets.UTF_8));
        }
        calls.add(method + " /" + path + " -> " + code);
        System.out.println(method + " /" + path + " -> " + code);
    }

    private int route(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String apiKey = ex.getRequestHeaders().getFirst(API_KEY_HEADER);
        if (apiKey == null || !contains(array(read("api_keys.json"), "api_keys"), apiKey)) {
            return error(ex, 403, "Invalid API key.");
        }

        String answer = answers.get(path);
        if (answer != null) {
            return send(ex, 200, JSON_TYPE, answer.getBytes(StandardCharsets.UTF_8));
        }

        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        JsonObject params = params(ex, contentType, body);

        // Calls that come before a member is known.
        switch (path) {
            case "authentication/token_login":
                return reply(ex, tokenLogin(params));
            case "settings":
            case "screens/background_download":
                return reply(ex, read(path + ".json"));
            case "registrations_search":
                return reply(ex, filter(read(path + ".json"), List.of(string(params, "term")), Integer.MAX_VALUE));
            case "field_validation":
                return reply(ex, validate(params));
        }

        JsonObject member = member(ex, params);
        if (member == null) {
            return error(ex, 401, "The authentication token passed is not valid.");
        }
        String memberId = string(member.getAsJsonObject("authentication"), "domain_id");

        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            return reply(ex, upload(path, contentType, body));
        }

        switch (path) {
            case "authentication/token_refresh":
                return reply(ex, refresh(member));
            case "authentication/logout":
                for (String token : bearerTokens(ex)) {
                    sessions.remove(token);
                }
                return reply(ex, new JsonObject());
            case "members_consultations":
                return reply(ex, consults(memberId));
            case "members_messages":
                return reply(ex, select(array(read(path + ".json"), "messages"), "member_id", memberId));
            case "cancel_consult": {
                JsonObject consult = consult(memberId, string(params, "consult_id"));
                if (consult == null) {
                    return error(ex, 404, "Record not found.");
                }
                consultStatus.put(string(consult, "consultation_id"), CANCELLED);
                return reply(ex, new JsonObject());
            }
            case "consult_status": {
                JsonObject consult = consult(memberId, string(params, "consultation_id"));
                if (consult == null) {
                    return error(ex, 404, "Record not found.");
                }
                return reply(ex, consult);
            }
            case "ehr/drug_search":
            case "ehr/allergy_search_v2":
                return reply(ex, filter(read(path + ".json"), List.of(string(params, "term")), Integer.MAX_VALUE));
            case "erx/pharmacy/search":
                return reply(ex, pharmacies(params));
            case "geofences": {
                JsonObject geofences = new JsonObject();
                geofences.add("geofences", select(array(read(path + ".json"), "geofences"), "campaign", string(params, "campaign")));
                return reply(ex, geofences);
            }
            // The payment service stand-in: nothing is ever paid.
            case "paypal/payments":
            case "paypal/payments/success":
                return error(ex, 402, "Payment not completed.");
            case "paypal/payments/cancel":
                return reply(ex, new JsonObject());
        }
        // Nor is a card payment, whatever form carries the card.
        if (params.has("billing.card_number") || params.has("cc_info.masked_card_number")) {
            return error(ex, 402, "Payment not completed.");
        }

        File jsonFile = new File(dataDir, path + ".json");
        if (jsonFile.isFile()) {
            if (method.equals("POST")) {
                JsonObject form = new JsonObject();
                form.addProperty("path", path);
                form.add("params", params);
                forms.add(form);
            }
            return reply(ex, read(path + ".json"));
        }
        File file = new File(dataDir, path);
        if (file.isFile()) {
            String type = Files.probeContentType(file.toPath());
            return send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
        return error(ex, 404, "Not found: /" + path);
    }

    ////

    private JsonObject tokenLogin(JsonObject params) throws IOException {
        JsonObject member = memberBySsoToken(string(params, "sso_token"));
        JsonObject answer = new JsonObject();
        if (member == null || !member.get("valid").getAsBoolean() || !member.get("registered").getAsBoolean()) {
            answer.addProperty("valid", member != null && member.get("valid").getAsBoolean());
            answer.addProperty("registered", false);
            return answer;
        }
        answer = member.deepCopy();
        answer.remove("sso_token");
        answer.getAsJsonObject("authentication").addProperty("jwt_token", newSession(member));
        return answer;
    }

    private JsonObject refresh(JsonObject member) {
        JsonObject authentication = member.getAsJsonObject("authentication").deepCopy();
        authentication.addProperty("jwt_token", newSession(member));
        JsonObject answer = new JsonObject();
        answer.add("authentication", authentication);
        return answer;
    }

    private String newSession(JsonObject member) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, member);
        return token;
    }

    private List<String> bearerTokens(HttpExchange ex) {
        List<String> tokens = new ArrayList<>();
        List<String> values = ex.getRequestHeaders().get("Authorization");
        if (values != null) {
            for (String value : values) {
                if (value.startsWith("Bearer ")) {
                    tokens.add(value.substring("Bearer ".length()));
                }
            }
        }
        return tokens;
    }

    // The member of a Bearer token; before login has completed the SDK sends the SSO token instead.
    private JsonObject member(HttpExchange ex, JsonObject params) throws IOException {
        for (String token : bearerTokens(ex)) {
            JsonObject member = sessions.get(token);
            if (member != null) {
                return member;
            }
        }
        JsonObject member = memberBySsoToken(string(params, "sso_token"));
        return member != null && member.get("valid").getAsBoolean() ? member : null;
    }

    private JsonObject memberBySsoToken(String ssoToken) throws IOException {
        for (JsonElement member : array(read("members.json"), "members")) {
            if (!ssoToken.isEmpty() && ssoToken.equals(string(member.getAsJsonObject(), "sso_token"))) {
                return member.getAsJsonObject();
            }
        }
        return null;
    }

    ////

    private JsonArray consults(String memberId) throws IOException {
        JsonArray consults = new JsonArray();
        for (JsonElement consult : select(array(read("members_consultations.json"), "consultations"), "member_id", memberId)) {
            JsonObject copy = consult.getAsJsonObject().deepCopy();
            String status = consultStatus.get(string(copy, "consultation_id"));
            if (status != null) {
                copy.addProperty("consult_status", status);
                copy.addProperty("status_text", status);
            }
            consults.add(copy);
        }
        return consults;
    }

    private JsonObject consult(String memberId, String consultId) throws IOException {
        for (JsonElement consult : consults(memberId)) {
            if (string(consult.getAsJsonObject(), "consultation_id").equals(consultId)) {
                return consult.getAsJsonObject();
            }
        }
        return null;
    }

    // Pharmacies whose texts hold every part of the searched address (city, state, zip code).
    private JsonObject pharmacies(JsonObject params) throws IOException {
        JsonObject search = params.has("PharmacySearch") && params.get("PharmacySearch").isJsonObject()
                ? params.getAsJsonObject("PharmacySearch") : new JsonObject();
        List<String> terms = new ArrayList<>();
        for (String key : new String[] {"Address", "Address|ZipCode"}) {
            for (String term : string(search, key).split(",")) {
                terms.add(term.trim());
            }
        }
        String results = string(search, "Results");
        return filter(read("erx/pharmacy/search.json"), terms, results.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(results));
    }

    // Answers {"error": text} when the value breaks its field's rule, else {}.
    private JsonObject validate(JsonObject params) throws IOException {
        JsonObject answer = new JsonObject();
        JsonObject rules = read("field_validation.json").getAsJsonObject("rules");
        JsonObject rule = rules.getAsJsonObject(string(params, "field_name"));
        if (rule != null && !string(params, "value").matches(string(rule, "pattern"))) {
            answer.addProperty("error", string(rule, "error"));
        }
        return answer;
    }

    // Stores the one file part of a multipart upload in the upload folder under a new id.
    private JsonObject upload(String path, String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int partStart = text.indexOf(boundary);
        int dataStart = text.indexOf("\r\n\r\n", partStart) + 4;
        int dataEnd = text.indexOf("\r\n" + boundary, dataStart);
        if (partStart < 0 || dataStart < 4 || dataEnd < 0) {
            throw new IOException("no file part in the upload");
        }
        String headers = text.substring(partStart, dataStart);
        String filename = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
        String extension = filename.replaceAll(".*?(\\.[A-Za-z0-9]+)?$", "$1");
        String uuid = UUID.randomUUID().toString();
        Files.write(new File(uploadDir, uuid + extension).toPath(), java.util.Arrays.copyOfRange(body, dataStart, dataEnd));
        Files.write(new File(uploadDir, uuid + ".txt").toPath(), (path + "\n" + headers.trim() + "\n").getBytes(StandardCharsets.ISO_8859_1));

        JsonObject data = new JsonObject();
        data.addProperty("uuid", uuid);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    ////

    // Keeps, in every array of the data, the entries whose texts hold all the terms (any case).
    private static JsonObject filter(JsonObject data, List<String> terms, int limit) {
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            if (!entry.getValue().isJsonArray()) {
                answer.add(entry.getKey(), entry.getValue());
                continue;
            }
            JsonArray kept = new JsonArray();
            for (JsonElement item : entry.getValue().getAsJsonArray()) {
                String texts = texts(item).toLowerCase();
                boolean all = true;
                for (String term : terms) {
                    all &= texts.contains(term.toLowerCase());
                }
                if (all && kept.size() < limit) {
                    kept.add(item);
                }
            }
            answer.add(entry.getKey(), kept);
        }
        return answer;
    }

    // The values of an entry, not its keys, one a line.
    private static String texts(JsonElement item) {
        if (item.isJsonPrimitive()) {
            return item.getAsString() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (item.isJsonArray()) {
            for (JsonElement element : item.getAsJsonArray()) {
                texts.append(texts(element));
            }
        } else if (item.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : item.getAsJsonObject().entrySet()) {
                texts.append(texts(entry.getValue()));
            }
        }
        return texts.toString();
    }

    private static JsonArray select(JsonArray items, String key, String value) {
        JsonArray selected = new JsonArray();
        for (JsonElement item : items) {
            if (string(item.getAsJsonObject(), key).equals(value)) {
                selected.add(item);
            }
        }
        return selected;
    }

    private static boolean contains(JsonArray items, String value) {
        for (JsonElement item : items) {
            if (item.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray array(JsonObject data, String key) {
        return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    // A data file's object; its "about" line is for readers of the folder only.
    private JsonObject read(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            return new JsonObject();
        }
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        data.remove("about");
        return data;
    }

    // Query parameters, then the members of a JSON body.
    private static JsonObject params(HttpExchange ex, String contentType, byte[] body) {
        JsonObject params = new JsonObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.addProperty(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (contentType != null && contentType.startsWith("application/json") && body.length > 0) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    params.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static int reply(HttpExchange ex, JsonElement json) throws IOException {
        return send(ex, 200, JSON_TYPE, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int error(HttpExchange ex, int code, String text) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", text);
        return send(ex, code, JSON_TYPE, error.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return code;
    }
}
