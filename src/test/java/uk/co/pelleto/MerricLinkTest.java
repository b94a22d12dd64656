/*
 * Boots the plugin named in plugin.yml on the stubbed Bukkit server against a local Linkhub
 * server, sends it console lines and checks the printed output. start runs once for all tests and
 * points the plugin's config at that server's port and key. All tests share out, so await can also
 * match output printed by earlier tests.
 */
package uk.co.pelleto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import linkhub.Linkhub;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.*;

class MerricLinkTest {
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll static void start() throws Exception {
        System.setProperty("tick.ms", "1");
        System.setOut(new PrintStream(out, true));
        Path plugins = Files.createTempDirectory("plugins"), config = plugins.resolve("MerricLink/config.yml");
        Bukkit.load(plugins);
        // Must follow load, which leaves config.yml in place; key matches the bearer key Linkhub
        // checks.
        Files.writeString(config, Files.readString(config).replace("https://linkhub.example/api", "http://localhost:" + Linkhub.start(0, "key")).replace("\"\"", "key"));
    }

    static void await(String regex) throws InterruptedException {
        // Polls every 100 ms and fails after 200 tries; (?s) lets .* span lines.
        for (int i = 0; !out.toString().matches("(?s).*" + regex + ".*"); i++) {
            assertTrue(i < 200, regex);
            Thread.sleep(100);
        }
    }

    static String id(String name) { return new Player(name).getUniqueId().toString(); }

    @Test void linkShowsTheServiceCode() throws Exception {
        Bukkit.console("merric", "join Steve", "Steve /merric link");
        await("\\[Server] Use /merric link");
        await("\\[Steve] Your code is \\w+\\. Enter it at linkhub.example/settings/links");
        // Takes the six-character code after "code is " and checks that Linkhub maps it to Steve's
        // UUID.
        assertEquals(id("Steve"), Linkhub.codes.get(out.toString().split("code is ")[1].substring(0, 6)));
    }

    @Test void statsCarryPlaytimeKillsAndDeaths() throws Exception {
        // Ana's self-kill must count as her death only.
        Bukkit.console("join Ana", "join Ben", "death Ben Ana", "death Ana Ana", "death Ben");
        await(id("Ana") + "\",\"playtimeMinutes\":[1-5],\"kills\":1,\"deaths\":1}");
        await(id("Ben") + "\",\"playtimeMinutes\":[1-5],\"kills\":0,\"deaths\":2}");
    }

    @Test void rewardsRunTheirCommandsForOnlinePlayers() throws Exception {
        Linkhub.codes.put("alex", id("Alex"));
        Bukkit.console("join Alex");
        for (String tier : new String[] {null, "gold", "iron"}) Linkhub.support("alex", tier);
        await("Ran: give Alex diamond 1");
        await("Ran: lp user Alex parent add gold");
        // Of the three rewards, one must remain pending after 1.5 s.
        Thread.sleep(1500);
        assertEquals(1, Linkhub.pending.size());
    }
}
