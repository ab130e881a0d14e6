/*
 * Main plugin class. It loads config into fields, registers the listener and the /viewchat
 * command, and records mirrored messages. logMessage queues work on one worker thread, which
 * appends to messages.log, inserts into an SQLite table, queues a webhook post and deletes rows
 * older than the retention period. Recipient lookups go through a lowercase-keyed player cache
 * that is pruned on each lookup. The admin UUID set is rebuilt from online players on enable,
 * reload and clearcache.
 */
package com.example.viewchat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Also acts as executor and tab completer for /viewchat. The log file, executor and connection are
 * set once in onEnable, and the other fields are rewritten by reloadConfigValues.
 */
public class ViewChat extends JavaPlugin implements TabExecutor {
    private FileConfiguration config;
    private String prefix;
    private String messageFormat;
    /**
     * Names without the leading slash, compared exactly by the listener. The set collapses
     * duplicates from the config list.
     */
    private Set<String> commands;
    private File logFile;
    private ExecutorService executor;
    private Connection dbConnection; // For SQLite

    private Set<UUID> adminCache;
    private SimpleDateFormat dateFormat;
    /**
     * Keyed by lowercased player name, and entries are removed by cleanupCache.
     */
    private Map<String, Player> playerCache;
    /**
     * A window in milliseconds, compared against each cached player's last-played time.
     */
    private long cacheExpiryTime;
    private boolean loggingEnabled;
    private String discordWebhookUrl;
    /**
     * Colour-translated texts by key from the messages section. getMessage falls back to the key
     * itself.
     */
    private Map<String, String> messages;

    private Logger logger;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so reloadConfigValues can find the
        // messages section that loadMessages reads.
        saveDefaultConfig();
        // Must be set before setupDatabase, which logs its failures through it.
        logger = getLogger();
        reloadConfigValues(); // Load configuration values
        getServer().getPluginManager().registerEvents(new PrivateMessageListener(this), this);
        getCommand("viewchat").setExecutor(this);
        getCommand("viewchat").setTabCompleter(this);
        logFile = new File(getDataFolder(), "messages.log");
        if (!logFile.exists()) {
            try {
                // A creation failure is only printed. Later appends then fail with an IOException
                // that logMessage reports as a warning.
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A single thread makes file appends, inserts, pruning and webhook posts run one at a time
        // in queue order, never concurrently on the shared connection.
        executor = Executors.newSingleThreadExecutor();
        setupDatabase(); // Initialize the database connection
        // Players already online (for example after a plugin reload) get no join event, so they
        // are collected here.
        updateAdminCache();
        playerCache = new HashMap<>();
    }

    @Override
    public void onDisable() {
        // Shut down from the worker thread, so the logging queued before it, and the webhook posts
        // that logging queues, still run before the database is closed.
        executor.execute(executor::shutdown);
        try {
            // Waits at most 10 seconds. After that the connection is closed even if tasks remain.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closeDatabaseConnection();
    }

    /**
     * Reads the in-memory config, so callers wanting on-disk changes must call reloadConfig first,
     * as onCommand does.
     */
    public void reloadConfigValues() {
        config = getConfig();
        // Only &-codes are translated here. Hex codes in the prefix are translated later by the
        // listener.
        prefix = ChatColor.translateAlternateColorCodes('&', config.getString("prefix", "&6[&7VC&6]"));
        messageFormat = config.getString("message-format", "{Prefix} {sender} -> {player}: {message}");
        commands = new HashSet<>(config.getStringList("commands"));
        String dateFormatString = config.getString("date-format", "yyyy-MM-dd HH:mm:ss");
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which aborts
        // the reload before later fields are set.
        dateFormat = new SimpleDateFormat(dateFormatString);
        cacheExpiryTime = config.getLong("cache-expiry-time", 600000); // Default to 10 minutes
        loggingEnabled = config.getBoolean("logging-enabled", true);
        // A null or empty value turns webhook posting off in sendDiscordMessage.
        discordWebhookUrl = config.getString("discord-webhook-url", null);
        messages = loadMessages();
        updateAdminCache();
    }

    private Map<String, String> loadMessages() {
        Map<String, String> messages = new HashMap<>();
        // The config must contain a messages section. getKeys(false) takes only its direct
        // children, so key reload is read from messages.reload.
        for (String key : config.getConfigurationSection("messages").getKeys(false)) {
            messages.put(key, ChatColor.translateAlternateColorCodes('&', config.getString("messages." + key)));
        }
        return messages;
    }

    /**
     * Assigns a new set rather than filling the old one, so only later getAdminCache calls see the
     * rebuilt contents.
     */
    private void updateAdminCache() {
        adminCache = Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.hasPermission("viewchat.view"))
                .map(OfflinePlayer::getUniqueId)
                .collect(Collectors.toSet());
    }

    public void clearAdminCache() {
        // Emptying the old set first means anyone still holding it also sees it empty.
        adminCache.clear();
        updateAdminCache();
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMessageFormat() {
        return messageFormat;
    }

    public Set<String> getCommands() {
        return commands;
    }

    public Set<UUID> getAdminCache() {
        return adminCache;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public String getMessage(String key) {
        // A missing key returns the key itself, so a missing reload text makes the sender see
        // "reload".
        return messages.getOrDefault(key, key);
    }

    public Player getCachedPlayer(String name) {
        cleanupCache();
        // "Steve" and "steve" share one entry. computeIfAbsent stores nothing when getPlayer
        // returns null, so misses are looked up again on the next call.
        return playerCache.computeIfAbsent(name.toLowerCase(), n -> getServer().getPlayer(n));
    }

    public void logMessage(final String message) {
        if (loggingEnabled) {
            // Returns at once, and the work runs on the worker thread. When logging is disabled,
            // the file, database and webhook are all skipped.
            executor.execute(() -> {
                try {
                    // APPEND without CREATE needs the file to already exist, which onEnable
                    // ensures. If the write throws, the insert, webhook and pruning for this
                    // message are skipped.
                    Files.write(logFile.toPath(), (message + System.lineSeparator()).getBytes(),
                            StandardOpenOption.APPEND);
                    logMessageToDatabase(message);
                    // Queues another task on the same executor, so the post runs after this task
                    // finishes.
                    sendDiscordMessage(message);
                    cleanupLog();
                } catch (IOException e) {
                    logger.warning("Failed to log message: " + e.getMessage());
                }
            });
        }
    }

    private void setupDatabase() {
        try {
            // If this fails, dbConnection stays null and every database method below does nothing.
            dbConnection = DriverManager.getConnection("jdbc:sqlite:" + getDataFolder() + "/messages.db");
            // The timestamp holds epoch milliseconds from System.currentTimeMillis.
            String createTableSQL = "CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT NOT NULL, timestamp INTEGER NOT NULL)";
            try (Statement statement = dbConnection.createStatement()) {
                statement.execute(createTableSQL);
            }
        } catch (SQLException e) {
            logger.warning("Failed to setup database: " + e.getMessage());
        }
    }

    private void closeDatabaseConnection() {
        if (dbConnection != null) {
            try {
                dbConnection.close();
            } catch (SQLException e) {
                logger.warning("Failed to close database connection: " + e.getMessage());
            }
        }
    }

    private void logMessageToDatabase(String message) {
        if (dbConnection != null) {
            String insertSQL = "INSERT INTO messages (message, timestamp) VALUES (?, ?)";
            try (PreparedStatement pstmt = dbConnection.prepareStatement(insertSQL)) {
                pstmt.setString(1, message);
                pstmt.setLong(2, System.currentTimeMillis());
                pstmt.executeUpdate();
            } catch (SQLException e) {
                logger.warning("Failed to log message to database: " + e.getMessage());
            }
        }
    }

    private void cleanupLog() {
        if (dbConnection != null) {
            String cleanupSQL = "DELETE FROM messages WHERE timestamp < ?";
            try (PreparedStatement pstmt = dbConnection.prepareStatement(cleanupSQL)) {
                // The cutoff is now minus retention, read from config on each call. With a
                // retention of 86400000, rows older than 24 hours are deleted.
                pstmt.setLong(1, System.currentTimeMillis() - config.getLong("log-retention-period", 2592000000L)); // Default to 30 days
                pstmt.executeUpdate();
            } catch (SQLException e) {
                logger.warning("Failed to clean up log: " + e.getMessage());
            }
        }
    }

    /**
     * Runs on every getCachedPlayer call and scans the whole map.
     */
    private void cleanupCache() {
        long expiryTime = System.currentTimeMillis() - cacheExpiryTime;
        // Entries are dropped once their player is offline or their last-played time is older than
        // now minus cacheExpiryTime.
        playerCache.entrySet().removeIf(entry -> !entry.getValue().isOnline() || entry.getValue().getLastPlayed() < expiryTime);
    }

    private void sendDiscordMessage(String message) {
        if (discordWebhookUrl != null && !discordWebhookUrl.isEmpty()) {
            // Queued rather than run inline, and reached from the worker via logMessage and from
            // the command thread via testdiscord. An IOException from the post is only logged.
            executor.execute(() -> {
                try {
                    DiscordWebhook webhook = new DiscordWebhook(discordWebhookUrl, logger);
                    webhook.setContent(message);
                    webhook.execute();
                } catch (IOException e) {
                    logger.warning("Failed to send Discord message: " + e.getMessage());
                }
            });
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only single-word subcommands are handled, case-insensitively. Anything else returns
        // false, so Bukkit shows the command's usage.
        if (args.length == 1) {
            if (args[0].equalsIgnoreCase("reload")) {
                // Rereads config.yml from disk before the values are copied into fields.
                reloadConfig();
                reloadConfigValues();
                sender.sendMessage(getMessage("reload"));
                return true;
            } else if (args[0].equalsIgnoreCase("clearcache")) {
                clearAdminCache();
                sender.sendMessage(getMessage("cache_cleared"));
                return true;
            } else if (args[0].equalsIgnoreCase("cleanlog")) {
                // Runs synchronously on the command's thread, with the same cutoff as cleanupLog.
                cleanLog();
                sender.sendMessage(getMessage("log_cleaned"));
                return true;
            } else if (args[0].equalsIgnoreCase("testdiscord")) {
                sendDiscordMessage(getMessage("test_discord"));
                // This confirmation is sent whether or not a webhook is configured and before the
                // post completes.
                sender.sendMessage(getMessage("test_discord_sent"));
                return true;
            }
        }
        return false;
    }

    private void cleanLog() {
        if (dbConnection != null) {
            String cleanupSQL = "DELETE FROM messages WHERE timestamp < ?";
            try (PreparedStatement pstmt = dbConnection.prepareStatement(cleanupSQL)) {
                pstmt.setLong(1, System.currentTimeMillis() - config.getLong("log-retention-period", 2592000000L)); // Default to 30 days
                pstmt.executeUpdate();
            } catch (SQLException e) {
                logger.warning("Failed to clean log: " + e.getMessage());
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The list is fixed and not filtered by what has been typed. Returning null for other
            // positions leaves Bukkit's default completion in place.
            return Arrays.asList("reload", "clearcache", "cleanlog", "testdiscord");
        }
        return null;
    }
}
