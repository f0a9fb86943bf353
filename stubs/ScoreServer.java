/* Stand-in for the game's online score service, the server behind the JAD property SCORE-URL that the game's
   client (src/main/java/Input.java) talks to. It keeps registrations and submitted scores per mode in memory and
   answers tables from them, best (highest) first like the game's local tables; /web pages show the same tables.
   Run: java stubs/ScoreServer.java 18080   (port 0 = any free port; prints "ScoreServer ready on port N").
   Its protocol and result codes are the ones the client Input.java speaks. */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    static final String[] MODES = {"Quest", "Endless", "Puzzle"};

    static class Player {
        int id;
        String dev;          // installation id + "-" + local profile id
        String key;          // null while not registered
        String name = "?";
        int[] best = new int[MODES.length];
        int achievements;
        boolean synced;      // has uploaded all its results since registering
    }

    static final List<Player> players = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 0 ? Integer.parseInt(args[0]) : 18080), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("ScoreServer ready on port " + server.getAddress().getPort());
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String body;
        try {
            body = path.equals("/web") ? web(q) : api(path.substring(1), q);
        } catch (RuntimeException e) {
            body = "400";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (path.equals("/web") ? "text/html" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String api(String command, Map<String, String> q) {
        Player p = player(q, command.equals("reg") || command.equals("score"));
        if (p != null && q.containsKey("name")) {
            String name = q.get("name").replaceAll("[\\t\\r\\n]", " ").trim();
            p.name = name.isEmpty() ? "?" : name;
        }
        switch (command) {
            case "reg":
                if (p == null) {            // unknown id or wrong key: register this installation's profile anew
                    q.put("id", "-");
                    return api(command, q);
                }
                if (p.key == null) {
                    p.key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                }
                return "0\n" + p.id + "\n" + p.key;
            case "score": {
                if (p == null) {
                    return "403";
                }
                int mode = Integer.parseInt(q.get("mode"));
                p.best[mode] = Math.max(p.best[mode], Integer.parseInt(q.get("score")));
                return p.key != null && !p.synced ? "202" : "0";
            }
            case "up":
                if (p == null || p.key == null) {
                    return "403";
                }
                for (int mode = 0; mode < MODES.length; mode++) {
                    p.best[mode] = Math.max(p.best[mode], Integer.parseInt(q.get("s" + mode)));
                }
                p.achievements = Integer.parseInt(q.get("ach"));
                p.synced = true;
                return "0";
            case "top": {
                int mode = Integer.parseInt(q.get("mode"));
                List<Player> rows = table(mode);
                int n = Math.min(Integer.parseInt(q.getOrDefault("n", "10")), rows.size());
                StringBuilder out = new StringBuilder("0");
                for (int i = 0; i < n; i++) {
                    // the requesting player's own row replaces the last one when it is ranked lower
                    int row = i == n - 1 && rows.indexOf(p) > i ? rows.indexOf(p) : i;
                    Player r = rows.get(row);
                    out.append('\n').append(row + 1).append('\t').append(r.name).append('\t')
                            .append(r.best[mode]).append('\t').append(r == p ? 1 : 0);
                }
                return out.toString();
            }
            default:
                return null;
        }
    }

    // the player a request speaks for: a registered one (id + key) or the installation's unregistered profile
    static Player player(Map<String, String> q, boolean create) {
        String id = q.getOrDefault("id", "-");
        String dev = q.get("dev") + "-" + q.get("pid");
        for (Player p : players) {
            if (id.equals("-") ? p.key == null && p.dev.equals(dev) : id.equals("" + p.id) && p.key != null && p.key.equals(q.get("key"))) {
                return p;
            }
        }
        if (!create || !id.equals("-")) {
            return null;
        }
        Player p = new Player();
        p.id = players.size() + 1;
        p.dev = dev;
        players.add(p);
        return p;
    }

    static List<Player> table(int mode) {
        List<Player> rows = new ArrayList<>();
        for (Player p : players) {
            if (p.best[mode] > 0) {
                rows.add(p);
            }
        }
        rows.sort(Comparator.comparingInt((Player p) -> -p.best[mode]));
        return rows;
    }

    static String web(Map<String, String> q) {
        String me = q.getOrDefault("player", "-");
        StringBuilder out = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Scores</title></head><body>");
        if (q.containsKey("player") && !q.containsKey("mode")) {
            for (Player p : players) {
                if (me.equals("" + p.id) && p.key != null) {
                    out.append("<h1>").append(html(p.name)).append("</h1><table border=\"1\">");
                    for (int mode = 0; mode < MODES.length; mode++) {
                        int place = table(mode).indexOf(p) + 1;
                        out.append("<tr><td>").append(MODES[mode]).append("</td><td>").append(p.best[mode])
                                .append("</td><td>").append(place > 0 ? "#" + place : "-").append("</td></tr>");
                    }
                    out.append("<tr><td>Achievements</td><td>").append(p.achievements).append("</td><td></td></tr></table>");
                }
            }
        }
        for (int mode = 0; mode < MODES.length; mode++) {
            if (!q.containsKey("mode") || q.get("mode").equals("" + mode)) {
                out.append("<h2>").append(MODES[mode]).append("</h2><table border=\"1\">");
                List<Player> rows = table(mode);
                for (int i = 0; i < rows.size(); i++) {
                    Player r = rows.get(i);
                    out.append(me.equals("" + r.id) ? "<tr style=\"font-weight:bold\"><td>" : "<tr><td>").append(i + 1)
                            .append("</td><td>").append(html(r.name)).append("</td><td>").append(r.best[mode]).append("</td></tr>");
                }
                out.append("</table>");
            }
        }
        return out.append("</body></html>").toString();
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
