/*
 * Stand-in for the score server that ScoreCanvas talks to; the real one is a game's server and is
 * not rebuilt. It keeps users (name and password) and each user's best score per game in memory,
 * and answers every request from what it was sent, in plain text:
 * - POST /scoreuppost/QueryCS.aspx: mode=4 the top list of all games ("rank name score " rows);
 *   mode=3 a user's rank in that list; mode=5 "0" for an unknown user, else "y" once the user
 *   has a score and "n" before.
 * - POST /scoreuppost/signup.aspx: registers userName with userPass.
 * - POST /scoreuppost/recvGS.aspx: stores userScore for gameId and answers its rank there.
 * - POST /scoreuppost/chart.aspx: the top rows of gameId.
 * - GET /platform/MainEntry: the zone screen's download test, answered with 200.
 * Start: java -cp target/test-classes ScoreServer [port], default 8080, on 127.0.0.1.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {
    /** Password by user name. */
    private final Map<String, String> users = new HashMap<String, String>();
    /** Per game id, the best score by user name. */
    private final Map<String, Map<String, Integer>> games = new HashMap<String, Map<String, Integer>>();
    private final HttpServer http;

    public ScoreServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("score server on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), form(exchange.getRequestBody()));
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(String path, Map<String, String> form) {
        String name = form.get("userName");
        boolean known = name != null && users.containsKey(name);
        boolean trusted = known && users.get(name).equals(form.get("userPass"));
        if (path.endsWith("/QueryCS.aspx")) {
            String mode = form.get("mode");
            if ("4".equals(mode)) return rows(overall(), 5);
            if ("3".equals(mode)) return trusted ? String.valueOf(rankOf(overall(), name)) : "0";
            if ("5".equals(mode)) return !known ? "0" : overall().containsKey(name) ? "y" : "n";
            return "";
        }
        if (path.endsWith("/signup.aspx")) {
            if (known || name == null) return "0";
            users.put(name, form.get("userPass"));
            return "1";
        }
        if (path.endsWith("/recvGS.aspx")) {
            if (!trusted) return "0";
            Map<String, Integer> game = game(form.get("gameId"));
            int score = Integer.parseInt(form.get("userScore"));
            Integer best = game.get(name);
            if (best == null || score > best) game.put(name, score);
            int rank = 1;
            for (Map.Entry<String, Integer> e : game.entrySet()) {
                if (!e.getKey().equals(name) && e.getValue() > score) rank++;
            }
            return String.valueOf(rank);
        }
        if (path.endsWith("/chart.aspx")) return rows(game(form.get("gameId")), Integer.parseInt(form.get("top")));
        return "ok";
    }

    private Map<String, Integer> game(String id) {
        Map<String, Integer> game = games.get(id);
        if (game == null) games.put(id, game = new HashMap<String, Integer>());
        return game;
    }

    /** Each user's best score in any game. */
    private Map<String, Integer> overall() {
        Map<String, Integer> best = new HashMap<String, Integer>();
        for (Map<String, Integer> game : games.values()) {
            for (Map.Entry<String, Integer> e : game.entrySet()) {
                Integer old = best.get(e.getKey());
                if (old == null || e.getValue() > old) best.put(e.getKey(), e.getValue());
            }
        }
        return best;
    }

    private static List<Map.Entry<String, Integer>> sorted(Map<String, Integer> scores) {
        List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(scores.entrySet());
        list.sort((a, b) -> b.getValue() != a.getValue().intValue() ? b.getValue() - a.getValue() : a.getKey().compareTo(b.getKey()));
        return list;
    }

    private static int rankOf(Map<String, Integer> scores, String name) {
        List<Map.Entry<String, Integer>> list = sorted(scores);
        for (int i = 0; i < list.size(); i++) if (list.get(i).getKey().equals(name)) return i + 1;
        return 0;
    }

    /** "rank name score " for the first top entries, each field followed by a space. */
    private static String rows(Map<String, Integer> scores, int top) {
        StringBuilder out = new StringBuilder();
        List<Map.Entry<String, Integer>> list = sorted(scores);
        for (int i = 0; i < list.size() && i < top; i++) {
            out.append(i + 1).append(' ').append(list.get(i).getKey()).append(' ').append(list.get(i).getValue()).append(' ');
        }
        return out.toString();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0;) buffer.write(chunk, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : buffer.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
