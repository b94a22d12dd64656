// Stand-in for Bukkit's JavaPlugin: only what MerricLink calls.
package org.bukkit.plugin.java;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.*;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Path folder; // handed over as the server enables the plug-in

    public final void enable(Path dataFolder) { folder = dataFolder; onEnable(); }
    public void onEnable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public final boolean isEnabled() { return folder != null; }
    public final Logger getLogger() { return Logger.getLogger("" + folder.getFileName()); }
    public final Bukkit getServer() { return new Bukkit(); }
    public final Config getConfig() { return new Config(io(() -> new Yaml().load(Files.readString(folder.resolve("config.yml"))))); }

    public final void saveDefaultConfig() {
        Path file = folder.resolve("config.yml");
        if (Files.notExists(file)) io(() -> Files.copy(getClass().getResourceAsStream("/config.yml"), Files.createDirectories(folder).resolve(file)));
    }

    private static <T> T io(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public record Config(Object root) {
        // A dotted path reaches into sections.
        private Object get(String path) {
            Object value = root;
            for (String key : path.split("\\.")) value = value instanceof Map<?, ?> m ? m.get(key) : null;
            return value;
        }

        public String getString(String path) { return getString(path, null); }
        public String getString(String path, String def) { return get(path) == null ? def : "" + get(path); }
        public List<String> getStringList(String path) { return get(path) instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(); }
    }
}
