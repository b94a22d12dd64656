// Stand-in for the Linkhub service on localhost, printing each call it answers.
package linkhub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

public class Linkhub {
    record Reward(String id, String externalId, String tier) {}

    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    public static final Map<String, Reward> pending = new ConcurrentHashMap<>();

    public static int start(int port, String key) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes()), call = ex.getRequestMethod() + " " + ex.getRequestURI(), answer = "{}";
            int status = 200;
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) status = 401;
            else switch (call) {
                case "POST /link" -> {
                    String code = UUID.randomUUID().toString().substring(0, 6);
                    codes.put(code, body.replaceAll(".*\"id\":\"([^\"]+).*", "$1"));
                    answer = "{\"code\":\"" + code + "\"}";
                }
                case "POST /stats" -> { }
                case "GET /rewards" -> answer = new Gson().toJson(Map.of("rewards", pending.values()));
                case "POST /rewards" -> pending.keySet().removeIf(body::contains);
                default -> status = 404;
            }
            System.out.println(call + " " + body + " -> " + status);
            ex.sendResponseHeaders(status, 0);
            ex.getResponseBody().write(answer.getBytes());
            ex.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static void support(String code, String tier) {
        String id = UUID.randomUUID().toString();
        if (codes.containsKey(code)) pending.put(id, new Reward(id, codes.get(code), tier));
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        for (Scanner in = new Scanner(System.in); in.hasNext(); in.nextLine()) support(in.next(), in.findInLine("\\S+"));
    }
}
