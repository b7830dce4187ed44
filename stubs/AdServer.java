/*
 * A plain stand-in for the Torroza ad server, for runs and tests on this machine; it is not the
 * real ad service. Start it from the project's root with: java stubs/AdServer.java 8080
 *
 * It answers POST /adServe as the library reads it: it prints each request's form body and the
 * Cookie header that came with it, a line each, sets a cookie, and answers with the creative
 * stubs/<pos>.html for the request's position, or with an empty body (no ad) when there is no such
 * file or the request carries no dcn.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    private static final Path CREATIVES = Paths.get("stubs");
    private static final AtomicInteger s_Visitors = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/adServe", AdServer::serve);
        server.start();
        System.out.println("AdServer listening on http://localhost:" + port + "/adServe");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        System.out.println("POST /adServe " + body);
        System.out.println("Cookie: " + (cookie == null ? "" : cookie));

        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] answer = new byte[0];
        Path creative = CREATIVES.resolve(form.get("pos") + ".html");
        if (!form.getOrDefault("dcn", "").isEmpty() && Files.isRegularFile(creative))
            answer = Files.readAllBytes(creative);

        exchange.getResponseHeaders().add("Set-Cookie", "uid=" + s_Visitors.incrementAndGet() + "; Path=/");
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
