/*
 * Two handlers share one in-memory store. A submission is kept only if its score parses as an int,
 * and a top-N request filters the store by game, sorts by score from highest down, and joins the
 * first N entries with ~~.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's score server, which can't be had here: a small HTTP server on a loopback
 * port, holding the scores in memory. It starts empty. The game's own URLs reach it when the game's
 * JVM has http.proxyHost=127.0.0.1 and http.proxyPort set to its port.
 *
 * Start: java -cp target/classes ScoreServer PORT
 */
public final class ScoreServer {

    // each entry: game, name, score
    private final List<String[]> scores = new ArrayList<String[]>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Score server on 127.0.0.1:" + server.getAddress().getPort());
    }

    // port 0 takes a free one
    public static HttpServer start(int port) throws IOException {
        final ScoreServer store = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // ?game=..&name=..&score=..&series=..&email=..&country=..
        server.createContext("/backend/scoresubmission.asp", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                try {
                    Integer.parseInt(query.get("score"));
                } catch (NumberFormatException e) {
                    answer(exchange, 400, "bad score");
                    return;
                }
                synchronized (store) {
                    store.scores.add(new String[] {query.get("game"), query.get("name"), query.get("score")});
                }
                answer(exchange, 200, "OK");
            }
        });
        // ?game=..&series=..&top=N: the N best of that game, best first, as name~~score~~name~~score
        server.createContext("/backend/globalhighscore.asp", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                answer(exchange, 200, store.top(query.get("game"), Integer.parseInt(query.get("top"))));
            }
        });
        server.start();
        return server;
    }

    private synchronized String top(String game, int count) {
        List<String[]> best = new ArrayList<String[]>();
        for (String[] entry : scores) {
            if (entry[0].equals(game)) {
                best.add(entry);
            }
        }
        best.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < best.size() && i < count; i++) {
            if (i > 0) {
                text.append("~~");
            }
            text.append(best.get(i)[1]).append("~~").append(best.get(i)[2]);
        }
        return text.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
