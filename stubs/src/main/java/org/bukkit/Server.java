// Stand-in for the Minecraft server (none is served here): the console host. It loads the plug-in through its
// plugin.yml as a server does, plays typed lines as players' actions, one tick after each, and prints what
// players get. See README.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PrintStream out;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = message -> print("[console] " + message);
    private final JavaPlugin plugin;

    /** Reads plugin.yml from the classpath, creates its main class and enables it, its data folder under pluginsFolder */
    public Server(PrintStream out, File pluginsFolder) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, (String) description.get("name")));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(System.out, new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (System.console() == null) System.out.println("> " + line);
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.disable();
    }

    /** Plays one typed line, then lets one tick pass */
    public void handle(String line) {
        int space = line.indexOf(' ');
        String who = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        String[] words = rest.split(" ");
        CommandSender sender = who.equals("console") ? console : players.get(who);
        if (who.equals("join")) {
            join(words[0], words.length > 1 && words[1].equals("op"));
        } else if (sender == null) {
            print("No player " + who + " is online.");
        } else if (rest.startsWith("/")) {
            dispatch(sender, rest.substring(1));
        } else if (rest.startsWith("tab /")) {
            tab(who, sender, rest.substring(5));
        } else if (sender instanceof Player player && words.length == 2 && words[0].equals("click")) {
            click(player, Integer.parseInt(words[1]));
        } else if (sender instanceof Player player && words.length == 2 && words[0].equals("use")) {
            pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItem(Integer.parseInt(words[1]))));
        } else if (sender instanceof Player player && words.length == 4 && words[0].equals("move")) {
            player.walkTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
        } else {
            print("Unknown line: " + line);
        }
        // Time moves only one tick per typed line, unlike a real server, which ticks twenty times
        // a second whatever players do.
        scheduler.tick();
    }

    public void disable() {
        plugin.onDisable();
    }

    private void join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        players.put(name, new Player(name, id, op, new Location(world, 0, 64, 0, 0, 0)));
        print(name + " joined the game" + (op ? " (op)" : ""));
    }

    /** Runs a typed command as the server does: only a command that plugin.yml declares reaches the plug-in */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The call goes straight to the plug-in's onCommand and its result is dropped, unlike
        // Bukkit, which runs the command's executor and sends the usage text when it returns
        // false.
        plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tab(String who, CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0]);
        // A command without a tab completer gives no suggestions here, unlike Bukkit, which falls
        // back to the executor and then to online player names.
        List<String> completions = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[" + who + "] tab: " + String.join(", ", completions));
    }

    /** Clicks a slot of the player's open menu; a click that nothing cancels takes the item */
    private void click(Player player, int slot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print("[" + player.getName() + "] has no menu open");
            return;
        }
        Inventory menu = view.getTopInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, menu.getItem(slot), player);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && menu.getItem(slot) != null) {
            // The item goes straight into the player's inventory, unlike a real click, which picks
            // it up onto the cursor.
            player.getInventory().addItem(menu.getItem(slot));
            menu.setItem(slot, null);
        }
    }

    /** Prints a line with its colour codes stripped */
    public void print(String line) {
        out.println(ChatColor.stripColor(line));
    }

    public Collection<Player> getOnlinePlayers() {
        // The live values of the map come back, so removing from them removes players, unlike
        // Bukkit, whose collection is unmodifiable.
        return players.values();
    }

    public World getWorld(String name) {
        // Only the one world named "world" is found, unlike a server with several loaded worlds.
        return world.getName().equals(name) ? world : null;
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player of that name, in any case */
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
