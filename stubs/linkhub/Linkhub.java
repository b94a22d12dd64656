// Stand-in for the Linkhub web service: answers what MerricLink calls on localhost, printing each call.
package linkhub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class Linkhub {
    public record Reward(String id, String externalId, String tier) {}

    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    public static final Map<String, Reward> pending = new ConcurrentHashMap<>();
    public static String apiKey;

    public static int start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes()), call = ex.getRequestMethod() + " " + ex.getRequestURI();
            String code = UUID.randomUUID().toString().substring(0, 6), answer = "{}";
            int status = 200;
            if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) status = 401;
            else switch (call) {
                case "POST /link" -> {
                    codes.put(code, JsonParser.parseString(body).getAsJsonObject().get("id").getAsString());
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

    // Whoever entered code supports the server: a reward waits for its player.
    public static void support(String code, String tier) {
        Reward reward = new Reward(UUID.randomUUID().toString(), codes.get(code), tier);
        if (reward.externalId != null) pending.put(reward.id, reward);
        System.out.println(reward.externalId != null ? "Queued" : "Unknown code " + code);
    }

    // PORT API_KEY; then lines "support CODE [TIER]".
    public static void main(String[] args) throws Exception {
        apiKey = args[1];
        start(Integer.parseInt(args[0]));
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            String[] w = in.nextLine().split(" ");
            if (w[0].equals("support") && w.length > 1) support(w[1], w.length > 2 ? w[2] : null);
        }
    }
}
