/*
 * Implements a Bukkit plugin that lets players save named teleport points, optionally in groups,
 * teleport to them or move one player to another, and browse everything through small chest menus.
 * Both chat commands and menu clicks feed into shared helpers that read and write the "teleports",
 * "groups" and "permissions" sections of the plugin config, and every change is followed by
 * saveConfig. Each action is gated by a permission key whose config value is either "everyone" or
 * "op". Deletions and player-to-player teleports use clickable [Y]/[N] chat prompts: the prompt
 * stores a pending entry per player UUID, and the clicked button runs a hidden command form that
 * consumes that entry. Menus are told apart by a custom InventoryHolder that carries the view type
 * and its context, while each button's meaning travels in persistent-data tags on the item.
 */
package garrobex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class Navigator extends JavaPlugin implements Listener {
    /**
     * Persistent-data tag on menu items holding the TP-Point name the item stands for;
     * onInventoryClick reads it back to know which point was clicked.
     */
    private static final NamespacedKey TP_NAME_KEY = new NamespacedKey("navigator", "tp_name");
    /**
     * Tag holding a group name, set on group icons in the group list and on the Delete Group
     * button so the click handler knows which group is meant.
     */
    private static final NamespacedKey GROUP_NAME_KEY = new NamespacedKey("navigator", "group_name");
    /**
     * Marker that createNavigatorItem sets to byte 1; isNavigatorItem requires it, so ordinary
     * nether stars never open the menu.
     */
    private static final NamespacedKey NAVIGATOR_KEY = new NamespacedKey("navigator", "navigator_item");
    /**
     * Tag holding a button's action word ("groups", "unassigned", "help", "permissions", "cancel",
     * "delete", "travel", "edit-perm", "set-everyone", "set-op"), dispatched per view type in
     * onInventoryClick.
     */
    private static final NamespacedKey ACTION_KEY = new NamespacedKey("navigator", "action");
    /**
     * Tag on each item of the permissions menu naming the permission key it edits, so a click can
     * open the value picker for that key.
     */
    private static final NamespacedKey PERM_KEY_KEY = new NamespacedKey("navigator", "perm_key");

    /**
     * Config keys checked under "permissions." by hasPermission. Array order is also the slot
     * order in the permissions menu (key at index i goes in slot i), and
     * normalizePermissionConfig, the "permissions set" validation and tab completion all iterate
     * exactly this array.
     */
    private static final String[] PERM_KEYS = {
            "tp-use",
            "tp-player",
            "tp-player-force",
            "navigator-open",
            "navigator-set",
            "navigator-remove",
            "navigator-item",
            "navigator-permissions"
    };

    /**
     * Player UUID to resolved group name awaiting a [Y]/[N] answer. Both the remove-group command
     * and the Delete Group menu button fill it, and the "-f click" and cancel forms remove it, so
     * a click only acts if it matches that player's latest prompt; a new prompt replaces the old
     * one.
     */
    private final Map<UUID, String> pendingGroupRemoveConfirm = new HashMap<>();
    /**
     * Keyed by the UUID of the player who would be moved, who is also the one receiving the
     * prompt, not by the initiator; a second request for the same player overwrites the first.
     */
    private final Map<UUID, PlayerTeleportRequest> pendingPlayerTpRequests = new HashMap<>();
    /**
     * Players who have already answered their current request; "__accept" and "__deny" return
     * early for them, so clicking an old [Y] or [N] again does nothing. A player's entry is
     * cleared when a new request for them is queued.
     */
    private final Set<UUID> playerTpResponseHandled = new HashSet<>();
    /**
     * Player UUID to TP-Point name awaiting deletion confirmation; consumed by the "-f click" and
     * "cancel" forms of /navigator remove.
     */
    private final Map<UUID, String> pendingTpDeleteConfirm = new HashMap<>();
    private final Set<UUID> tpDeleteClickedOnce = new HashSet<>();

    // ==========================================
    // PLUGIN LIFECYCLE
    // ==========================================
    @Override
    public void onEnable() {
        // Writes the bundled default config only if none exists yet; it must run before
        // normalizePermissionConfig so that method reads the final file.
        saveDefaultConfig();
        // Rewrites each permission value to exactly "everyone" or "op", so the rest of the plugin
        // sees one of two canonical values.
        normalizePermissionConfig();
        getLogger().info("Navigator Enabled!");

        // getCommand returns null when the command is not declared in plugin.yml; the guard keeps
        // enable from failing with a NullPointerException.
        if (getCommand("tp") != null) {
            getCommand("tp").setTabCompleter((sender, command, alias, args) -> {
                // The first /tp argument may be "help", an online player (start of the PlayerA
                // PlayerB form) or a TP-Point name, so all three are prefix-matched
                // case-insensitively and offered together; typing "sp" would suggest a point
                // "Spawn" and a player "Sparrow" side by side.
                if (args.length == 1) {
                    String prefix = args[0].toLowerCase();
                    List<String> suggestions = new ArrayList<>();
                    if ("help".startsWith(prefix)) {
                        suggestions.add("help");
                    }
                    Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(prefix)).forEach(suggestions::add);
                    getTpPointNames().stream().filter(name -> name.toLowerCase().startsWith(prefix)).forEach(suggestions::add);
                    return suggestions;
                }
                // The second argument is always the destination player of the PlayerA PlayerB
                // form; "help" takes no further arguments, so nothing is offered after it.
                if (args.length == 2 && !args[0].equalsIgnoreCase("help")) {
                    String prefix = args[1].toLowerCase();
                    return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(prefix)).toList();
                }
                // The third position only accepts the force flag; any other prefix yields no
                // suggestions.
                if (args.length == 3) {
                    String prefix = args[2].toLowerCase();
                    return "-f".startsWith(prefix) ? List.of("-f") : Collections.emptyList();
                }
                return Collections.emptyList();
            });
        }

        if (getCommand("navigator") != null) {
            getCommand("navigator").setTabCompleter((sender, command, alias, args) -> {
                // First argument: the subcommand names, each offered when the typed text is a
                // prefix of it, so an empty argument lists all five.
                if (args.length == 1) {
                    String prefix = args[0].toLowerCase();
                    List<String> suggestions = new ArrayList<>();
                    if ("help".startsWith(prefix)) {
                        suggestions.add("help");
                    }
                    if ("set".startsWith(prefix)) {
                        suggestions.add("set");
                    }
                    if ("remove".startsWith(prefix)) {
                        suggestions.add("remove");
                    }
                    if ("item".startsWith(prefix)) {
                        suggestions.add("item");
                    }
                    if ("permissions".startsWith(prefix)) {
                        suggestions.add("permissions");
                    }
                    return suggestions;
                }
                // "item" takes one optional online player name as the recipient.
                if (args.length == 2 && args[0].equalsIgnoreCase("item")) {
                    String prefix = args[1].toLowerCase();
                    return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(prefix)).toList();
                }
                // After "set", either the "group" keyword or an existing point name, since setting
                // an existing name updates that point.
                if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
                    String prefix = args[1].toLowerCase();
                    List<String> suggestions = new ArrayList<>();
                    if ("group".startsWith(prefix)) {
                        suggestions.add("group");
                    }
                    getTpPointNames().stream().filter(name -> name.toLowerCase().startsWith(prefix)).forEach(suggestions::add);
                    return suggestions;
                }
                // After "remove", either the "group" keyword or the name of a point to delete.
                if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
                    String prefix = args[1].toLowerCase();
                    List<String> suggestions = new ArrayList<>();
                    if ("group".startsWith(prefix)) {
                        suggestions.add("group");
                    }
                    getTpPointNames().stream().filter(name -> name.toLowerCase().startsWith(prefix)).forEach(suggestions::add);
                    return suggestions;
                }
                // The third argument of "set" is a group name in both forms, "set <point> <group>"
                // and "set group <group>", so both get group names.
                if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
                    String prefix = args[2].toLowerCase();
                    return getGroupNames().stream().filter(name -> name.toLowerCase().startsWith(prefix)).toList();
                }
                if (args.length == 3 && args[0].equalsIgnoreCase("remove") && args[1].equalsIgnoreCase("group")) {
                    String prefix = args[2].toLowerCase();
                    return getGroupNames().stream().filter(name -> name.toLowerCase().startsWith(prefix)).toList();
                }
                // The fourth argument of "remove group" is "-f" or "cancel"; the "click" word that
                // the chat buttons append is not offered.
                if (args.length == 4 && args[0].equalsIgnoreCase("remove") && args[1].equalsIgnoreCase("group")) {
                    String prefix = args[3].toLowerCase();
                    List<String> suggestions = new ArrayList<>();
                    if ("-f".startsWith(prefix)) {
                        suggestions.add("-f");
                    }
                    if ("cancel".startsWith(prefix)) {
                        suggestions.add("cancel");
                    }
                    return suggestions;
                }
                if (args.length == 2 && args[0].equalsIgnoreCase("permissions")) {
                    String prefix = args[1].toLowerCase();
                    List<String> suggestions = new ArrayList<>();
                    if ("set".startsWith(prefix)) {
                        suggestions.add("set");
                    }
                    return suggestions;
                }
                // PERM_KEYS are all lowercase, so comparing them with the lowercased prefix is
                // enough.
                if (args.length == 3 && args[0].equalsIgnoreCase("permissions") && args[1].equalsIgnoreCase("set")) {
                    String prefix = args[2].toLowerCase();
                    List<String> suggestions = new ArrayList<>();
                    for (String key : PERM_KEYS) {
                        if (key.startsWith(prefix)) suggestions.add(key);
                    }
                    return suggestions;
                }
                // Only the two canonical values are offered, matching what "permissions set"
                // accepts.
                if (args.length == 4 && args[0].equalsIgnoreCase("permissions") && args[1].equalsIgnoreCase("set")) {
                    String prefix = args[3].toLowerCase();
                    List<String> suggestions = new ArrayList<>();
                    if ("op".startsWith(prefix)) {
                        suggestions.add("op");
                    }
                    if ("everyone".startsWith(prefix)) {
                        suggestions.add("everyone");
                    }
                    return suggestions;
                }
                return Collections.emptyList();
            });
        }

        // Registers this class's @EventHandler methods for inventory clicks and item right-clicks.
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        getLogger().info("Navigator Disabled!");
    }

    // ==========================================
    // MAIN COMMAND ROUTING (NAVIGATOR & TP)
    // ==========================================
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch below needs a Player for location, UUID, chat components or menus, so the
        // console and command blocks get a refusal.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }
        // getConfig is the in-memory config; changes made with config.set only reach disk through
        // the saveConfig calls below.
        FileConfiguration config = getConfig();

        // ------------------------------------------
        // NAVIGATOR COMMAND
        // ------------------------------------------
        if (command.getName().equalsIgnoreCase("navigator")) {

            // Subcommand: SET
            if (args.length >= 1 && args[0].equalsIgnoreCase("set")) {
                // Every form of "set" is gated by the same key, including group creation.
                if (!hasPermission(player, "navigator-set")) {
                    sendPermissionDenied(player);
                    return true;
                }
                // Bukkit config paths use '.' as the separator, so a name like "a.b" would become
                // nested sections; joining all arguments rejects a dot in the point name and the
                // group name alike.
                if (String.join(" ", args).contains(".")) {
                    player.sendMessage("§cNames cannot contain §3'.'§c.");
                    return true;
                }
                // "set group X" creates a group. If X matches an existing group
                // case-insensitively, the stored spelling is reused. The 18-group limit is counted
                // before writing and applies whether or not the group already exists.
                if (args.length == 3 && args[1].equalsIgnoreCase("group")) {
                    String groupName = args[2];
                    String resolvedGroup = resolveGroupName(config, groupName);
                    if (resolvedGroup != null) groupName = resolvedGroup;
                    int playerGroupCount = countGroupsByPlayer(config, player.getUniqueId());
                    if (playerGroupCount >= 18) {
                        player.sendMessage("§cYou can only create §b18 groups§c.");
                        return true;
                    }
                    // The creator entry is what makes a group exist in the "groups" section;
                    // countGroupsByPlayer later counts these UUID strings.
                    config.set("groups." + groupName + ".creator", player.getUniqueId().toString());
                    saveConfig();
                    player.sendMessage("Group §3'" + groupName + "' §rcreated.");
                    return true;
                }
                if (args.length != 2 && args.length != 3) {
                    player.sendMessage("Usage: §3/navigator set §7<TP-Point-Name> [Group-Name] §f| §3/navigator set group §7<Group-Name>");
                    return true;
                }
                // Remaining forms are "set <point>" and "set <point> <group>".
                String tpName = args[1];
                String groupName = args.length == 3 ? args[2] : null;
                Location loc = player.getLocation();
                // Matching an existing point case-insensitively makes "spawn" update a stored
                // "Spawn" instead of adding a second entry, and the stored spelling is kept.
                String resolvedExistingTp = resolveTpName(config, tpName);
                boolean isUpdatingExisting = false;
                // Only the creator of an existing point skips the limit checks below. If someone
                // else made it, the checks run as for a new point, and the write below records
                // this player as its creator.
                if (resolvedExistingTp != null) {
                    tpName = resolvedExistingTp;
                    String existingCreator = config.getString("teleports." + resolvedExistingTp + ".creator");
                    if (existingCreator != null && existingCreator.equals(player.getUniqueId().toString())) {
                        isUpdatingExisting = true;
                    }
                }
                // Limits for new points: a grouped point needs either an existing group or room
                // for one more group (fewer than 18), and the player may own at most 18 points in
                // that group; an ungrouped point needs fewer than 18 of the player's own ungrouped
                // points. For example, a player owning 18 points in "Mines" gets the "is full"
                // message for a 19th.
                if (!isUpdatingExisting) {
                    if (groupName != null && !groupName.isBlank()) {
                        String resolvedGroup = resolveGroupName(config, groupName);
                        // A group that only appears as a point's group value, with no
                        // groups.<name>.creator entry, counts as new here because the write below
                        // will add that entry for this player.
                        if (resolvedGroup == null || !config.contains("groups." + resolvedGroup + ".creator")) {
                            int playerGroupCount = countGroupsByPlayer(config, player.getUniqueId());
                            if (playerGroupCount >= 18) {
                                player.sendMessage("§cYou can only create §b18 groups§c.");
                                return true;
                            }
                        }
                        String targetGroupName = resolvedGroup != null ? resolvedGroup : groupName;
                        // Only this player's own points in the group are counted, so a group
                        // shared by several players can hold more than 18 points in total.
                        int groupCount = countTpPointsByPlayerInGroup(config, player.getUniqueId(), targetGroupName);
                        if (groupCount >= 18) {
                            player.sendMessage("§cGroup §3'" + targetGroupName + "' §cis full (max §b18 TP-Points§c).");
                            return true;
                        }
                    } else {
                        int unassignedCount = countUngroupedTpPointsByPlayer(config, player.getUniqueId());
                        if (unassignedCount >= 18) {
                            player.sendMessage("§cYou can only create §b18 unassigned TP-Points§c. Delete one or add it to a group.");
                            return true;
                        }
                    }
                }
                // The location is stored as separate world, x, y, z, yaw and pitch keys, which
                // teleportToPoint reads back; updating an existing point moves it to the player's
                // current position.
                config.set("teleports." + tpName + ".world", loc.getWorld().getName());
                config.set("teleports." + tpName + ".x", loc.getX());
                config.set("teleports." + tpName + ".y", loc.getY());
                config.set("teleports." + tpName + ".z", loc.getZ());
                config.set("teleports." + tpName + ".yaw", loc.getYaw());
                config.set("teleports." + tpName + ".pitch", loc.getPitch());
                config.set("teleports." + tpName + ".creator", player.getUniqueId().toString());
                if (groupName != null && !groupName.isBlank()) {
                    String finalGroupName = groupName;
                    // Resolving again keeps the stored spelling, so "mines" joins an existing
                    // "Mines"; getTpPointNamesByGroup matches case-insensitively either way.
                    String resolvedGroup = resolveGroupName(config, groupName);
                    if (resolvedGroup != null) finalGroupName = resolvedGroup;
                    config.set("teleports." + tpName + ".group", finalGroupName);
                    // The group entry is only added when missing, so an existing group keeps its
                    // recorded creator.
                    if (!config.contains("groups." + finalGroupName + ".creator")) {
                        config.set("groups." + finalGroupName + ".creator", player.getUniqueId().toString());
                    }
                    saveConfig();
                    player.sendMessage("TP-Point §3'" + tpName + "' §rset in Group §3'" + finalGroupName + "'§r!");
                } else {
                    // Setting null deletes the key, so re-setting a grouped point without a group
                    // moves it into the unassigned list.
                    config.set("teleports." + tpName + ".group", null);
                    saveConfig();
                    player.sendMessage("TP-Point §3'" + tpName + "' §rset!");
                }
                return true;
            }
            // Subcommand: REMOVE
            else if (args.length >= 1 && args[0].equalsIgnoreCase("remove")) {
                // Group removal forms: "remove group <name>" asks for confirmation, "... -f"
                // deletes at once, "... -f click" is what the [Y] button runs, and "... cancel"
                // (or "-c" or "n") is what [N] or a typed cancel runs.
                if (args.length >= 3 && args[1].equalsIgnoreCase("group")) {
                    if (!hasPermission(player, "navigator-remove")) {
                        sendPermissionDenied(player);
                        return true;
                    }
                    if (args.length > 5) {
                        player.sendMessage("Usage: §3/navigator remove group §7<Group-Name> §3[-f]");
                        return true;
                    }
                    UUID uuid = player.getUniqueId();
                    // The pending entry is removed before anything else, so a second click on the
                    // same [Y] finds nothing and returns silently; the name must match the prompt
                    // case-insensitively, so a stale button for a different group does nothing.
                    if (args.length == 5 && args[3].equalsIgnoreCase("-f") && args[4].equalsIgnoreCase("click")) {
                        String pendingGroupName = pendingGroupRemoveConfirm.remove(uuid);
                        if (pendingGroupName == null || !pendingGroupName.equalsIgnoreCase(args[2])) {
                            return true;
                        }
                        // The group may have been removed since the prompt was shown; then the
                        // click ends silently.
                        String resolvedGroupNameClick = resolveGroupName(config, pendingGroupName);
                        if (resolvedGroupNameClick == null) {
                            return true;
                        }
                        // The deletion only changes memory; saveConfig right after writes it out.
                        int removedCount = deleteGroupAndChildTpPoints(config, resolvedGroupNameClick);
                        saveConfig();
                        player.sendMessage("Group §3'" + resolvedGroupNameClick + "' §rand §3" + removedCount + " TP-Point(s) §rremoved.");
                        return true;
                    }
                    else if (args.length == 4 && (args[3].equalsIgnoreCase("cancel") || args[3].equalsIgnoreCase("-c") || args[3].equalsIgnoreCase("n"))) {
                        String pendingGroupName = pendingGroupRemoveConfirm.remove(uuid);
                        if (pendingGroupName == null) {
                            return true;
                        }
                        player.sendMessage("§7Group removal canceled.");
                        return true;
                    }
                    // Both the -f path and the prompt require the group to exist, so a mistyped
                    // name is reported instead of prompting.
                    String resolvedGroupName = resolveGroupName(config, args[2]);
                    if (resolvedGroupName == null) {
                        player.sendMessage("§cGroup §3'" + args[2] + "' §cdoes not exist.");
                        return true;
                    }
                    // The -f form skips confirmation and leaves any earlier pending prompt in
                    // place.
                    if (args.length == 4 && args[3].equalsIgnoreCase("-f")) {
                        int removedCount = deleteGroupAndChildTpPoints(config, resolvedGroupName);
                        saveConfig();
                        player.sendMessage("Group §3'" + resolvedGroupName + "' §rand §3" + removedCount + " TP-Point(s) §rremoved.");
                        return true;
                    }
                    if (args.length != 3) {
                        player.sendMessage("Usage: §3/navigator remove group §7<Group-Name> §3[-f]");
                        return true;
                    }
                    // The resolved spelling is stored so that the click's comparison and its later
                    // resolve see the same name; the buttons embed that name in the commands they
                    // run.
                    pendingGroupRemoveConfirm.put(uuid, resolvedGroupName);
                    TextComponent message = new TextComponent("Delete group §3'" + resolvedGroupName + "' §fwith all TP-Points? ");
                    TextComponent yes = new TextComponent("[Y] ");
                    yes.setColor(ChatColor.GREEN);
                    yes.setBold(true);
                    yes.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/navigator remove group " + resolvedGroupName + " -f click"));
                    yes.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§aClick to confirm")}));
                    TextComponent no = new TextComponent("[N]");
                    no.setColor(ChatColor.RED);
                    no.setBold(true);
                    no.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/navigator remove group " + resolvedGroupName + " cancel"));
                    no.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§cClick to cancel")}));
                    message.addExtra(yes);
                    message.addExtra(no);
                    player.spigot().sendMessage(message);
                    return true;
                }
                else if (args.length == 4 && !args[1].equalsIgnoreCase("group") && args[2].equalsIgnoreCase("-f") && args[3].equalsIgnoreCase("click")) {
                    if (!hasPermission(player, "navigator-remove")) {
                        sendPermissionDenied(player);
                        return true;
                    }
                    UUID uuid = player.getUniqueId();
                    // Removing the entry first means only the first click deletes; the name must
                    // match the last prompt case-insensitively.
                    String pendingTpName = pendingTpDeleteConfirm.remove(uuid);
                    if (pendingTpName == null || !pendingTpName.equalsIgnoreCase(args[1])) {
                        return true;
                    }
                    // The point may have been deleted since the prompt, so it is resolved again
                    // and reported as missing.
                    String resolvedTp = resolveTpName(config, pendingTpName);
                    if (resolvedTp == null) {
                        player.sendMessage("§cTP-Point §3'" + pendingTpName + "' §cdoes not exist.");
                        return true;
                    }
                    // Nulling the whole section deletes the point's world, coordinates, rotation,
                    // creator and group in one step.
                    config.set("teleports." + resolvedTp, null);
                    saveConfig();
                    player.sendMessage("TP-Point §3'" + resolvedTp + "' §rdeleted.");
                    return true;
                }
                else if (args.length == 3 && !args[1].equalsIgnoreCase("group") && args[2].equalsIgnoreCase("cancel")) {
                    UUID uuid = player.getUniqueId();
                    String pendingTpName = pendingTpDeleteConfirm.remove(uuid);
                    if (pendingTpName == null) {
                        return true;
                    }
                    player.sendMessage("§7Deletion canceled.");
                    return true;
                }
                // Remaining forms are "remove <name>" and "remove <name> -f".
                if (!hasPermission(player, "navigator-remove")) {
                    sendPermissionDenied(player);
                    return true;
                }
                if (args.length > 3) {
                    player.sendMessage("Usage: §3/navigator remove §7<TP-Point-Name> §3[-f]");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage("Usage: §3/navigator remove §7<TP-Point-Name> §3[-f]");
                    return true;
                }
                String tpName = resolveTpName(config, args[1]);
                if (tpName == null) {
                    player.sendMessage("§cTP-Point §3'" + args[1] + "' §cdoes not exist.");
                    return true;
                }
                // Force removal also discards any pending confirmation for this player, so an
                // older [Y] button cannot delete a different point afterwards.
                if (args.length == 3 && args[2].equalsIgnoreCase("-f")) {
                    pendingTpDeleteConfirm.remove(player.getUniqueId());
                    tpDeleteClickedOnce.remove(player.getUniqueId());
                    config.set("teleports." + tpName, null);
                    saveConfig();
                    player.sendMessage("TP-Point §3'" + tpName + "' §rremoved.");
                    return true;
                }
                // Plain removal stores the point as pending, replacing any earlier pending point
                // for this player, and sends the prompt.
                if (args.length == 2) {
                    UUID uuid = player.getUniqueId();
                    pendingTpDeleteConfirm.put(uuid, tpName);
                    tpDeleteClickedOnce.remove(uuid);
                    TextComponent message = new TextComponent("Delete TP-Point §3'" + tpName + "'§f? ");
                    TextComponent yes = new TextComponent("[Y] ");
                    yes.setColor(ChatColor.GREEN);
                    yes.setBold(true);
                    // The [Y] button runs the "-f click" form handled above, and [N] runs the
                    // "cancel" form.
                    yes.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/navigator remove " + tpName + " -f click"));
                    yes.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§aClick to confirm")}));
                    TextComponent no = new TextComponent("[N]");
                    no.setColor(ChatColor.RED);
                    no.setBold(true);
                    no.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/navigator remove " + tpName + " cancel"));
                    no.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§cClick to cancel")}));
                    message.addExtra(yes);
                    message.addExtra(no);
                    player.spigot().sendMessage(message);
                    return true;
                }
                player.sendMessage("Usage: §3/navigator remove §7<TP-Point-Name> §3[-f]");
                return true;
            }
            // Subcommand: ITEM
            else if (args.length >= 1 && args[0].equalsIgnoreCase("item")) {
                if (!hasPermission(player, "navigator-item")) {
                    sendPermissionDenied(player);
                    return true;
                }
                if (args.length > 2) {
                    player.sendMessage("Usage: §3/navigator item §7[PlayerName]");
                    return true;
                }
                // With no name given, the sender receives the item.
                Player target = player;
                if (args.length == 2) {
                    // getPlayerExact needs the full name and only finds online players.
                    target = Bukkit.getPlayerExact(args[1]);
                    if (target == null) {
                        player.sendMessage("§cPlayer §3'" + args[1] + "' §cis offline or not found.");
                        return true;
                    }
                }
                // Each call creates a fresh marked item, so the recipient's existing items are
                // untouched.
                target.getInventory().addItem(createNavigatorItem());
                player.sendMessage("Navigator given to §3" + target.getName() + "§r.");
                // The recipient is only told separately when it is not the sender.
                if (!player.getUniqueId().equals(target.getUniqueId())) {
                    target.sendMessage("You received a §3Navigator§r.");
                }
                return true;
            }
            // Subcommand: HELP
            else if (args.length == 1 && args[0].equalsIgnoreCase("help")) {
                player.sendMessage("§8----- §bNavigator Help §8-----");
                player.sendMessage("§3/tp <TP-Point-Name> §7- Teleport to a saved TP point");
                player.sendMessage("§3/tp <PlayerA> <PlayerB> [-f] §7- Teleport PlayerA to PlayerB (with confirmation)");
                player.sendMessage("§3/navigator set <TP-Point-Name> §7- Save TP point at your location");
                player.sendMessage("§3/navigator set <TP-Point-Name> <Group-Name> §7- Save TP point in a group");
                player.sendMessage("§3/navigator set group <Group-Name> §7- Create a group");
                player.sendMessage("§3/navigator remove <TP-Point-Name> [-f] §7- Remove a TP point");
                player.sendMessage("§3/navigator remove group <Group-Name> [-f] §7- Remove a group and its TP points");
                player.sendMessage("§3/navigator permissions §7- Open permissions GUI");
                player.sendMessage("§3/navigator permissions set <key> <everyone|op> §7- Set permission mode");
                player.sendMessage("§7   - without -f: asks for clickable [Y]/[N] confirmation");
                player.sendMessage("§3/navigator item [PlayerName] §7- Give Navigator item");
                return true;
            }
            // Subcommand: PERMISSIONS
            else if (args.length >= 1 && args[0].equalsIgnoreCase("permissions")) {
                if (!hasPermission(player, "navigator-permissions")) {
                    sendPermissionDenied(player);
                    return true;
                }
                // A bare "permissions" opens the menu instead of changing anything.
                if (args.length == 1) {
                    openPermissionsGui(player);
                    return true;
                }
                if (args[1].equalsIgnoreCase("set")) {
                    if (args.length != 4) {
                        player.sendMessage("Usage: §3/navigator permissions set §7<key> <value>");
                        player.sendMessage("§7Keys: §3" + String.join("§7, §3", PERM_KEYS));
                        player.sendMessage("§7Values: §feveryone §7(all players), §fop §7(OP only)");
                        return true;
                    }
                    // A case-insensitive match against PERM_KEYS gives the canonical spelling for
                    // the config path; for example "TP-USE" becomes "tp-use".
                    String matchedKey = null;
                    for (String k : PERM_KEYS) {
                        if (k.equalsIgnoreCase(args[2])) {
                            matchedKey = k;
                            break;
                        }
                    }
                    if (matchedKey == null) {
                        player.sendMessage("§cUnknown permission key: §7" + args[2]);
                        player.sendMessage("§7Valid keys: §3" + String.join("§7, §3", PERM_KEYS));
                        return true;
                    }
                    if (!args[3].equalsIgnoreCase("everyone") && !args[3].equalsIgnoreCase("op")) {
                        player.sendMessage("§cInvalid value. Use §feveryone §cfor all players or §fop §cfor OP only.");
                        return true;
                    }
                    // Only the lowercase canonical value is written, the same one
                    // normalizePermissionConfig produces.
                    String newValue = args[3].equalsIgnoreCase("everyone") ? "everyone" : "op";
                    config.set("permissions." + matchedKey, newValue);
                    saveConfig();
                    player.sendMessage("Permission §3" + matchedKey + " §rset to: §r" + newValue);
                    return true;
                }
                player.sendMessage("Usage: §3/navigator permissions §7[set <key> <value>]");
                return true;
            }
            else if (args.length != 0) {
                player.sendMessage("Usage: §3/navigator §f| §3/navigator item §7[PlayerName] §f| §3/navigator set §7... §f| §3/navigator remove §7... §f| §3/navigator permissions");
                return true;
            } else {
                if (!hasPermission(player, "navigator-open")) {
                    sendPermissionDenied(player);
                    return true;
                }
                openNavigatorMain(player);
                return true;
            }
        }

        // ------------------------------------------
        // TP COMMAND
        // ------------------------------------------
        else if (command.getName().equalsIgnoreCase("tp")) {
            // With no arguments, only usage hints are shown.
            if (args.length == 0) {
                player.sendMessage("Usage: §3/tp §7<TP-Point-Name> §f| §3/tp §7<PlayerA> <PlayerB>");
                player.sendMessage("§7Use §3/tp help §7for full command help.");
                return true;
            }

            // "help" is checked before the teleport forms, so a TP-Point named "help" cannot be
            // reached through /tp.
            if (args[0].equalsIgnoreCase("help")) {
                player.sendMessage("§8----- §bNavigator Help §8-----");
                player.sendMessage("§3/tp <TP-Point-Name> §7- Teleport to a saved TP point");
                player.sendMessage("§3/tp <PlayerA> <PlayerB> [-f] §7- Teleport PlayerA to PlayerB (with confirmation)");
                player.sendMessage("§3/navigator set <TP-Point-Name> §7- Save TP point at your location");
                player.sendMessage("§3/navigator set <TP-Point-Name> <Group-Name> §7- Save TP point in a group");
                player.sendMessage("§3/navigator set group <Group-Name> §7- Create a group");
                player.sendMessage("§3/navigator remove <TP-Point-Name> [-f] §7- Remove a TP point");
                player.sendMessage("§3/navigator remove group <Group-Name> [-f] §7- Remove a group and its TP points");
                player.sendMessage("§3/navigator permissions §7- Open permissions GUI");
                player.sendMessage("§3/navigator permissions set <key> <everyone|op> §7- Set permission mode");
                player.sendMessage("§7   - without -f: asks for clickable [Y]/[N] confirmation");
                player.sendMessage("§3/navigator item [PlayerName] §7- Give Navigator item");
                return true;
            }

            // "__accept" and "__deny" are the commands the [Y]/[N] chat buttons run, so the player
            // issuing them is the one who would be moved. Marking the reply as handled before
            // taking the request makes repeated clicks return silently, and no permission check
            // applies because players only answer requests addressed to them.
            if (args[0].equalsIgnoreCase("__accept")) {
                UUID receiverId = player.getUniqueId();
                if (playerTpResponseHandled.contains(receiverId)) {
                    return true;
                }
                playerTpResponseHandled.add(receiverId);
                PlayerTeleportRequest request = pendingPlayerTpRequests.remove(receiverId);
                if (request == null) {
                    return true;
                }
                // Bukkit.getPlayer by UUID returns null for offline players; the request has
                // already been consumed, so a failed accept cannot be retried.
                Player from = Bukkit.getPlayer(request.fromPlayerId);
                Player to = Bukkit.getPlayer(request.toPlayerId);
                Player initiator = Bukkit.getPlayer(request.initiatorId);
                if (from == null || to == null) {
                    player.sendMessage("§cTeleport failed: one player is offline.");
                    return true;
                }
                from.teleport(to.getLocation());
                playTeleportSwoosh(from, to.getLocation());
                player.sendMessage("§aTeleport accepted.");
                // The initiator is told only when still online and different from the responder.
                if (initiator != null && initiator != player) {
                    initiator.sendMessage("§aTeleport request accepted by §7" + player.getName() + "§a.");
                }
                if (from != player) {
                    from.sendMessage("§aYou were teleported to §7" + to.getName() + "§a.");
                }
                return true;
            }

            // Deny consumes the request the same way accept does, so a later [Y] click on the same
            // prompt is ignored.
            if (args[0].equalsIgnoreCase("__deny")) {
                UUID receiverId = player.getUniqueId();
                if (playerTpResponseHandled.contains(receiverId)) {
                    return true;
                }
                playerTpResponseHandled.add(receiverId);
                PlayerTeleportRequest request = pendingPlayerTpRequests.remove(receiverId);
                if (request == null) {
                    return true;
                }
                player.sendMessage("§cTeleport denied.");
                Player initiator = Bukkit.getPlayer(request.initiatorId);
                if (initiator != null && initiator != player) {
                    initiator.sendMessage("§cTeleport request denied by §7" + player.getName() + "§c.");
                }
                return true;
            }

            // Two or three arguments mean PlayerA PlayerB, and a third argument must be exactly
            // "-f".
            if (args.length == 2 || args.length == 3) {
                boolean force = args.length == 3 && args[2].equalsIgnoreCase("-f");
                if (args.length == 3 && !force) {
                    player.sendMessage("Usage: §3/tp <PlayerA> <PlayerB> [-f]");
                    return true;
                }
                // tp-player is always required, and the force form additionally needs
                // tp-player-force.
                if (!hasPermission(player, "tp-player")) {
                    sendPermissionDenied(player);
                    return true;
                }
                if (force && !hasPermission(player, "tp-player-force")) {
                    sendPermissionDenied(player);
                    return true;
                }
                Player from = Bukkit.getPlayerExact(args[0]);
                Player to = Bukkit.getPlayerExact(args[1]);
                if (from == null) {
                    player.sendMessage("§cPlayer §7'" + args[0] + "' §cis offline or not found.");
                    return true;
                }
                if (to == null) {
                    player.sendMessage("§cPlayer §7'" + args[1] + "' §cis offline or not found.");
                    return true;
                }
                // Force moves PlayerA at once without asking, whoever PlayerA is.
                if (force) {
                    from.teleport(to.getLocation());
                    playTeleportSwoosh(from, to.getLocation());
                    player.sendMessage("§aTeleported §7" + from.getName() + " §ato §7" + to.getName() + "§a.");
                    if (from != player) {
                        from.sendMessage("§aYou were teleported to §7" + to.getName() + "§a.");
                    }
                    return true;
                }
                // A player moving themselves needs no consent, so this teleports directly even
                // without -f.
                if (from.getUniqueId().equals(player.getUniqueId())) {
                    from.teleport(to.getLocation());
                    playTeleportSwoosh(from, to.getLocation());
                    player.sendMessage("§aTeleported to §7" + to.getName() + "§a.");
                    return true;
                }
                // Otherwise PlayerA must consent: the request is keyed by PlayerA's UUID, and
                // their handled flag is cleared so their next [Y]/[N] counts.
                UUID receiverId = from.getUniqueId();
                playerTpResponseHandled.remove(receiverId);
                pendingPlayerTpRequests.put(receiverId, new PlayerTeleportRequest(player.getUniqueId(), from.getUniqueId(), to.getUniqueId()));
                TextComponent message = new TextComponent("§3Allow teleport from §7" + from.getName() + " §3to §7" + to.getName() + "§3? ");
                TextComponent yes = new TextComponent("[Y] ");
                yes.setColor(ChatColor.GREEN);
                yes.setBold(true);
                yes.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tp __accept"));
                yes.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§aClick to allow")}));
                TextComponent no = new TextComponent("[N]");
                no.setColor(ChatColor.RED);
                no.setBold(true);
                no.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tp __deny"));
                no.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§cClick to deny")}));
                message.addExtra(yes);
                message.addExtra(no);
                // The prompt goes to the player being moved, not to the sender, and the sender
                // only gets a notice.
                from.spigot().sendMessage(message);
                player.sendMessage("§7Confirmation request sent to §3" + from.getName() + "§7.");
                return true;
            }

            // A single argument is a TP-Point name; any other count gets the usage hint.
            if (args.length != 1) {
                player.sendMessage("Usage: §3/tp §7<TP-Point-Name>");
                return true;
            }
            if (!hasPermission(player, "tp-use")) {
                sendPermissionDenied(player);
                return true;
            }
            teleportToPoint(player, args[0]);
            return true;
        }

        // Returning false makes Bukkit show the command's usage from plugin.yml; this only happens
        // for commands other than navigator and tp routed here.
        return false;
    }

    // ==========================================
    // GUI OPENERS
    // ==========================================

    /** Opens the Navigator main menu (0: Groups, 1: Unassigned TP-Points) */
    private void openNavigatorMain(Player player) {
        // The holder is built first because createInventory needs it, then given the inventory so
        // getInventory works; onInventoryClick recognizes every Navigator menu by this holder
        // type.
        TeleportInventoryHolder holder = new TeleportInventoryHolder(TeleportInventoryHolder.ViewType.NAVIGATOR_MAIN, null);
        Inventory inv = Bukkit.createInventory(holder, 9, "Navigator");
        holder.setInventory(inv);

    // Material.getMaterial returns null for names the running server does not know, so the icon
    // falls back to ENDER_CHEST and then CHEST.
    Material groupsMaterial = Material.getMaterial("NETHER_CHEST");
    if (groupsMaterial == null) {
        groupsMaterial = Material.getMaterial("ENDER_CHEST");
    }
    if (groupsMaterial == null) {
        groupsMaterial = Material.CHEST;
    }
    ItemStack groupsItem = new ItemStack(groupsMaterial);
        ItemMeta groupsMeta = groupsItem.getItemMeta();
        if (groupsMeta != null) {
            groupsMeta.setDisplayName(org.bukkit.ChatColor.GOLD + "Groups");
            List<String> groupsLore = new ArrayList<>();
            groupsLore.add(org.bukkit.ChatColor.GRAY + "Browse teleport groups");
            groupsMeta.setLore(groupsLore);
            // Clicks are dispatched on this action tag; the display name is only for the player.
            groupsMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "groups");
            groupsItem.setItemMeta(groupsMeta);
        }
        inv.setItem(0, groupsItem);

    ItemStack unassignedItem = new ItemStack(Material.CHEST);
        ItemMeta unassignedMeta = unassignedItem.getItemMeta();
        if (unassignedMeta != null) {
            unassignedMeta.setDisplayName(org.bukkit.ChatColor.GOLD + "Unassigned TP-Points");
            List<String> unassignedLore = new ArrayList<>();
            unassignedLore.add(org.bukkit.ChatColor.GRAY + "TP-Points without a group");
            unassignedMeta.setLore(unassignedLore);
            unassignedMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "unassigned");
            unassignedItem.setItemMeta(unassignedMeta);
        }
        inv.setItem(1, unassignedItem);

        ItemStack helpBook = new ItemStack(Material.WRITTEN_BOOK);
        ItemMeta helpMeta = helpBook.getItemMeta();
        if (helpMeta != null) {
            helpMeta.setDisplayName(org.bukkit.ChatColor.GOLD + "Help");
            List<String> helpLore = new ArrayList<>();
            helpLore.add(org.bukkit.ChatColor.GRAY + "View command documentation");
            helpMeta.setLore(helpLore);
            helpMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "help");
            helpBook.setItemMeta(helpMeta);
        }
        // Layout of the 9-slot menu: slot 0 groups, 1 unassigned, 7 permissions (when allowed), 8
        // help.
        inv.setItem(8, helpBook);

        // The Permissions button is only shown to players allowed to use it, and the click handler
        // checks again anyway.
        if (hasPermission(player, "navigator-permissions")) {
            ItemStack permItem = new ItemStack(Material.COMPARATOR);
            ItemMeta permMeta = permItem.getItemMeta();
            if (permMeta != null) {
                permMeta.setDisplayName(org.bukkit.ChatColor.GOLD + "Permissions");
                List<String> permLore = new ArrayList<>();
                permLore.add(org.bukkit.ChatColor.GRAY + "Manage command permissions");
                permMeta.setLore(permLore);
                permMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "permissions");
                permItem.setItemMeta(permMeta);
            }
            inv.setItem(7, permItem);
        }

        player.openInventory(inv);
    }

    /** Opens the Permissions GUI — one item per permission key showing everyone/op status */
    private void openPermissionsGui(Player player) {
        TeleportInventoryHolder holder = new TeleportInventoryHolder(TeleportInventoryHolder.ViewType.PERMISSIONS, null);
        // The permission items take slots 0 to 7 by PERM_KEYS index, and the back button takes
        // slot 26.
        Inventory inv = Bukkit.createInventory(holder, 27, "Navigator | Permissions");
        holder.setInventory(inv);

        for (int i = 0; i < PERM_KEYS.length; i++) {
            String key = PERM_KEYS[i];
            // A missing value reads as "op", the same default hasPermission uses, so the menu
            // shows what is actually enforced.
            String value = getConfig().getString("permissions." + key, "op");
            Material mat;
            String statusLine;
            if (isEveryonePermissionValue(value)) {
                mat = Material.LIME_DYE;
                statusLine = org.bukkit.ChatColor.GREEN + "Everyone";
            } else {
                mat = Material.REDSTONE;
                statusLine = org.bukkit.ChatColor.RED + "OP only";
            }

            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(org.bukkit.ChatColor.AQUA + key);
                List<String> lore = new ArrayList<>();
                lore.add(statusLine);
                lore.add("");
                lore.add(org.bukkit.ChatColor.DARK_GRAY + "Click to change");
                meta.setLore(lore);
                // The item carries both its action and the key it edits, so the click handler
                // needs no lookup by slot.
                meta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "edit-perm");
                meta.getPersistentDataContainer().set(PERM_KEY_KEY, PersistentDataType.STRING, key);
                item.setItemMeta(meta);
            }
            inv.setItem(i, item);
        }

        // Slot 26: Back
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(org.bukkit.ChatColor.GRAY + "Back");
            List<String> backLore = new ArrayList<>();
            backLore.add(org.bukkit.ChatColor.DARK_GRAY + "Return to Navigator");
            backMeta.setLore(backLore);
            backMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "cancel");
            backItem.setItemMeta(backMeta);
        }
        inv.setItem(26, backItem);

        player.openInventory(inv);
    }

    /** Opens a per-permission value picker — Everyone / OP only / Back */
    private void openPermValueGui(Player player, String permKey) {
        // The third constructor argument reuses the holder's tpName field to carry the permission
        // key; the PERM_VALUE click branch reads it back with getTpName.
        TeleportInventoryHolder holder = new TeleportInventoryHolder(TeleportInventoryHolder.ViewType.PERM_VALUE, null, permKey);
        Inventory inv = Bukkit.createInventory(holder, 9, "Permission: " + permKey);
        holder.setInventory(inv);

        String current = getConfig().getString("permissions." + permKey, "op");
        boolean isEveryone = isEveryonePermissionValue(current);
        // Exactly one of the two options is marked selected, because any value not counted as
        // everyone is shown as OP only.
        boolean isOp = !isEveryone;

        // Slot 3: Everyone
        ItemStack evItem = new ItemStack(isEveryone ? Material.LIME_CONCRETE : Material.LIME_DYE);
        ItemMeta evMeta = evItem.getItemMeta();
        if (evMeta != null) {
            evMeta.setDisplayName(org.bukkit.ChatColor.GREEN + "Everyone");
            List<String> evLore = new ArrayList<>();
            evLore.add(org.bukkit.ChatColor.GRAY + "All players may use this command");
            if (isEveryone) evLore.add(org.bukkit.ChatColor.YELLOW + "✔ selected");
            evMeta.setLore(evLore);
            evMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "set-everyone");
            evItem.setItemMeta(evMeta);
        }
        inv.setItem(3, evItem);

        // Slot 5: OP only
        ItemStack opItem = new ItemStack(isOp ? Material.REDSTONE_BLOCK : Material.REDSTONE);
        ItemMeta opMeta = opItem.getItemMeta();
        if (opMeta != null) {
            opMeta.setDisplayName(org.bukkit.ChatColor.RED + "OP Only");
            List<String> opLore = new ArrayList<>();
            opLore.add(org.bukkit.ChatColor.GRAY + "Only server operators may use this command");
            if (isOp) opLore.add(org.bukkit.ChatColor.YELLOW + "✔ selected");
            opMeta.setLore(opLore);
            opMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "set-op");
            opItem.setItemMeta(opMeta);
        }
        inv.setItem(5, opItem);

        // Slot 8: Back
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(org.bukkit.ChatColor.GRAY + "Back");
            List<String> backLore = new ArrayList<>();
            backLore.add(org.bukkit.ChatColor.DARK_GRAY + "Return to permissions list");
            backMeta.setLore(backLore);
            // Back here returns to the permissions list rather than the main menu, because the
            // PERM_VALUE click branch maps "cancel" to openPermissionsGui.
            backMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "cancel");
            backItem.setItemMeta(backMeta);
        }
        inv.setItem(8, backItem);

        player.openInventory(inv);
    }

    /** Opens a menu showing all available Groups */
    private void openGroupListGui(Player player) {
        // Group names come sorted case-insensitively and include groups known only through a
        // point's group value.
        List<String> groups = getGroupNames();
        TeleportInventoryHolder holder = new TeleportInventoryHolder(TeleportInventoryHolder.ViewType.GROUP_LIST, null);
        Inventory inv = Bukkit.createInventory(holder, 27, "Navigator | Groups");
        holder.setInventory(inv);

    Material groupIconMaterial = Material.getMaterial("NETHER_CHEST");
    if (groupIconMaterial == null) {
        groupIconMaterial = Material.getMaterial("ENDER_CHEST");
    }
    if (groupIconMaterial == null) {
        groupIconMaterial = Material.CHEST;
    }
    
        // Groups fill slots 0 to 25 in sorted order; the loop stops at 26 so the back button slot
        // stays free, and any group after the 26th is not shown.
        int slot = 0;
        for (String groupName : groups) {
            if (slot >= 26) {
                break;
            }
            ItemStack groupItem = new ItemStack(groupIconMaterial);
            ItemMeta groupMeta = groupItem.getItemMeta();
            if (groupMeta != null) {
                groupMeta.setDisplayName(org.bukkit.ChatColor.GOLD + groupName);
                List<String> lore = new ArrayList<>();
                lore.add(org.bukkit.ChatColor.GRAY + "Click to open group");
                groupMeta.setLore(lore);
                // The click handler prefers this tag and only falls back to the display name
                // without colors when it is missing.
                groupMeta.getPersistentDataContainer().set(GROUP_NAME_KEY, PersistentDataType.STRING, groupName);
                groupItem.setItemMeta(groupMeta);
            }
            inv.setItem(slot++, groupItem);
        }

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(org.bukkit.ChatColor.GRAY + "Back");
            List<String> backLore = new ArrayList<>();
            backLore.add(org.bukkit.ChatColor.DARK_GRAY + "Return to Navigator");
            backMeta.setLore(backLore);
            backMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "cancel");
            backItem.setItemMeta(backMeta);
        }
        inv.setItem(26, backItem);

        player.openInventory(inv);
    }

    /** Opens a menu showing all TP-Points inside a specific Group */
    private void openGroupTpGui(Player player, String groupName) {
        // Points are listed in reverse config order and matched to the group case-insensitively.
        List<String> keys = getTpPointNamesByGroup(groupName);
        TeleportInventoryHolder holder = new TeleportInventoryHolder(TeleportInventoryHolder.ViewType.GROUP_TPS, groupName);
        Inventory inv = Bukkit.createInventory(holder, 27, "Group: " + groupName);
        holder.setInventory(inv);

        // Points fill slots 0 to 17, leaving 18 for Delete Group and 26 for Back; any point after
        // the 18th is not shown.
        int slot = 0;
        for (String key : keys) {
            if (slot >= 18) {
                break;
            }
            ItemStack item = new ItemStack(Material.NETHER_STAR);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(org.bukkit.ChatColor.DARK_AQUA + key);
                List<String> lore = new ArrayList<>();
                // Coordinates are read straight from config and shown to one decimal, so x =
                // 100.46 appears as "100.5".
                double x = getConfig().getDouble("teleports." + key + ".x");
                double y = getConfig().getDouble("teleports." + key + ".y");
                double z = getConfig().getDouble("teleports." + key + ".z");
                lore.add(org.bukkit.ChatColor.GRAY + "Coords: " + org.bukkit.ChatColor.WHITE + String.format("%.1f, %.1f, %.1f", x, y, z));
                lore.add(org.bukkit.ChatColor.GRAY + "Click for options");
                meta.setLore(lore);
                meta.getPersistentDataContainer().set(TP_NAME_KEY, PersistentDataType.STRING, key);
                item.setItemMeta(meta);
            }
            inv.setItem(slot++, item);
        }

        // The Delete Group button only appears for players holding navigator-remove, and the click
        // handler checks again.
        if (hasPermission(player, "navigator-remove")) {
            ItemStack deleteItem = new ItemStack(Material.BARRIER);
            ItemMeta deleteMeta = deleteItem.getItemMeta();
            if (deleteMeta != null) {
                deleteMeta.setDisplayName(org.bukkit.ChatColor.RED + "Delete Group");
                List<String> deleteLore = new ArrayList<>();
                deleteLore.add(org.bukkit.ChatColor.DARK_GRAY + "Remove §3" + groupName + "§8 and all its TP-Points");
                deleteMeta.setLore(deleteLore);
                // The button carries its group name itself, so the delete click does not depend on
                // the holder's context.
                deleteMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "delete");
                deleteMeta.getPersistentDataContainer().set(GROUP_NAME_KEY, PersistentDataType.STRING, groupName);
                deleteItem.setItemMeta(deleteMeta);
            }
            inv.setItem(18, deleteItem);
        }

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(org.bukkit.ChatColor.GRAY + "Back");
            List<String> backLore = new ArrayList<>();
            backLore.add(org.bukkit.ChatColor.DARK_GRAY + "Return to groups");
            backMeta.setLore(backLore);
            backMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "cancel");
            backItem.setItemMeta(backMeta);
        }
        inv.setItem(26, backItem);

        player.openInventory(inv);
    }

    /** Opens a menu showing all TP-Points that don't belong to any group */
    private void openUnassignedTpGui(Player player) {
        // Only points with no group value, or a blank one, are listed here, newest config entries
        // first.
        List<String> keys = getUngroupedTpPointNames();
        TeleportInventoryHolder holder = new TeleportInventoryHolder(TeleportInventoryHolder.ViewType.UNASSIGNED_TPS, null);
        Inventory inv = Bukkit.createInventory(holder, 27, "Unassigned TP-Points");
        holder.setInventory(inv);

        int slot = 0;
        for (String key : keys) {
            // Same 18-slot cap as the group view, keeping slot 26 for Back.
            if (slot >= 18) {
                break;
            }
            ItemStack item = new ItemStack(Material.NETHER_STAR);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(org.bukkit.ChatColor.DARK_AQUA + key);
                List<String> lore = new ArrayList<>();
                double x = getConfig().getDouble("teleports." + key + ".x");
                double y = getConfig().getDouble("teleports." + key + ".y");
                double z = getConfig().getDouble("teleports." + key + ".z");
                lore.add(org.bukkit.ChatColor.GRAY + "Coords: " + org.bukkit.ChatColor.WHITE + String.format("%.1f, %.1f, %.1f", x, y, z));
                lore.add(org.bukkit.ChatColor.GRAY + "Click for options");
                meta.setLore(lore);
                meta.getPersistentDataContainer().set(TP_NAME_KEY, PersistentDataType.STRING, key);
                item.setItemMeta(meta);
            }
            inv.setItem(slot++, item);
        }

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(org.bukkit.ChatColor.GRAY + "Back");
            List<String> backLore = new ArrayList<>();
            backLore.add(org.bukkit.ChatColor.DARK_GRAY + "Return to Navigator");
            backMeta.setLore(backLore);
            backMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "cancel");
            backItem.setItemMeta(backMeta);
        }
        inv.setItem(26, backItem);

        player.openInventory(inv);
    }

    /** Opens the TP-Point detail view with Travel and Delete buttons */
    private void openTpDetailGui(Player player, String tpName, String parentGroupName) {
        // The parent group is kept in the holder so Back returns to the list the point was opened
        // from: the "__UNASSIGNED__" marker means the unassigned list, and null falls back to the
        // main menu.
        TeleportInventoryHolder holder = new TeleportInventoryHolder(TeleportInventoryHolder.ViewType.TP_DETAIL, parentGroupName, tpName);
        Inventory inv = Bukkit.createInventory(holder, 9, "TP: " + tpName);
        holder.setInventory(inv);

        // The Delete button only appears for players with navigator-remove.
        if (hasPermission(player, "navigator-remove")) {
            ItemStack deleteItem = new ItemStack(Material.BARRIER);
            ItemMeta deleteMeta = deleteItem.getItemMeta();
            if (deleteMeta != null) {
                deleteMeta.setDisplayName(org.bukkit.ChatColor.RED + "Delete");
                List<String> deleteLore = new ArrayList<>();
                deleteLore.add(org.bukkit.ChatColor.DARK_GRAY + "Remove §3" + tpName);
                deleteMeta.setLore(deleteLore);
                deleteMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "delete");
                deleteMeta.getPersistentDataContainer().set(TP_NAME_KEY, PersistentDataType.STRING, tpName);
                deleteItem.setItemMeta(deleteMeta);
            }
            // Layout of the 9-slot detail view: slot 0 Delete, 4 Travel, 8 Back.
            inv.setItem(0, deleteItem);
        }

        ItemStack travelItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta travelMeta = travelItem.getItemMeta();
        if (travelMeta != null) {
            travelMeta.setDisplayName(org.bukkit.ChatColor.GREEN + "Travel");
            List<String> travelLore = new ArrayList<>();
            travelLore.add(org.bukkit.ChatColor.DARK_GRAY + "Teleport to §3" + tpName);
            travelMeta.setLore(travelLore);
            travelMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "travel");
            travelMeta.getPersistentDataContainer().set(TP_NAME_KEY, PersistentDataType.STRING, tpName);
            travelItem.setItemMeta(travelMeta);
        }
        inv.setItem(4, travelItem);

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(org.bukkit.ChatColor.GRAY + "Back");
            List<String> backLore = new ArrayList<>();
            backLore.add(org.bukkit.ChatColor.DARK_GRAY + "Return to group");
            backMeta.setLore(backLore);
            backMeta.getPersistentDataContainer().set(ACTION_KEY, PersistentDataType.STRING, "cancel");
            backItem.setItemMeta(backMeta);
        }
        inv.setItem(8, backItem);

        player.openInventory(inv);
    }

    // ==========================================
    // GUI EVENT HANDLERS
    // ==========================================
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Checking the top inventory's holder also catches clicks in the player's own inventory
        // while a Navigator menu is open, and cancelling before any other check keeps every item
        // in place whatever was clicked.
        if (!(event.getView().getTopInventory().getHolder() instanceof TeleportInventoryHolder)) return;
        event.setCancelled(true);
        // Clicks on empty slots end here after being cancelled.
        if (event.getCurrentItem() == null) return;

        // Inventory clicks are only made by players, so this cast holds for the views handled
        // here.
        Player player = (Player) event.getWhoClicked();
        TeleportInventoryHolder holder = (TeleportInventoryHolder) event.getView().getTopInventory().getHolder();
        ItemMeta meta = event.getCurrentItem().getItemMeta();
        if (meta == null) return;

        // The action is null for items without an action tag, such as group and point icons; each
        // branch below handles that case.
        String action = meta.getPersistentDataContainer().get(ACTION_KEY, PersistentDataType.STRING);

        // Main Menu Clicks
        if (holder.getViewType() == TeleportInventoryHolder.ViewType.NAVIGATOR_MAIN) {
            if ("groups".equals(action)) openGroupListGui(player);
            else if ("unassigned".equals(action)) openUnassignedTpGui(player);
            else if ("help".equals(action)) openHelpBook(player);
            else if ("permissions".equals(action)) {
                // The permission is checked again because the button may have been shown before
                // the setting changed.
                if (hasPermission(player, "navigator-permissions")) openPermissionsGui(player);
                else sendPermissionDenied(player);
            }
            return;
        }

        // Group List Clicks
        if (holder.getViewType() == TeleportInventoryHolder.ViewType.GROUP_LIST) {
            if ("cancel".equals(action)) { openNavigatorMain(player); return; }
            // If the name tag is missing, the name is taken from the display name with color codes
            // stripped.
            String groupName = meta.getPersistentDataContainer().get(GROUP_NAME_KEY, PersistentDataType.STRING);
            if (groupName == null && meta.hasDisplayName()) {
                groupName = org.bukkit.ChatColor.stripColor(meta.getDisplayName());
            }
            if (groupName != null) openGroupTpGui(player, groupName);
            return;
        }

        // Permissions GUI Clicks
        if (holder.getViewType() == TeleportInventoryHolder.ViewType.PERMISSIONS) {
            if ("cancel".equals(action)) { openNavigatorMain(player); return; }
            if ("edit-perm".equals(action)) {
                String permKey = meta.getPersistentDataContainer().get(PERM_KEY_KEY, PersistentDataType.STRING);
                if (permKey == null) return;
                openPermValueGui(player, permKey);
            }
            return;
        }

        // Per-Permission Value GUI Clicks
        if (holder.getViewType() == TeleportInventoryHolder.ViewType.PERM_VALUE) {
            // The permission key travels in the holder's tpName field, set when openPermValueGui
            // built the holder.
            String permKey = holder.getTpName();
            if (permKey == null) return;
            if ("cancel".equals(action)) { openPermissionsGui(player); return; }
            if ("set-everyone".equals(action)) {
                // The canonical value is saved and the list is reopened, so the new status shows
                // immediately.
                getConfig().set("permissions." + permKey, "everyone");
                saveConfig();
                player.sendMessage("Permission §3" + permKey + " §rset to: §aeveryone");
                openPermissionsGui(player);
                return;
            }
            if ("set-op".equals(action)) {
                getConfig().set("permissions." + permKey, "op");
                saveConfig();
                player.sendMessage("Permission §3" + permKey + " §rset to: §cop");
                openPermissionsGui(player);
                return;
            }
            return;
        }

        // Group TP Clicks
        if (holder.getViewType() == TeleportInventoryHolder.ViewType.GROUP_TPS) {
            // Back from a group view always goes to the group list.
            if ("cancel".equals(action)) { openGroupListGui(player); return; }
            if ("delete".equals(action)) {
                if (!hasPermission(player, "navigator-remove")) { sendPermissionDenied(player); return; }
                String groupName = meta.getPersistentDataContainer().get(GROUP_NAME_KEY, PersistentDataType.STRING);
                if (groupName == null) return;

                // The group may have been removed since the view opened; then the click is
                // ignored.
                String resolvedGroupName = resolveGroupName(getConfig(), groupName);
                if (resolvedGroupName == null) return;

                // The menu is closed so the chat prompt is visible; the same pending map and
                // button commands as /navigator remove group are used, so the confirmation is
                // finished by onCommand.
                player.closeInventory();
                UUID uuid = player.getUniqueId();
                pendingGroupRemoveConfirm.put(uuid, resolvedGroupName);
                TextComponent deleteMsg = new TextComponent("Delete group §3'" + resolvedGroupName + "'§f with all TP-Points? ");
                TextComponent deleteYes = new TextComponent("[Y] ");
                deleteYes.setColor(ChatColor.GREEN);
                deleteYes.setBold(true);
                deleteYes.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/navigator remove group " + resolvedGroupName + " -f click"));
                deleteYes.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§aClick to confirm")}));
                TextComponent deleteNo = new TextComponent("[N]");
                deleteNo.setColor(ChatColor.RED);
                deleteNo.setBold(true);
                deleteNo.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/navigator remove group " + resolvedGroupName + " cancel"));
                deleteNo.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§cClick to cancel")}));
                deleteMsg.addExtra(deleteYes);
                deleteMsg.addExtra(deleteNo);
                player.spigot().sendMessage(deleteMsg);
                return;
            }

            // Any other item in this view is a point icon, which opens its detail view with this
            // group as parent.
            String tpName = meta.getPersistentDataContainer().get(TP_NAME_KEY, PersistentDataType.STRING);
            if (tpName == null && meta.hasDisplayName()) {
                tpName = org.bukkit.ChatColor.stripColor(meta.getDisplayName());
            }
            if (tpName != null) openTpDetailGui(player, tpName, holder.getGroupName());
            return;
        }

        // Unassigned TP List Clicks
        if (holder.getViewType() == TeleportInventoryHolder.ViewType.UNASSIGNED_TPS) {
            if ("cancel".equals(action)) { openNavigatorMain(player); return; }
            String tpName = meta.getPersistentDataContainer().get(TP_NAME_KEY, PersistentDataType.STRING);
            if (tpName == null && meta.hasDisplayName()) {
                tpName = org.bukkit.ChatColor.stripColor(meta.getDisplayName());
            }
            // The "__UNASSIGNED__" marker makes Back in the detail view return to this list.
            if (tpName != null) openTpDetailGui(player, tpName, "__UNASSIGNED__");
            return;
        }

        // TP Detail View Clicks
        if (holder.getViewType() == TeleportInventoryHolder.ViewType.TP_DETAIL) {
            // Items without an action tag, such as filler slots, are ignored in the detail view.
            if (action == null) return;
            switch (action) {
                case "cancel" -> {
                    String parentGroup = holder.getGroupName();
                    if ("__UNASSIGNED__".equals(parentGroup)) openUnassignedTpGui(player);
                    else if (parentGroup != null) openGroupTpGui(player, parentGroup);
                    else openNavigatorMain(player);
                }
                case "travel" -> {
                    String detailTpName = meta.getPersistentDataContainer().get(TP_NAME_KEY, PersistentDataType.STRING);
                    if (detailTpName == null) return;
                    // The menu is closed before teleporting so the player lands without an open
                    // inventory; teleportToPoint reports a missing point itself.
                    player.closeInventory();
                    teleportToPoint(player, detailTpName);
                }
                case "delete" -> {
                    if (!hasPermission(player, "navigator-remove")) { sendPermissionDenied(player); return; }
                    String detailTpName = meta.getPersistentDataContainer().get(TP_NAME_KEY, PersistentDataType.STRING);
                    if (detailTpName == null) return;
                    player.closeInventory();
                    UUID uuid = player.getUniqueId();
                    // This fills the same pending entry as /navigator remove <name>, so the [Y]
                    // button is checked against it in onCommand.
                    pendingTpDeleteConfirm.put(uuid, detailTpName);
                    tpDeleteClickedOnce.remove(uuid);
                    TextComponent deleteMsg = new TextComponent("Delete TP-Point §3'" + detailTpName + "'§f? ");
                    TextComponent deleteYes = new TextComponent("[Y] ");
                    deleteYes.setColor(ChatColor.GREEN);
                    deleteYes.setBold(true);
                    deleteYes.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/navigator remove " + detailTpName + " -f click"));
                    deleteYes.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§aClick to confirm")}));
                    TextComponent deleteNo = new TextComponent("[N]");
                    deleteNo.setColor(ChatColor.RED);
                    deleteNo.setBold(true);
                    deleteNo.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/navigator remove " + detailTpName + " cancel"));
                    deleteNo.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("§cClick to cancel")}));
                    deleteMsg.addExtra(deleteYes);
                    deleteMsg.addExtra(deleteNo);
                    player.spigot().sendMessage(deleteMsg);
                }
                default -> {
                }
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks, in the air or on a block, open the menu.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (event.getItem() != null && isNavigatorItem(event.getItem())) {
            // Cancelling suppresses the item's normal use before the menu opens.
            event.setCancelled(true);
            openNavigatorMain(event.getPlayer());
        }
    }

    // ==========================================
    // HELPER METHODS
    // ==========================================

    /** Checks whether a player may use a permission key: "everyone" (or blank / "*") allows all, "op" requires OP */
    private boolean hasPermission(Player player, String configKey) {
        // A missing key defaults to "op". Any value that is neither everyone-like nor "op" denies
        // every player, ops included; for example a value "admins" returns false for all.
        String node = getConfig().getString("permissions." + configKey, "op");
        if (isEveryonePermissionValue(node)) {
            return true;
        }
        if (node.equalsIgnoreCase("op")) {
            return player.isOp();
        }
        return false;
    }

    private boolean isEveryonePermissionValue(String value) {
        // A null or blank value, "*", or "everyone" in any case counts as everyone; everything
        // else does not.
        return value == null || value.isBlank() || value.equals("*") || value.equalsIgnoreCase("everyone");
    }

    private void normalizePermissionConfig() {
        FileConfiguration config = getConfig();
        boolean changed = false;
        for (String key : PERM_KEYS) {
            String path = "permissions." + key;
            // A missing value reads as "op", so absent keys are neither rewritten nor added.
            String rawValue = config.getString(path, "op");
            String normalizedValue = isEveryonePermissionValue(rawValue) ? "everyone" : "op";
            // The comparison ignores case, so "OP" or "Everyone" stay as written; "*" becomes
            // "everyone", a blank value becomes "everyone", and an unknown value like "admins"
            // becomes "op".
            if (!normalizedValue.equalsIgnoreCase(rawValue == null ? "" : rawValue)) {
                config.set(path, normalizedValue);
                changed = true;
            }
        }

        // The file is saved once, and only if some value was rewritten.
        if (changed) {
            saveConfig();
        }
    }

    /** Sends a consistent "no permission" message */
    private void sendPermissionDenied(Player player) {
        player.sendMessage("§cYou don't have permission to use this command.");
    }

    /** Opens an interactive Help Book for the player */
    private void openHelpBook(Player player) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        // A written book's meta is a BookMeta, so the cast holds; the null check covers items
        // without meta.
        BookMeta bookMeta = (BookMeta) book.getItemMeta();
        if (bookMeta == null) return;

        bookMeta.setAuthor("Navigator");
        bookMeta.setTitle("Navigator Help");

        // Each addPage call creates one page, so the book has six pages in the order written.
        bookMeta.addPage(
                "§8-- §bNavigator Help §8--\n\n" +
                "§3/tp <TP-Point-Name>\n§7Teleport to a saved TP point\n\n" +
                "§3/tp <PlayerA> <PlayerB> [-f]\n§7Teleport PlayerA to PlayerB\n"
        );

        bookMeta.addPage(
                "§8- §bSaving TP-Points §8-\n\n" +
                "§3/navigator set <TP-Point-Name>\n§7Save TP point at your location\n\n" +
                "§3/navigator set <TP-Point-Name> <Group-Name>\n§7Save TP point in a group"
        );

        bookMeta.addPage(
                "§8- §bGroups & Removal §8-\n\n" +
                "§3/navigator set group <Group-Name>\n§7Create a group\n\n" +
                "§3/navigator remove <TP-Point-Name> [-f]\n§7Remove a TP point"
        );

        bookMeta.addPage(
                "§8- §bRemoving Groups §8-\n\n" +
                "§3/navigator remove group <Group-Name> [-f]\n§7Remove a group and its TP points\n"
        );

        bookMeta.addPage(
                "§8--- §bPermissions §8---\n\n" +
                "§3/navigator permissions\n§7Open permissions GUI\n\n" +
                "§3/navigator permissions set\n<key> <everyone|op>\n§7Set permission mode"
        );

        bookMeta.addPage(
                "§8-- §bOther Commands §8--\n\n" +
                "§3/navigator item [PlayerName]\n§7Give Navigator item\n\n" +
                "§3/navigator\n§7Open Navigator menu"
        );

        book.setItemMeta(bookMeta);
        // The book is usually opened from a menu click, so the menu is closed first.
        player.closeInventory();
        player.openBook(book);
    }

    /** Teleports a player to a saved TP point, plays swoosh. Returns true on success, false if not found */
    private boolean teleportToPoint(Player player, String tpName) {
        FileConfiguration config = getConfig();
        // Names resolve case-insensitively, so "/tp SPAWN" reaches a stored "spawn", and messages
        // use the stored spelling.
        String resolved = resolveTpName(config, tpName);
        if (resolved == null) {
            player.sendMessage("§cTP-Point §3'" + tpName + "' §cdoes not exist.");
            return false;
        }
        tpName = resolved;
        // Missing coordinate keys read as 0 through getDouble.
        String worldName = config.getString("teleports." + tpName + ".world");
        double x = config.getDouble("teleports." + tpName + ".x");
        double y = config.getDouble("teleports." + tpName + ".y");
        double z = config.getDouble("teleports." + tpName + ".z");
        // Yaw and pitch come back from the config as doubles and are cast to the float fields
        // Location uses.
        float yaw = (float) config.getDouble("teleports." + tpName + ".yaw");
        float pitch = (float) config.getDouble("teleports." + tpName + ".pitch");
        Location loc = new Location(Bukkit.getWorld(worldName), x, y, z, yaw, pitch);
        player.teleport(loc);
        playTeleportSwoosh(player, loc);
        player.sendMessage("Teleported to §3'" + tpName + "'§r.");
        return true;
    }

    /** Plays the teleport sound and, one tick later, particles at the destination. */
    private void playTeleportSwoosh(Player player, Location destination) {
        // Offline or null players are skipped, since the sound and the task would have no one to
        // serve.
        if (player == null || !player.isOnline()) {
            return;
        }

        // A null destination falls back to the player's current location.
        if (destination == null) {
            destination = player.getLocation();
        }

        // The sound is played to this player only, at the destination.
        player.playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);

        final Location finalDestination = destination;
        // The particles run one tick later (delay 1L) on the main thread; the world is checked
        // again inside because the location may have no world.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (finalDestination.getWorld() == null) {
                return;
            }

            // 120 portal particles spread 1.5 blocks on each axis around a point half a block
            // above the destination; the particles are spawned in the world, so nearby players see
            // them too.
            finalDestination.getWorld().spawnParticle(
                    Particle.PORTAL,
                    finalDestination.clone().add(0, 0.5, 0),
                    120,
                    1.5, 1.5, 1.5,
                    0.3
            );

            finalDestination.getWorld().spawnParticle(
                    Particle.CLOUD,
                    finalDestination,
                    80,
                    1.0, 1.0, 1.0,
                    0.0
            );

            finalDestination.getWorld().spawnParticle(
                    Particle.END_ROD,
                    finalDestination.clone().add(0, 0.8, 0),
                    80,
                    1.0, 1.0, 1.0,
                    0.05
            );

            finalDestination.getWorld().spawnParticle(
                    Particle.SWEEP_ATTACK,
                    finalDestination,
                    40,
                    0.7, 0.7, 0.7,
                    0.0
            );
        }, 1L);
    }

    /** Resolves a teleport name by exact or case-insensitive match */
    private String resolveTpName(FileConfiguration config, String input) {
        // Without a "teleports" section no name can resolve.
        if (!config.contains("teleports")) return null;
        // Input is trimmed, and null or empty input returns null instead of matching the section
        // itself.
        String normalized = input == null ? "" : input.trim();
        if (normalized.isEmpty()) return null;
        // An exact path hit wins first; otherwise the first case-insensitive key in config order
        // is returned, so "SPAWN" resolves to a stored "spawn".
        if (config.contains("teleports." + normalized)) return normalized;
        for (String key : config.getConfigurationSection("teleports").getKeys(false)) {
            if (key.equalsIgnoreCase(normalized)) return key;
        }
        return null;
    }

    /** Resolves a group name by exact or case-insensitive match from known groups */
    private String resolveGroupName(FileConfiguration config, String input) {
        String normalized = input == null ? "" : input.trim();
        if (normalized.isEmpty()) return null;
        // The fallback scans getGroupNames, which also includes groups only named by a point's
        // group value, so such groups resolve even without a "groups" entry.
        if (config.contains("groups." + normalized)) return normalized;
        for (String groupName : getGroupNames()) {
            if (groupName.equalsIgnoreCase(normalized)) {
                return groupName;
            }
        }
        return null;
    }

    /**
     * Deletes a group and all TP-Points in that group.
     * TP-Points are matched to the group case-insensitively.
     * Returns the number of TP-points removed.
     */
    private int deleteGroupAndChildTpPoints(FileConfiguration config, String groupName) {
        // Points are matched to the group case-insensitively, so a point stored with group "mines"
        // is deleted along with group "Mines".
        List<String> tpPointsInGroup = getTpPointNamesByGroup(groupName);
        for (String tpName : tpPointsInGroup) {
            config.set("teleports." + tpName, null);
        }
        // Removing the group entry after its points leaves nothing that still refers to it, so it
        // disappears from getGroupNames.
        config.set("groups." + groupName, null);
        // The count returned is the number of points deleted, which the callers report in chat.
        return tpPointsInGroup.size();
    }

    /** Returns all saved TP point names in reverse config order */
    private List<String> getTpPointNames() {
        FileConfiguration config = getConfig();
        if (!config.contains("teleports")) return Collections.emptyList();
        // Only top-level keys are taken, which are the point names.
        Set<String> keys = config.getConfigurationSection("teleports").getKeys(false);
        if (keys.isEmpty()) return Collections.emptyList();
        List<String> list = new ArrayList<>(keys);
        // Reversing puts entries later in the config first, in the completion list and in the
        // menus that use the same ordering.
        Collections.reverse(list);
        return list;
    }

    /** Returns the group names from the 'groups' section plus those referenced by TP points, sorted case-insensitively */
    private List<String> getGroupNames() {
        FileConfiguration config = getConfig();
        // The set removes only exact duplicates, so "Mines" and "mines" would both appear.
        Set<String> groups = new HashSet<>();

        if (config.contains("groups")) {
            groups.addAll(config.getConfigurationSection("groups").getKeys(false));
        }

        if (config.contains("teleports")) {
            for (String tpName : config.getConfigurationSection("teleports").getKeys(false)) {
                String groupName = config.getString("teleports." + tpName + ".group");
                // Blank group values are skipped, matching how ungrouped points are detected.
                if (groupName != null && !groupName.isBlank()) {
                    groups.add(groupName);
                }
            }
        }

        List<String> list = new ArrayList<>(groups);
        // Case-insensitive sorting gives the group list and tab completion a stable order, for
        // example "alpha", "Beta", "gamma".
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        return list;
    }

    /** Returns all saved TP point names that don't belong to any group (reverse config order) */
    private List<String> getUngroupedTpPointNames() {
        FileConfiguration config = getConfig();
        if (!config.contains("teleports")) return Collections.emptyList();
        List<String> list = new ArrayList<>();
        for (String tpName : config.getConfigurationSection("teleports").getKeys(false)) {
            String groupName = config.getString("teleports." + tpName + ".group");
            // A blank group value counts as ungrouped, the same rule
            // countUngroupedTpPointsByPlayer uses.
            if (groupName == null || groupName.isBlank()) {
                list.add(tpName);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** Returns all TP point names belonging to a specific group (reverse config order) */
    private List<String> getTpPointNamesByGroup(String groupName) {
        FileConfiguration config = getConfig();
        if (!config.contains("teleports")) return Collections.emptyList();
        List<String> list = new ArrayList<>();
        for (String tpName : config.getConfigurationSection("teleports").getKeys(false)) {
            String configuredGroup = config.getString("teleports." + tpName + ".group");
            // Case-insensitive matching lets a point filed under "mines" show up in group "Mines".
            if (configuredGroup != null && configuredGroup.equalsIgnoreCase(groupName)) {
                list.add(tpName);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** Counts how many groups a given player has created */
    private int countGroupsByPlayer(FileConfiguration config, UUID playerUuid) {
        // Only the "groups" section is counted, so groups known solely from points' group values
        // have no creator and count for no one.
        if (!config.contains("groups")) return 0;
        int count = 0;
        for (String groupName : config.getConfigurationSection("groups").getKeys(false)) {
            String creator = config.getString("groups." + groupName + ".creator");
            // Creators are stored as UUID strings, so the comparison is against the string form.
            if (creator != null && creator.equals(playerUuid.toString())) {
                count++;
            }
        }
        return count;
    }

    /** Counts how many TP-Points a given player has created (grouped or not) */
    private int countTpPointsByPlayer(FileConfiguration config, UUID playerUuid) {
        if (!config.contains("teleports")) return 0;
        int count = 0;
        for (String tpName : config.getConfigurationSection("teleports").getKeys(false)) {
            String creator = config.getString("teleports." + tpName + ".creator");
            // A point counts for the player whose UUID string is stored as its creator, whether or
            // not it has a group.
            if (creator != null && creator.equals(playerUuid.toString())) {
                count++;
            }
        }
        return count;
    }

    /** Counts how many TP-Points a given player has created within a specific group */
    private int countTpPointsByPlayerInGroup(FileConfiguration config, UUID playerUuid, String groupName) {
        if (!config.contains("teleports")) return 0;
    // A null group returns 0 instead of matching ungrouped points.
    if (groupName == null) return 0;
        int count = 0;
        for (String tpName : config.getConfigurationSection("teleports").getKeys(false)) {
            String creator = config.getString("teleports." + tpName + ".creator");
            String configuredGroup = config.getString("teleports." + tpName + ".group");
            // Both conditions must hold: the player's UUID as creator and the group matching
            // case-insensitively.
            if (creator != null && creator.equals(playerUuid.toString())
            && configuredGroup != null && configuredGroup.equalsIgnoreCase(groupName)) {
                count++;
            }
        }
        return count;
    }

    /** Counts how many TP-Points a given player has created without a group */
    private int countUngroupedTpPointsByPlayer(FileConfiguration config, UUID playerUuid) {
        if (!config.contains("teleports")) return 0;
        int count = 0;
        for (String tpName : config.getConfigurationSection("teleports").getKeys(false)) {
            String creator = config.getString("teleports." + tpName + ".creator");
            String configuredGroup = config.getString("teleports." + tpName + ".group");
            if (creator != null && creator.equals(playerUuid.toString())
            && (configuredGroup == null || configuredGroup.isBlank())) {
                count++;
            }
        }
        return count;
    }

    private ItemStack createNavigatorItem() {
        // The item is a nether star, the same type isNavigatorItem checks first.
        ItemStack navigator = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = navigator.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§bNavigator");
            List<String> lore = new ArrayList<>();
            lore.add("§7Right-click to open TP list");
            meta.setLore(lore);
            // The byte marker, not the display name, identifies the item, so renaming it in an
            // anvil keeps it working.
            meta.getPersistentDataContainer().set(NAVIGATOR_KEY, PersistentDataType.BYTE, (byte) 1);
            navigator.setItemMeta(meta);
        }
        return navigator;
    }

    private boolean isNavigatorItem(ItemStack item) {
        // The type check runs first, so the meta of unrelated items is never read.
        if (item == null || item.getType() != Material.NETHER_STAR) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        Byte marker = meta.getPersistentDataContainer().get(NAVIGATOR_KEY, PersistentDataType.BYTE);
        // The marker must be present and equal to 1.
        return marker != null && marker == 1;
    }

    // ==========================================
    // INNER CLASSES
    // ==========================================

    /**
     * Custom InventoryHolder that identifies Navigator GUIs and carries their context.
     */
    private static class TeleportInventoryHolder implements org.bukkit.inventory.InventoryHolder {
        /**
         * Set after construction, because createInventory needs the holder before the inventory
         * exists.
         */
        private Inventory inventory;
        private final ViewType viewType;
        private final String groupName;
        /**
         * Holds the point name in the detail view and the permission key in the permission value
         * picker.
         */
        private final String tpName;

        /**
         * Each value matches one opener method, and onInventoryClick branches on it.
         */
        private enum ViewType {
            NAVIGATOR_MAIN,
            GROUP_LIST,
            PERMISSIONS,
            PERM_VALUE,
            GROUP_TPS,
            UNASSIGNED_TPS,
            TP_DETAIL
        }

        private TeleportInventoryHolder(ViewType viewType, String groupName) {
            // Views without point context pass null for the third field.
            this(viewType, groupName, null);
        }

        private TeleportInventoryHolder(ViewType viewType, String groupName, String tpName) {
            this.viewType = viewType;
            this.groupName = groupName;
            this.tpName = tpName;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        ViewType getViewType() {
            return viewType;
        }

        String getGroupName() {
            return groupName;
        }

        String getTpName() {
            return tpName;
        }

        @Override
        public Inventory getInventory() {
            // Bukkit calls this through the InventoryHolder interface; it returns the inventory
            // given to setInventory.
            return inventory;
        }
    }

    private static class PlayerTeleportRequest {
        /**
         * initiatorId is the sender who gets the accept or deny notice, fromPlayerId is the player
         * moved and the map key, and toPlayerId is the destination player.
         */
        private final UUID initiatorId;
        private final UUID fromPlayerId;
        private final UUID toPlayerId;

        private PlayerTeleportRequest(UUID initiatorId, UUID fromPlayerId, UUID toPlayerId) {
            this.initiatorId = initiatorId;
            this.fromPlayerId = fromPlayerId;
            this.toPlayerId = toPlayerId;
        }
    }
}
