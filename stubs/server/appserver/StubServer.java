// Stand-in for the app's own server (data.api.Factory's base address), which can't be had here.
// It listens on this machine only and answers the app's calls from the data files beside it:
//   POST /oauth?locale=            a new user id and token for each call, remembered
//   GET  /countries?locale=        the countries of countries.tsv (logo addresses served below)
//   GET  /config?idUser=&token=&id=&locale=
//                                  the country's OpenVPN configuration and server address, for a
//                                  known user and token; else an error answer {"message": ...}
//   GET  /banner                   the banner of banner.tsv
//   GET  /img/NAME                 the placeholder images in img/
// Run alone: java stubs/server/appserver/StubServer.java [port] (it stops when its standard input closes,
// that is when the run that started it ends). Tests and the example start it in their own JVM.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StubServer {
    private final HttpServer server;
    private final Path data;
    private final Map<Long, String> tokens = new ConcurrentHashMap<>();
    private final AtomicLong lastUserId = new AtomicLong();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer server = start(port, Paths.get(System.getProperty("stubs.dir", "stubs/server")));
        System.out.println("server replacement on http://localhost:" + port + "/");
        while (System.in.read() != -1) {
            // runs until the parent closes our standard input
        }
        server.stop();
    }

    public static StubServer start(int port, Path data) throws IOException {
        return new StubServer(port, data);
    }

    private StubServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (path.equals("/oauth") && exchange.getRequestMethod().equals("POST")) {
                long idUser = lastUserId.incrementAndGet();
                String token = UUID.randomUUID().toString();
                tokens.put(idUser, token);
                json(exchange, 200, "{\"idUser\":" + idUser + ",\"token\":" + quote(token) + "}");
            } else if (path.equals("/countries")) {
                StringBuilder list = new StringBuilder("[");
                for (String[] c : rows("countries.tsv")) {
                    if (list.length() > 1) list.append(',');
                    list.append("{\"idCountry\":").append(c[0]).append(",\"name\":").append(quote(c[1]))
                            .append(",\"logo\":").append(quote(base + "img/" + c[2]))
                            .append(",\"isPro\":").append(Boolean.parseBoolean(c[3])).append('}');
                }
                json(exchange, 200, list.append(']').toString());
            } else if (path.equals("/config")) {
                config(exchange, query);
            } else if (path.equals("/banner")) {
                String[] b = rows("banner.tsv").get(0);
                json(exchange, 200, "{\"message\":{\"title\":" + quote(b[0]) + ",\"text\":" + quote(b[1])
                        + ",\"btnYes\":" + quote(b[2]) + ",\"btnNo\":" + quote(b[3]) + ",\"url\":" + quote(b[4])
                        + ",\"img\":" + quote(base + "img/" + b[5]) + "}}");
            } else if (path.startsWith("/img/") && !path.contains("..")
                    && Files.isRegularFile(data.resolve(path.substring(1)))) {
                send(exchange, 200, "image/png", Files.readAllBytes(data.resolve(path.substring(1))));
            } else {
                json(exchange, 404, "{\"message\":\"Not found\"}");
            }
        } catch (RuntimeException e) {
            json(exchange, 400, "{\"message\":" + quote("Bad request: " + e.getMessage()) + "}");
        }
    }

    private void config(HttpExchange exchange, Map<String, String> query) throws IOException {
        String idUser = query.get("idUser");
        String token = idUser == null ? null : tokens.get(Long.parseLong(idUser));
        if (token == null || !token.equals(query.get("token"))) {
            json(exchange, 401, "{\"message\":\"Unknown user or token\"}");
            return;
        }
        for (String[] c : rows("countries.tsv")) {
            if (c[0].equals(query.get("id"))) {
                String config = "client\ndev tun\nproto udp\nremote " + c[4] + " " + c[5] + "\n"
                        + "resolv-retry infinite\nnobind\ncipher AES-256-GCM\nauth SHA256\n"
                        + "<ca>\n# certificate of " + c[4] + "\n</ca>\n";
                json(exchange, 200, "{\"ip\":" + quote(c[4]) + ",\"config\":" + quote(config) + "}");
                return;
            }
        }
        json(exchange, 404, "{\"message\":\"Unknown country\"}");
    }

    private List<String[]> rows(String file) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8);
        return lines.subList(1, lines.size()).stream().filter(l -> !l.isEmpty()).map(l -> l.split("\t"))
                .collect(java.util.stream.Collectors.toList());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch == '\n') out.append("\\n");
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
