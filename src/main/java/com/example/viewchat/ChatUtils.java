/*
 * Rewrites case-insensitive &#rrggbb hex codes into §x§r§r§g§g§b§b form, then translates the
 * remaining &-codes.
 */
package com.example.viewchat;

import net.md_5.bungee.api.ChatColor;

public class ChatUtils {
    public static String translateHexColorCodes(String message) {
        return ChatColor.translateAlternateColorCodes('&', 
            message.replaceAll("(?i)&#([0-9a-f])([0-9a-f])([0-9a-f])([0-9a-f])([0-9a-f])([0-9a-f])", "§x§$1§$2§$3§$4§$5§$6"));
    }
}
