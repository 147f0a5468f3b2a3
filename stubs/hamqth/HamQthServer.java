// Stand-in for the HamQTH XML service (not the real service, which cannot be reached here): a small
// local replacement written from the requests HamQthClient sends and the XML HamQthXmlParser reads.
// One endpoint, /xml.php:
//   ?u=USER&p=PASSWORD                  a new session id, or a session error for a wrong user/password
//   ?id=SESSION&callsign=CALL&prg=NAME  the station's record, or a session error (call unknown,
//                                       session unknown or expired)
// Users come from users.txt ("user password" a line), stations from stations.txt (the first line
// names the XML element of each field, "|" between fields); "#" starts a comment line.
// Start (JDK only), from the project root:  java stubs/hamqth/HamQthServer.java [port] [data folder]
// Port 0 takes a free one; the address is printed on the first line.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HamQthServer {
    /** The app's Session stamps 59 minutes, so it always drops a session before this one does. */
    private static final long SESSION_MILLIS = 60 * 60 * 1000L;

    private final Map<String, String> passwords = new HashMap<>();
    private final List<String> fields;
    private final Map<String, String[]> stations = new HashMap<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HamQthServer service = new HamQthServer(Path.of(args.length > 1 ? args[1] : "stubs/hamqth"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/xml.php", service::handle);
        server.start();
        System.out.println("HamQTH stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/xml.php");
    }

    HamQthServer(Path folder) throws IOException {
        for (String line : lines(folder.resolve("users.txt"))) {
            String[] userPassword = line.split("\\s+");
            passwords.put(userPassword[0], userPassword[1]);
        }
        List<String> rows = lines(folder.resolve("stations.txt"));
        fields = List.of(rows.get(0).split("\\|"));
        for (String row : rows.subList(1, rows.size())) {
            String[] values = row.split("\\|", -1);
            stations.put(values[0].toUpperCase(), values);
        }
    }

    private static List<String> lines(Path file) throws IOException {
        return Files.readAllLines(file).stream().map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#")).toList();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String reply;
        if (query.containsKey("u") && query.containsKey("p")) {
            reply = login(query.get("u"), query.get("p"));
        } else if (query.containsKey("id") && query.containsKey("callsign")) {
            reply = lookup(query.get("id"), query.get("callsign"));
        } else {
            reply = error("Wrong request");
        }
        System.out.println(query.getOrDefault("callsign", query.getOrDefault("u", "?")) + " -> " + reply.replace("\n", ""));
        byte[] body = ("<?xml version=\"1.0\"?>\n<HamQTH>\n" + reply + "</HamQTH>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String login(String user, String password) {
        if (!password.equals(passwords.get(user))) return error("Wrong user name or password");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) id.append(String.format("%02x", b));
        sessions.put(id.toString(), System.currentTimeMillis() + SESSION_MILLIS);
        return "<session>\n<session_id>" + id + "</session_id>\n</session>\n";
    }

    private String lookup(String sessionId, String callsign) {
        Long expires = sessions.get(sessionId);
        if (expires == null || expires < System.currentTimeMillis()) {
            sessions.remove(sessionId);
            return error("Session does not exist or expired");
        }
        String[] station = stations.get(callsign.toUpperCase());
        if (station == null) return error("Callsign not found");
        StringBuilder search = new StringBuilder("<search>\n");
        for (int i = 0; i < fields.size() && i < station.length; i++) {
            if (station[i].isEmpty()) continue;
            search.append('<').append(fields.get(i)).append('>').append(escape(station[i]))
                    .append("</").append(fields.get(i)).append(">\n");
        }
        return search.append("</search>\n").toString();
    }

    private static String error(String text) {
        return "<session>\n<error>" + escape(text) + "</error>\n</session>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
