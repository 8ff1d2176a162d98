/*
 * Stand-in for the game's server, which cannot be had: not the real server. It keeps guests,
 * positions and chat in memory, listens on 127.0.0.1 only and answers the five calls the game
 * makes (auth, places, place_map, join, chat) in the formats the game parses. The places are the
 * files in stubs/places, one a place: NAME=, MODE= and the map lines (SPAWN=, BLOCK=).
 *
 * Start: java stubs/GameServerStub.java [port, 8080] [places folder, stubs/places]
 */
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServerStub {

    /** A player is listed while its last join is younger than this. */
    static final long SEEN_MILLIS = 3000;

    /** Place id to its file's text, in the order of the file names. */
    final Map<String, String> places = new LinkedHashMap<>();
    /** Session key to user name. */
    final Map<String, String> sessions = new HashMap<>();
    /** Place id to user name to {x, y, dir, moving, vert, time}. */
    final Map<String, Map<String, long[]>> players = new HashMap<>();
    /** Chat messages as {id, place, user, text}. */
    final List<String[]> chat = new ArrayList<>();
    /** Every request as "path body", in the order received. */
    final List<String> received = new ArrayList<>();

    private final HttpServer server;
    private int guests = 0;

    public GameServerStub(int port, File placesDir) throws Exception {
        File[] files = placesDir.listFiles((d, n) -> n.endsWith(".txt"));
        Arrays.sort(files);
        for (File f : files) {
            places.put(f.getName().replace(".txt", ""),
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            String query = ex.getRequestURI().getRawQuery();
            String form = query != null ? query : new String(body, StandardCharsets.UTF_8);
            String reply = answer(path, form);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    synchronized String answer(String path, String form) throws Exception {
        received.add(path + " " + form);
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String action = p.getOrDefault("action", "");
        String place = p.getOrDefault("place", "");
        String user = sessions.get(p.getOrDefault("key", ""));
        switch (path) {
            case "auth":
                if (!action.equals("guest")) {
                    return "ERROR|Неизвестное действие";
                }
                guests++;
                String key = UUID.randomUUID().toString().replace("-", "");
                String name = "Guest" + guests;
                sessions.put(key, name);
                return "SUCCESS|" + key + "|" + name + "|" + (1000 + guests);
            case "places":
                StringBuilder list = new StringBuilder("OK|");
                for (Map.Entry<String, String> e : places.entrySet()) {
                    list.append(e.getKey()).append('|').append(field(e.getValue(), "NAME"))
                            .append('|').append(field(e.getValue(), "MODE")).append(';');
                }
                return list.toString();
            case "place_map":
                return places.containsKey(place) ? places.get(place) : "ERROR|Нет такого плейса";
            case "join":
                if (user == null) {
                    return "ERROR|Нет сессии";
                }
                long now = System.currentTimeMillis();
                Map<String, long[]> here = players.computeIfAbsent(place, k -> new LinkedHashMap<>());
                here.put(user, new long[] {Long.parseLong(p.get("x")), Long.parseLong(p.get("y")),
                        Long.parseLong(p.get("dir")), Long.parseLong(p.get("moving")),
                        Long.parseLong(p.get("jumping")), now});
                StringBuilder seen = new StringBuilder("OK|");
                for (Map.Entry<String, long[]> e : here.entrySet()) {
                    long[] s = e.getValue();
                    if (now - s[5] < SEEN_MILLIS) {
                        if (seen.length() > 3) {
                            seen.append(';');
                        }
                        seen.append(e.getKey()).append(',').append(s[0]).append(',').append(s[1])
                                .append(',').append(s[2]).append(',').append(s[3]).append(',')
                                .append(s[4]).append(",0,0");
                    }
                }
                return seen.toString();
            case "chat":
                if (action.equals("send")) {
                    if (user == null) {
                        return "ERROR|Нет сессии";
                    }
                    String id = String.valueOf(chat.size() + 1);
                    chat.add(new String[] {id, place, user, p.getOrDefault("message", "")});
                    return "OK|" + id;
                }
                StringBuilder lines = new StringBuilder();
                int last = Integer.parseInt(p.getOrDefault("last_id", "0"));
                for (String[] m : chat) {
                    if (m[1].equals(place) && Integer.parseInt(m[0]) > last) {
                        lines.append(m[0]).append('|').append(m[2]).append('|').append(m[3]).append('\n');
                    }
                }
                return lines.toString();
            default:
                return "ERROR|Неизвестный запрос";
        }
    }

    /** The value of the first "KEY=" line of a place's text, or "". */
    private static String field(String text, String key) {
        for (String line : text.split("\n")) {
            if (line.trim().startsWith(key + "=")) {
                return line.trim().substring(key.length() + 1);
            }
        }
        return "";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/places");
        new GameServerStub(port, dir);
        System.out.println("Stand-in game server on http://127.0.0.1:" + port + "/");
    }
}
