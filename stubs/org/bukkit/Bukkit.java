// Stand-in for the Bukkit server: what MerricLink calls, and a console start.
package org.bukkit;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.entity.*;
import org.bukkit.plugin.java.*;
import org.yaml.snakeyaml.Yaml;

public class Bukkit {
    private static final ScheduledExecutorService MAIN = Executors.newSingleThreadScheduledExecutor();
    private static final Map<String, Player> ONLINE = new HashMap<>();
    private static Listener listener;
    private static Map<String, ?> yml;
    private static JavaPlugin plugin;

    public static Bukkit getScheduler() { return new Bukkit(); }
    public Bukkit getPluginManager() { return this; }
    /**
     * Keeps only the last listener and ignores plugin, while Bukkit registers every listener it is
     * given.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) { Bukkit.listener = listener; }
    public void runTask(JavaPlugin plugin, Runnable task) { MAIN.execute(task); }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        long tick = Long.getLong("tick.ms", 50);
        // A tick lasts tick.ms milliseconds, 50 by default, while a Bukkit tick is nominally 50
        // ms.
        MAIN.scheduleAtFixedRate(task, delay * tick, period * tick, TimeUnit.MILLISECONDS);
    }

    public static Collection<Player> getOnlinePlayers() { return ONLINE.values(); }
    public static Player getPlayer(UUID id) { return ONLINE.values().stream().filter(p -> p.getUniqueId().equals(id)).findAny().orElse(null); }
    public static CommandSender getConsoleSender() { return text -> System.out.println("[Server] " + text); }

    public static void dispatchCommand(CommandSender sender, String line) {
        String[] w = line.split(" ");
        // A command not declared in plugin.yml is only printed after "Ran: ", while Bukkit would
        // run it.
        if (!((Map<?, ?>) yml.get("commands")).containsKey(w[0])) System.out.println("Ran: " + line);
        else plugin.onCommand(sender, new Command(), w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    public static void load(Path pluginsFolder) throws Exception {
        yml = new Yaml().load(Bukkit.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName("" + yml.get("main")).getConstructor().newInstance();
        MAIN.submit(() -> plugin.enable(pluginsFolder.resolve("" + yml.get("name")))).get();
    }

    public static void console(String... lines) throws Exception {
        MAIN.submit(() -> {
            for (String line : lines) {
                String[] w = line.split(" ");
                if (w[0].equals("join")) {
                    ONLINE.put(w[1], new Player(w[1]));
                } else if (w[0].equals("death")) {
                    PlayerDeathEvent event = new PlayerDeathEvent(ONLINE.get(w[1]));
                    event.getEntity().killer = w.length > 2 ? ONLINE.get(w[2]) : null;
                    for (var m : listener.getClass().getMethods()) if (m.isAnnotationPresent(EventHandler.class)) m.invoke(listener, event);
                } else {
                    boolean typed = line.startsWith(w[0] + " /");
                    dispatchCommand(typed ? ONLINE.get(w[0]) : getConsoleSender(), typed ? line.substring(w[0].length() + 2) : line);
                }
            }
            return null;
        }).get();
    }

    public static void main(String[] args) throws Exception {
        load(Path.of("plugins"));
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) console(in.nextLine());
    }
}
