/*
 * Mirrors private messages to staff by watching joins and raw command input. Joining players with
 * viewchat.view are added to the plugin's shared admin UUID set. A typed command that matches a
 * configured name and has a target and a body is filled into the plugin's template, sent to each
 * cached admin who is online, and handed to logMessage. The event is never cancelled, so the
 * command itself still runs.
 */
package com.example.viewchat;

import java.util.Date;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Adds admins who join to the admin cache, copies private-message commands listed in the config to
 * every cached admin and hands the result to the plugin log.
 */
public class PrivateMessageListener implements Listener {

    private final ViewChat plugin;

    public PrivateMessageListener(ViewChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Permission is checked only at join, so a player granted viewchat.view later is not
        // included until the plugin rebuilds the cache on reload or clearcache.
        if (event.getPlayer().hasPermission("viewchat.view")) {
            plugin.getAdminCache().add(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player sender = event.getPlayer();
        String message = event.getMessage();

        String commandUsed = null;
        for (String command : plugin.getCommands()) {
            // The trailing space means "/msg" alone never matches, and the match is
            // case-sensitive. For example, "/msg Steve hi" matches a configured "msg" but "/MSG
            // Steve hi" does not.
            if (message.startsWith("/" + command + " ")) {
                commandUsed = command;
                break;
            }
        }

        if (commandUsed != null) {
            // A limit of 3 keeps spaces in the body: "/msg Steve hi there" gives ["/msg", "Steve",
            // "hi there"]. "/msg Steve" gives only two parts and is ignored.
            String[] parts = message.split(" ", 3);
            if (parts.length < 3) {
                return;
            }

            // An unknown or offline recipient means nothing is mirrored or logged.
            Player recipient = plugin.getCachedPlayer(parts[1]);
            if (recipient != null) {
                // The prefix gets hex translation here, and the whole string is translated again
                // below, so &-codes in both the template and the sender's typed text become
                // colours.
                String formattedMessage = plugin.getMessageFormat()
                        .replace("{Prefix}", ChatUtils.translateHexColorCodes(plugin.getPrefix()))
                        .replace("{sender}", sender.getName())
                        .replace("{player}", recipient.getName())
                        .replace("{message}", parts[2])
                        .replace("{time}", plugin.getDateFormat().format(new Date()));

                final String finalFormattedMessage = ChatUtils.translateHexColorCodes(formattedMessage);
                
                // Send message to admins with permission viewchat.view using cache
                for (UUID adminUUID : plugin.getAdminCache()) {
                    // Admins who have since left resolve to null and are skipped, but their UUIDs
                    // stay in the set.
                    Player admin = plugin.getServer().getPlayer(adminUUID);
                    if (admin != null) {
                        admin.sendMessage(finalFormattedMessage);
                    }
                }

                // Log message
                plugin.logMessage(finalFormattedMessage);
            }
        }
    }
}
