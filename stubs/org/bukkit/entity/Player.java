// Stand-in for Bukkit's Player: an online player played from the console, whose messages are printed.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements OfflinePlayer, CommandSender {
    private final UUID uniqueId = UUID.randomUUID();
    private final String name;
    private final Set<String> permissions;
    private final PrintStream out;
    private final long lastPlayed = System.currentTimeMillis();

    public Player(String name, Set<String> permissions, PrintStream out) {
        this.name = name;
        this.permissions = permissions;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().contains(this);
    }

    /**
     * Only the names given at join count here, whereas Bukkit also grants permissions through
     * defaults and operator status.
     */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public void sendMessage(String message) {
        out.println("-> " + name + ": " + message);
    }
}
