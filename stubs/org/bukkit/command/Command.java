// Stand-in for Bukkit's Command and PluginCommand: a command declared in plugin.yml and its executor.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String usage;
    private TabExecutor executor;
    private TabExecutor completer;

    public Command(String usage) {
        this.usage = usage;
    }

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor completer) {
        this.completer = completer;
    }

    /**
     * Runs the executor without the permission check that Bukkit's PluginCommand makes first.
     */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer.onTabComplete(sender, this, alias, args);
    }
}
