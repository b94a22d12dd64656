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
    static String saved;

    @BeforeAll static void start() throws Exception {
        System.setProperty("tick.ms", "1");
        System.setOut(new PrintStream(out, true));
        Path plugins = Files.createTempDirectory("plugins"), config = plugins.resolve("MerricLink/config.yml");
        Bukkit.load(plugins);
        saved = Files.readString(config);
        Linkhub.apiKey = "key";
        Files.writeString(config, saved.replace("https://linkhub.example/api", "http://localhost:" + Linkhub.start(0)).replace("\"\"", "key"));
    }

    static void await(String regex) throws InterruptedException {
        for (int i = 0; !out.toString().matches("(?s).*" + regex + ".*"); i++) {
            assertTrue(i < 200, regex);
            Thread.sleep(100);
        }
    }

    static String id(String name) { return new Player(name).getUniqueId().toString(); }

    @Test void enableSavesDefaultConfigAndTakesCommand() throws Exception {
        assertEquals(new String(MerricLink.class.getResourceAsStream("/config.yml").readAllBytes()), saved);
        Bukkit.console("merric");
        await("\\[Server] Use /merric link");
    }

    @Test void linkShowsTheServiceCode() throws Exception {
        Bukkit.console("join Steve", "Steve /merric link");
        await("\\[Steve] Your code is \\w+\\. Enter it at linkhub.example/settings/links");
        assertEquals(id("Steve"), Linkhub.codes.get(out.toString().split("code is ")[1].substring(0, 6)));
        Linkhub.apiKey = "other";
        Bukkit.console("Steve /merric link");
        await("\\[Steve] Couldn't get a code. Try again shortly.");
        Linkhub.apiKey = "key";
    }

    @Test void statsCarryPlaytimeKillsAndDeaths() throws Exception {
        Bukkit.console("join Ana", "join Ben", "join Cy", "death Ben Ana", "death Cy", "death Ana Ana");
        String tally = "%s\",\"playtimeMinutes\":[1-5],\"kills\":%d,\"deaths\":1}";
        await(tally.formatted(id("Ana"), 1));
        await(tally.formatted(id("Ben"), 0));
        await(tally.formatted(id("Cy"), 0));
    }

    @Test void rewardsRunTheirCommandsForOnlinePlayers() throws Exception {
        Linkhub.codes.put("alex", id("Alex"));
        Linkhub.codes.put("kai", id("Kai"));
        Bukkit.console("join Alex");
        for (String tier : new String[] {null, "gold", "iron"}) Linkhub.support("alex", tier);
        Linkhub.support("kai", null);
        await("Ran: give Alex diamond 1");
        await("\\[Alex] Thanks for supporting this server on Linkhub!");
        await("Ran: lp user Alex parent add gold");
        Thread.sleep(1500);
        assertEquals(2, Linkhub.pending.size());
        Bukkit.console("join Kai");
        await("Ran: give Kai diamond 1");
    }
}
