// Stand-in for Bukkit's JavaPlugin: only what MerricLink calls.
package org.bukkit.plugin.java;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.*;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Path folder;

    public void enable(Path dataFolder) { folder = dataFolder; onEnable(); }
    public abstract void onEnable();
    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);
    public boolean isEnabled() { return folder != null; }
    public Logger getLogger() { return Logger.getLogger("" + folder.getFileName()); }
    public Bukkit getServer() { return new Bukkit(); }

    // Read anew each call; invoke() rethrows.
    public Config getConfig() { return new Config(ForkJoinTask.adapt(() -> new Yaml().load(Files.readString(folder.resolve("config.yml")))).invoke()); }

    public void saveDefaultConfig() {
        if (Files.notExists(folder.resolve("config.yml"))) {
            ForkJoinTask.adapt(() -> Files.copy(getClass().getResourceAsStream("/config.yml"), Files.createDirectories(folder).resolve("config.yml"))).invoke();
        }
    }

    /**
     * Wraps only the file's parsed YAML, so a key absent from the file gives null or def; Bukkit's
     * config falls back to the jar's bundled config.yml.
     */
    public record Config(Object root) {
        private Object get(String path) {
            Object value = root;
            for (String key : path.split("\\.")) value = value instanceof Map<?, ?> m ? m.get(key) : null;
            return value;
        }

        public String getString(String path) { return getString(path, null); }
        public String getString(String path, String def) { return Objects.toString(get(path), def); }
        public List<String> getStringList(String path) { return get(path) instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(); }
    }
}
