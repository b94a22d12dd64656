/*
 * Counts each online player's minutes, kills and deaths, posts them in batches to a web service,
 * gives players link codes through /merric link, and polls the service each minute for rewards to
 * run as console commands. Every request goes through call, which sends asynchronously and runs
 * the callback on the main server thread, so the tallies map and the unconfirmed list are only
 * read or changed there. A reward id stays in unconfirmed from the moment its commands run until
 * the service answers 200 to a confirmation listing it, and while it is there the reward is not
 * run again.
 */
package uk.co.pelleto;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class MerricLink extends JavaPlugin implements Listener {
    /* One player's running counters, added up before they're sent to the service. */
    private static final class Tally {
        int playtime;
        int kills;
        int deaths;
    }

    /**
     * Keyed by player UUID; an entry is removed once it is put in a stats batch, so its counts
     * start again from zero.
     */
    private final Map<UUID, Tally> tallies = new HashMap<>();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Gson gson = new Gson();
    // Rewards run but not confirmed yet.
    private final JsonArray unconfirmed = new JsonArray();

    @Override public void onEnable() {
        saveDefaultConfig();
        if (getConfig().getString("api-key", "").isEmpty()) {
            getLogger().warning("Set api-key in config.yml");
        }
        getServer().getPluginManager().registerEvents(this, this);

        // Every minute, add a minute to each online player's tally and deliver pending rewards
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // The timer's delay and period of 20L * 60 ticks are 1200 ticks, one minute at 20
            // ticks a second, so each run adds exactly one minute.
            Bukkit.getOnlinePlayers().forEach(p -> tally(p.getUniqueId()).playtime++);
            deliverRewards();
        }, 20L * 60, 20L * 60);

        // Every five minutes, send those tallies to the service.
        Bukkit.getScheduler().runTaskTimer(this, this::sendStats, 20L * 300, 20L * 300);
    }

    private Tally tally(UUID id) {
        // Creates a zeroed tally on first use, so callers can increment without a null check.
        return tallies.computeIfAbsent(id, k -> new Tally());
    }

    @EventHandler public void onDeath(PlayerDeathEvent e) {
        tally(e.getEntity().getUniqueId()).deaths++;
        Player killer = e.getEntity().getKiller();
        // Deaths with no killer, such as falls, and self-kills add a death but no kill.
        if (killer != null && !killer.equals(e.getEntity())) tally(killer.getUniqueId()).kills++;
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern variable player is bound only for player senders; returning true even on
        // misuse keeps Bukkit from printing its own usage text.
        if (!(sender instanceof Player player) || args.length == 0 || !args[0].equals("link")) {
            sender.sendMessage("Use /merric link");
            return true;
        }

        JsonObject body = new JsonObject();
        body.addProperty("id", player.getUniqueId().toString());
        body.addProperty("name", player.getName());

        call("POST", "/link", body.toString(), (code, text) -> {
            if (code != 200) {
                player.sendMessage("Couldn't get a code. Try again shortly.");
                return;
            }
            String linkCode = gson.fromJson(text, JsonObject.class).get("code").getAsString();
            player.sendMessage("Your code is " + linkCode + ". Enter it at linkhub.example/settings/links");
        });
        return true;
    }

    private void sendStats() {
        if (tallies.isEmpty()) return;
        JsonArray players = new JsonArray();
        Iterator<Map.Entry<UUID, Tally>> it = tallies.entrySet().iterator();
        // At most 200 players go in one batch. With 450 tallied players, the leftover 250 stay in
        // the map and go out in later runs, five minutes apart.
        while (it.hasNext() && players.size() < 200) {
            Map.Entry<UUID, Tally> e = it.next();
            JsonObject p = new JsonObject();
            p.addProperty("id", e.getKey().toString());
            // Values are capped as they are sent. A tally of 75 minutes sends 60, and the other 15
            // go when the entry is removed below.
            p.addProperty("playtimeMinutes", Math.min(e.getValue().playtime, 60));
            p.addProperty("kills", Math.min(e.getValue().kills, 500));
            p.addProperty("deaths", Math.min(e.getValue().deaths, 500));
            players.add(p);
            // The entry leaves the map before the request is sent, and the failure callback only
            // logs.
            it.remove();
        }
        JsonObject body = new JsonObject();
        body.addProperty("batchId", UUID.randomUUID().toString());
        body.add("players", players);
        call("POST", "/stats", body.toString(), (code, text) -> {
            if (code != 200) getLogger().warning("Stats weren't saved (" + code + ")");
        });
    }

    private void deliverRewards() {
        call("GET", "/rewards", null, (code, text) -> {
            // A failed request arrives as code 0, so it also skips the whole poll.
            if (code != 200) return;
            JsonArray delivered = new JsonArray();
            for (JsonElement el : gson.fromJson(text, JsonObject.class).getAsJsonArray("rewards")) {
                JsonObject r = el.getAsJsonObject();
                // Skips rewards that were run but whose confirmation the service has not yet
                // accepted.
                if (unconfirmed.contains(r.get("id"))) continue; // ran already
                Player player = Bukkit.getPlayer(UUID.fromString(r.get("externalId").getAsString()));
                if (player == null) continue; // keep it until they join
                // Tagged ones come from the tier-commands list rather than reward-commands.
                boolean paid = r.has("tier") && !r.get("tier").isJsonNull();
                // A tier of "gold", for example, reads the list at tier-commands.gold.
                List<String> commands = getConfig().getStringList(paid
                        ? "tier-commands." + r.get("tier").getAsString()
                        : "reward-commands");
                // A paid reward is never run against the generic commands.
                if (paid && commands.isEmpty()) {
                    getLogger().warning("Add " + r.get("tier").getAsString() + " to tier-commands");
                    continue;
                }
                for (String c : commands) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c.replace("{player}", player.getName()));
                }
                player.sendMessage("Thanks for supporting this server on Linkhub!");
                delivered.add(r.get("id").getAsString());
            }
            // The whole unconfirmed list, including ids left by earlier failed confirmations, is
            // sent each minute.
            unconfirmed.addAll(delivered);
            if (!unconfirmed.isEmpty()) {
                JsonObject body = new JsonObject();
                // The copy fixes which ids this request confirms. On 200 only those are removed,
                // so ids added by a poll while it is in flight stay listed.
                body.add("ids", unconfirmed.deepCopy());
                call("POST", "/rewards", body.toString(), (c, t) -> {
                    if (c == 200) body.getAsJsonArray("ids").forEach(unconfirmed::remove);
                });
            }
        });
    }

    private void call(String method, String path, String body, BiConsumer<Integer, String> done) {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(getConfig().getString("api-url") + path))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + getConfig().getString("api-key"))
                .header("Content-Type", "application/json");
        // GET calls pass a null body and send none.
        req.method(method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body));
        // whenComplete runs on an HTTP client thread, so plugin state is touched only inside the
        // task scheduled below.
        http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString()).whenComplete((res, err) -> {
            // Plugin may have shut down its scheduler before this callback fires.
            if (!isEnabled()) return;
            // Hand the result back on the main thread; a failed request reports code 0.
            Bukkit.getScheduler().runTask(this, () -> done.accept(err != null ? 0 : res.statusCode(), err != null ? "" : res.body()));
        });
    }
}
