package so.plotline.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stands in for the SDK's backend (the endpoint given to Plotline.init): a plain JDK HTTP server on
 * 127.0.0.1 that answers every call of the SDK's Network/ClickTracker, POST endpoint/kind with a
 * JSON body (or GET with a query) that holds "userId", and the api key in the x-api-key header.
 * "config" answers the JSON file given to it (the campaigns, flows, studies, widgets, feature
 * flags... as the server's operator set them up; read again on every call); every body received is
 * stored, with its x-is-test-user header as a member, per kind and user, to be read back with
 * received(kind, userId). Other answers are computed in answer().
 * Run alone: java so.plotline.stubs.StubServer PORT CONFIG.json
 */
public class StubServer {
    public final File configJson;
    public final Map<String, List<String>> bodies = new ConcurrentHashMap<>();
    public HttpServer server;

    public StubServer(File configJson) {
        this.configJson = configJson;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Stub server at " + stub.endpoint() + " serving " + args[1]);
    }

    /** Starts on the port (0: a free one). */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The raw JSON bodies received for this kind and user, in order. */
    public List<String> received(String kind, String userId) {
        List<String> list = bodies.get(kind + "\n" + userId);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String kind = exchange.getRequestURI().getPath().replaceFirst("^/", "");
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, Object> body;
            if (text.trim().isEmpty()) {
                body = parseQuery(exchange.getRequestURI().getRawQuery());
                text = write(body);
            } else {
                body = asMap(parse(text));
            }
            if (exchange.getRequestHeaders().getFirst("x-api-key") == null) {
                status = 401;
                answer = "{\"error\":\"missing x-api-key\"}";
            } else {
                // Whether the SDK calls as a test user is stored with the call.
                body.put("x-is-test-user", exchange.getRequestHeaders().getFirst("x-is-test-user"));
                text = write(body);
                Object userId = body.get("userId");
                bodies.computeIfAbsent(kind + "\n" + (userId == null ? "" : userId),
                        k -> Collections.synchronizedList(new ArrayList<>())).add(text);
                answer = answer(kind, body);
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":" + write(String.valueOf(e)) + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The one dispatch: what the server answers to a call, from its config file and what it received. */
    public String answer(String kind, Map<String, Object> body) throws IOException {
        switch (kind) {
            case "config":
                return new String(Files.readAllBytes(configJson.toPath()), StandardCharsets.UTF_8);
            case "events":
                return realtimeWidgets(body);
            case "pushAmplification":
                // The pushes the operator sent, as the file lists them: the device shows those it has not shown.
                return "{\"ok\":true,\"data\":{\"pushes\":" + write(asList(config().get("pushes"))) + "}}";
            default:
                return "{\"ok\":true}";
        }
    }

    /**
     * Realtime attributes: the events of an $identify answer with the widgets of the file whose
     * conditions name one of its attributes, as "data.updatedWidgets".
     */
    public String realtimeWidgets(Map<String, Object> body) throws IOException {
        List<Object> widgets = new ArrayList<>();
        for (Object event : asList(body.get("events"))) {
            if (!"$identify".equals(asMap(event).get("eventName"))) continue;
            Map<String, Object> attributes = asMap(asMap(event).get("properties"));
            for (Object widget : asList(config().get("widgets"))) {
                for (Object condition : asList(asMap(widget).get("conditions"))) {
                    if (attributes.containsKey(asMap(condition).get("key")) && !widgets.contains(widget)) {
                        widgets.add(widget);
                    }
                }
            }
        }
        return "{\"ok\":true,\"data\":{\"updatedWidgets\":" + write(widgets) + "}}";
    }

    public static List<?> asList(Object value) {
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }

    /** The config file, parsed. */
    public Map<String, Object> config() throws IOException {
        return asMap(parse(new String(Files.readAllBytes(configJson.toPath()), StandardCharsets.UTF_8)));
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static Map<String, Object> parseQuery(String query) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    /** JSON through Gson: objects are Maps, arrays Lists, numbers Long or Double, and null is null. */
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static Object parse(String json) {
        return GSON.fromJson(json, Object.class);
    }

    public static String write(Object value) {
        return GSON.toJson(value);
    }
}
