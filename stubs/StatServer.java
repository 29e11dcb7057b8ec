/*
 * Stand-in for the stats server that smxstat posts to, which cannot be had: a small working
 * replacement on the JDK's own HTTP server, keeping its clients in memory only.
 * Run: java stubs/StatServer.java [port]   (port 8765 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class StatServer {
    private static final Map<Long, Long> passwords = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static long lastClient;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StatServer::handle);
        server.start();
        System.out.println("stats stand-in on port " + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String action = form.getOrDefault("a", "");
        String answer;
        if (action.equals("crtCID")) {
            long cid = ++lastClient;
            long cpw = random.nextLong() & Long.MAX_VALUE;
            passwords.put(cid, cpw);
            System.out.println("new client " + cid + ": app " + form.get("app") + ", version " + form.get("appver")
                    + ", system " + form.get("system"));
            answer = cid + "/" + cpw;
        } else if (action.equals("cnnctntst")) {
            answer = "k\n";
        } else if (action.equals("actvty") || action.equals("msg")) {
            answer = record(action, form) ? "ok\n" : "crt\n";
        } else {
            answer = "unknown action\n";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.startsWith("unknown") ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Prints what a known client sent, one line an activity or message; false for an unknown pair.
     */
    private static boolean record(String action, Map<String, String> form) {
        long cid;
        long cpw;
        try {
            cid = Long.parseLong(form.get("cid"));
            cpw = Long.parseLong(form.get("cpw"));
        } catch (NumberFormatException e) {
            return false;
        }
        if (!Long.valueOf(cpw).equals(passwords.get(cid))) {
            return false;
        }
        if (action.equals("actvty")) {
            String days = form.getOrDefault("day", "");
            for (String entry : days.isEmpty() ? new String[0] : days.split("-")) {
                String[] part = entry.split("_");
                System.out.println("activity: client " + cid + ", version " + part[0] + ", type " + part[1]
                        + ", day " + part[2]);
            }
        } else {
            int count = Integer.parseInt(form.getOrDefault("msgcnt", "0"));
            for (int i = 0; i < count; i++) {
                System.out.println("message: client " + cid + ", version " + form.get("appver" + i) + ", time "
                        + form.get("time" + i) + ": " + form.get("msg" + i));
            }
        }
        return true;
    }
}
