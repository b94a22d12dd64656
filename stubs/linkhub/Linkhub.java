// Stand-in for the Linkhub web service: answers what MerricLink calls, on localhost, its state in memory.
package linkhub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class Linkhub {
    public record Reward(String id, String externalId, String tier) {}

    public static final Map<String, String> codes = new ConcurrentHashMap<>(); // link code -> player id
    public static final Map<String, Reward> pending = new ConcurrentHashMap<>();
    public static String apiKey;

    // Serves on localhost:port, printing each call; answers the port it got.
    public static int start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes()), call = ex.getRequestMethod() + " " + ex.getRequestURI();
            JsonObject in = new Gson().fromJson(body, JsonObject.class), out = new JsonObject();
            int status = 200;
            if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) status = 401;
            else switch (call) {
                case "POST /link" -> {
                    out.addProperty("code", UUID.randomUUID().toString().substring(0, 6));
                    codes.put(out.get("code").getAsString(), in.get("id").getAsString());
                }
                case "POST /stats" -> { } // kept in the printed call
                case "GET /rewards" -> out.add("rewards", new Gson().toJsonTree(pending.values()));
                case "POST /rewards" -> in.getAsJsonArray("ids").forEach(id -> pending.remove(id.getAsString()));
                default -> status = 404;
            }
            System.out.println(call + " " + body + " -> " + status);
            ex.sendResponseHeaders(status, 0);
            ex.getResponseBody().write(out.toString().getBytes());
            ex.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    // The Linkhub user who entered code supports the server: a reward waits for that player.
    public static boolean support(String code, String tier) {
        Reward reward = new Reward(UUID.randomUUID().toString(), codes.get(code), tier);
        if (reward.externalId != null) pending.put(reward.id, reward);
        return reward.externalId != null;
    }

    // Arguments: PORT API_KEY; then lines "support CODE [TIER]".
    public static void main(String[] args) throws Exception {
        apiKey = args[1];
        start(Integer.parseInt(args[0]));
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            String[] w = in.nextLine().split(" ");
            if (w[0].equals("support") && w.length > 1) System.out.println(support(w[1], w.length > 2 ? w[2] : null) ? "Queued" : "Unknown code");
        }
    }
}
