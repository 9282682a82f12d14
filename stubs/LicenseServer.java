/*
 * Stand-in for the licence server that License.kt talks to; the real one cannot be had here.
 * It never issues a licence: check-ins answer a trial status, activations are refused as unknown,
 * and no licence is ever mailed. JDK only.
 *
 *   java stubs/LicenseServer.java [port]     (port 0 or none: a free port)
 *
 * It prints "listening on <port>" and serves http://127.0.0.1:<port>, the value the app's
 * `apiBase` preference takes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServer {
    /** Highest measurement count each device has reported, so the trial count never goes down. */
    private static final Map<String, Integer> USES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/checkin", ex -> {
            String body = body(ex);
            String device = field(body, "\"device\"\\s*:\\s*\"([^\"]*)\"");
            String sent = field(body, "\"uses\"\\s*:\\s*(\\d+)");
            int uses = USES.merge(device == null ? "" : device, sent == null ? 0 : Integer.parseInt(sent), Math::max);
            reply(ex, 200, "application/json", "{\"status\":\"trial\",\"uses\":" + uses + "}");
        });
        server.createContext("/api/v1/activate", ex -> {
            body(ex);
            reply(ex, 200, "application/json", "{\"ok\":false,\"error\":\"unknown\"}");
        });
        server.createContext("/api/v1/lost", ex -> {
            body(ex);
            reply(ex, 200, "application/json", "{\"mail\":false}");
        });
        server.createContext("/sync/license", ex -> reply(ex, 200, "text/plain; charset=utf-8",
            "This is a stand-in licence server. No licences are issued here.\n"));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String field(String body, String regex) {
        Matcher m = Pattern.compile(regex).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
