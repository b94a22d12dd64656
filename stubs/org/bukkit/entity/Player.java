// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    public Player killer;

    public Player(String name) { this.name = name; }
    public String getName() { return name; }
    public Player getKiller() { return killer; }
    /**
     * Derived from the bare name, unlike Bukkit's UUIDs.
     */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }
    public void sendMessage(String text) { System.out.println("[" + name + "] " + text); }
}
