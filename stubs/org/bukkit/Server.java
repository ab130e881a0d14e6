// Stand-in for the Minecraft server: loads the plugin from its plugin.yml and plays its players from the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final PrintStream out;
    private final JavaPlugin plugin;

    public Server(File pluginsFolder, PrintStream out, String... players) throws Exception {
        this.out = out;
        Bukkit.server = this;
        for (String player : players) {
            join(player);
        }
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<?, ?> declared = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        // A command with no usage in plugin.yml gets the text "null" here, where Bukkit uses "/"
        // and the command name.
        declared.forEach((name, command) -> commands.put((String) name,
                new Command(String.valueOf(((Map<?, ?>) command).get("usage")))));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), System.out, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            server.chat(line);
        }
        server.stop();
    }

    public void join(String player) throws ReflectiveOperationException {
        String[] parts = player.split(":", 2);
        Set<String> permissions = parts.length > 1 ? Set.of(parts[1].split(",")) : Set.of();
        pluginManager.callEvent(new PlayerJoinEvent(
                players.computeIfAbsent(parts[0].toLowerCase(), n -> new Player(parts[0], permissions, out))));
    }

    public void chat(String line) throws ReflectiveOperationException {
        String[] parts = line.split(" ", 2);
        Player player = getPlayer(parts[0]);
        if (player == null || parts.length < 2 || !parts[1].startsWith("/")) {
            out.println("ignored, not a command of an online player: " + line);
            return;
        }
        boolean completing = parts[1].endsWith("\t");
        String text = completing ? parts[1].substring(0, parts[1].length() - 1) : parts[1];
        String[] words = text.substring(1).split(" ", completing ? -1 : 0);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Command command = commands.get(words[0]);
        if (completing) {
            out.println("completions for " + player.getName() + ": "
                    + (command == null ? null : command.tabComplete(player, words[0], args)));
            return;
        }
        // The command always runs after this event, whereas in Bukkit a listener can cancel it and
        // stop the command.
        pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text));
        if (command != null) {
            command.execute(player, words[0], args);
        }
    }

    public void stop() {
        plugin.onDisable();
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    /**
     * Only an exact name matches, ignoring case, whereas Bukkit's getPlayer(String) also matches a
     * name prefix.
     */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Player getPlayer(UUID uniqueId) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uniqueId)).findFirst().orElse(null);
    }
}
