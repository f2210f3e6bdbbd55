// Stand-in for the app's backend, which cannot be had here: a small HTTP server on this machine.
// GET /getVless and GET /getTGproxy answer the JSON of the data files it is given (read anew on
// each request); POST /getDebugLog stores each report it receives as a file and answers 200.
// Run: java stubs/backend/BackendStub.java [port] [servers.json] [tgproxies.json] [reports dir]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        Path servers = Path.of(args.length > 1 ? args[1] : "stubs/backend/servers.json");
        Path tgProxies = Path.of(args.length > 2 ? args[2] : "stubs/backend/tgproxies.json");
        Path reports = Files.createDirectories(Path.of(args.length > 3 ? args[3] : "target/debug-logs"));
        AtomicInteger count = new AtomicInteger();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getVless", exchange -> serveFile(exchange, servers));
        server.createContext("/getTGproxy", exchange -> serveFile(exchange, tgProxies));
        server.createContext("/getDebugLog", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            Path report = reports.resolve("report-" + count.incrementAndGet() + ".json");
            Files.write(report, exchange.getRequestBody().readAllBytes());
            System.out.println("debug log stored in " + report);
            reply(exchange, 200, "{\"status\":\"ok\",\"stored\":\"" + report.getFileName() + "\"}");
        });
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port + "/");
    }

    private static void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 405, "{\"error\":\"GET only\"}");
        } else if (!Files.isReadable(file)) {
            reply(exchange, 404, "{\"error\":\"no data file " + file + "\"}");
        } else {
            reply(exchange, 200, Files.readString(file));
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
