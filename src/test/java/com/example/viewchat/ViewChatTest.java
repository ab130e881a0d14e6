/*
 * Drives the plugin end to end through the org.bukkit Server from the test classpath. Each test
 * starts a fresh server in its own temporary plugins folder with the players it names and feeds it
 * chat lines. It then reads results back from the captured console output, the plugin's SQLite
 * database and log file, or the bodies a local webhook server received. Settings are changed by
 * editing config.yml on disk and then sending /viewchat reload, so the edit has to come before the
 * reload.
 */
package com.example.viewchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import webhook.WebhookServer;

/** Runs the plugin in the stand-in server, as the start does, and plays its players' lines. */
public class ViewChatTest {
    /**
     * The copy an admin gets for Alice's "/msg Bob hello there" under the default format '{Prefix}
     * {sender} -> {player}: {message}'. It is compared against chat output, database rows and the
     * log file.
     */
    private static final String COPY = "§6[§7VC§6] Alice -> Bob: hello there";
    /**
     * Collects every console line of the test, including each player's received messages, which
     * sent() later picks out.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The plugin's data folder, plugins/ViewChat, set by start; edit and sql work on files inside
     * it.
     */
    private Path folder;
    private Server server;

    /**
     * Each call makes a new uniquely named directory under target/servers, so tests never share
     * config, database or log. A player given as "Name:perm1,perm2" joins with those permissions.
     */
    private void start(String... players) throws Exception {
        Path plugins = Files.createTempDirectory(Files.createDirectories(Path.of("target/servers")), "plugins");
        folder = plugins.resolve("ViewChat");
        server = new Server(plugins.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8), players);
    }

    /**
     * Runs the plugin's onDisable after each test; every test calls start first, so server is set.
     */
    @After
    public void stop() {
        server.stop();
    }

    /**
     * Player.sendMessage prints "-> Name: text", so filtering on that prefix and cutting it off
     * turns "-> Admin: §aAdmin cache rebuilt." into "§aAdmin cache rebuilt.".
     */
    private List<String> sent(String player) {
        String to = "-> " + player + ": ";
        return out.toString(StandardCharsets.UTF_8).lines().filter(line -> line.startsWith(to))
                .map(line -> line.substring(to.length())).collect(Collectors.toList());
    }

    /**
     * A plain text replace, so an edit whose from text is not found leaves the file unchanged
     * without error; the plugin sees edits only after /viewchat reload.
     */
    private void edit(String from, String to) throws Exception {
        Path config = folder.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    /**
     * Opens a new connection to messages.db on each call and binds values to placeholders from 1
     * upward. It returns the first column of each row as text, or an empty list for statements
     * such as INSERT that give no result set.
     */
    private List<String> sql(String sql, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("messages.db"));
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            List<String> rows = new ArrayList<>();
            if (statement.execute()) {
                ResultSet result = statement.getResultSet();
                while (result.next()) {
                    rows.add(result.getString(1));
                }
            }
            return rows;
        }
    }

    private List<String> loggedRows() throws Exception {
        return sql("SELECT message FROM messages ORDER BY id");
    }

    @Test
    public void copiesPrivateMessagesToAdminsOnlyAndLogsThem() throws Exception {
        start("Admin:viewchat.view", "Alice", "Bob");
        server.chat("Alice /msg Bob hello there");
        server.chat("Alice /msg Bob");
        server.chat("Alice /msg");
        server.chat("Alice /msg Carol hi");
        assertEquals(List.of(COPY), sent("Admin"));
        assertEquals(List.of(), sent("Alice"));
        assertEquals(List.of(), sent("Bob"));
        // Waits up to 250 × 20 ms = 5 s for the database row to appear before comparing.
        for (int i = 0; i < 250 && loggedRows().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of(COPY), loggedRows());
        assertEquals(List.of(COPY), Files.readAllLines(folder.resolve("messages.log")));
    }

    @Test
    public void reloadTakesTheNewFormatAndStopsLogging() throws Exception {
        start("Admin:viewchat.view", "Alice", "Bob");
        // The text must match config.yml exactly, single quotes included, or the edit does
        // nothing.
        edit("'{Prefix} {sender} -> {player}: {message}'", "'{sender} whispered to {player}: {message}'");
        edit("logging-enabled: true", "logging-enabled: false");
        server.chat("Admin /viewchat reload");
        server.chat("Alice /msg Bob hello there");
        assertEquals(List.of("§aViewChat config reloaded.", "Alice whispered to Bob: hello there"), sent("Admin"));
        // A fixed pause gives any late database write the chance to show up before checking that
        // none happened.
        Thread.sleep(300);
        assertEquals(List.of(), loggedRows());
        assertEquals(List.of(), Files.readAllLines(folder.resolve("messages.log")));
    }

    @Test
    public void adminsWhoJoinAfterEnableGetCopiesAndClearcacheKeepsThem() throws Exception {
        start("Alice", "Bob");
        server.join("Eve:viewchat.view");
        server.join("Dave");
        server.chat("Alice /msg Bob before");
        server.chat("Eve /viewchat clearcache");
        server.chat("Alice /msg Bob hello there");
        assertEquals(List.of("§6[§7VC§6] Alice -> Bob: before", "§aAdmin cache rebuilt.", COPY), sent("Eve"));
        assertEquals(List.of(), sent("Dave"));
    }

    @Test
    public void cleanlogRemovesRowsOlderThanTheRetentionPeriod() throws Exception {
        start("Admin:viewchat.view");
        // 86,400,000 ms is one day; the rows 31 and 29 days old sit on either side of the
        // retention period, so cleanlog must delete only the first.
        long day = 86_400_000L;
        String insert = "INSERT INTO messages (message, timestamp) VALUES (?, ?)";
        sql(insert, "31 days old", System.currentTimeMillis() - 31 * day);
        sql(insert, "29 days old", System.currentTimeMillis() - 29 * day);
        server.chat("Admin /viewchat cleanlog");
        assertEquals(List.of("29 days old"), loggedRows());
        assertEquals(List.of("§aOld log rows removed."), sent("Admin"));
    }

    @Test
    public void testdiscordAndCopiesReachTheWebhookAsJson() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which getAddress then reports for the config
        // edit.
        HttpServer webhook = WebhookServer.start(0, bodies::add);
        try {
            start("Admin:viewchat.view", "Alice", "Bob");
            edit("discord-webhook-url: ''",
                    "discord-webhook-url: 'http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook'");
            server.chat("Admin /viewchat reload");
            server.chat("Admin /viewchat testdiscord");
            server.chat("Alice /msg Bob say \"hi\" \\o/");
            assertEquals("{\"content\": \"ViewChat test message.\"}", bodies.poll(5, TimeUnit.SECONDS));
            assertEquals("{\"content\": \"§6[§7VC§6] Alice -> Bob: say \\\"hi\\\" \\\\o/\"}",
                    bodies.poll(5, TimeUnit.SECONDS));
            assertEquals("§aTest message sent to Discord.", sent("Admin").get(1));
        } finally {
            // Stops the webhook listener even if an assertion failed, waiting at most one second.
            webhook.stop(1);
        }
    }

    @Test
    public void viewchatAnswersUsageAndCompletesItsSubcommands() throws Exception {
        start("Admin:viewchat.view");
        server.chat("Admin /viewchat");
        server.chat("Admin /viewchat bogus");
        server.chat("Admin /viewchat \t");
        String usage = "/viewchat <reload|clearcache|cleanlog|testdiscord>";
        assertEquals(List.of(usage, usage), sent("Admin"));
        assertTrue(out.toString(StandardCharsets.UTF_8)
                .contains("completions for Admin: [reload, clearcache, cleanlog, testdiscord]"));
    }
}
