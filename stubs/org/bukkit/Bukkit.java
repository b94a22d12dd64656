// Stand-in for the Bukkit server: what MerricLink calls, and a start that loads the plug-in and takes console lines.
package org.bukkit;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {
    private static final long TICK = (long) (Double.parseDouble(System.getProperty("tick.ms", "50")) * 1000); // in µs
    private static final ScheduledExecutorService MAIN = Executors.newSingleThreadScheduledExecutor();
    private static final Map<String, Player> ONLINE = new HashMap<>();
    private static final Map<String, JavaPlugin> COMMANDS = new HashMap<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();

    // The server is its own scheduler and plugin manager; every task runs on the main thread.
    public static Bukkit getScheduler() { return new Bukkit(); }
    public Bukkit getPluginManager() { return this; }
    public void registerEvents(Listener listener, JavaPlugin plugin) { LISTENERS.add(listener); }
    public void runTask(JavaPlugin plugin, Runnable task) { MAIN.execute(task); }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        MAIN.scheduleAtFixedRate(task, delay * TICK, period * TICK, TimeUnit.MICROSECONDS);
    }

    public static Collection<Player> getOnlinePlayers() { return ONLINE.values(); }
    public static Player getPlayer(UUID id) { return ONLINE.values().stream().filter(p -> p.getUniqueId().equals(id)).findAny().orElse(null); }
    public static CommandSender getConsoleSender() { return text -> System.out.println("[Server] " + text); }

    // There are no game commands here: those are only printed.
    public static boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = line.split(" ");
        if (COMMANDS.containsKey(w[0])) return COMMANDS.get(w[0]).onCommand(sender, new Command(), w[0], Arrays.copyOfRange(w, 1, w.length));
        System.out.println("Ran: " + line);
        return true;
    }

    // Enables the plug-in that plugin.yml names, its folder in pluginsFolder.
    public static void load(Path pluginsFolder) throws Exception {
        Map<String, Map<String, ?>> yml = new Yaml().load(Bukkit.class.getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName("" + yml.get("main")).getConstructor().newInstance();
        yml.get("commands").keySet().forEach(c -> COMMANDS.put(c, plugin));
        MAIN.submit(() -> plugin.enable(pluginsFolder.resolve("" + yml.get("name")))).get();
    }

    // Runs lines in one go on the main thread: join NAME, death NAME [KILLER], NAME /COMMAND, or a console command.
    public static void console(String... lines) throws Exception {
        MAIN.submit(() -> {
            for (String line : lines) {
                String[] w = line.split(" ");
                if (w[0].equals("join")) {
                    System.out.println(w[1] + " is " + ONLINE.computeIfAbsent(w[1], Player::new).getUniqueId());
                } else if (w[0].equals("death")) {
                    ONLINE.get(w[1]).killer = w.length > 2 ? ONLINE.get(w[2]) : null;
                    for (Listener l : LISTENERS) for (var m : l.getClass().getMethods()) {
                        if (m.isAnnotationPresent(EventHandler.class)) m.invoke(l, new PlayerDeathEvent(ONLINE.get(w[1])));
                    }
                } else if (line.startsWith(w[0] + " /") && ONLINE.containsKey(w[0])) {
                    dispatchCommand(ONLINE.get(w[0]), line.substring(w[0].length() + 2));
                } else {
                    dispatchCommand(getConsoleSender(), line);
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
