/*
 * Runs Navigator end to end by feeding text lines to a Server built on a temporary plugins folder
 * and checking the text it prints for each line. Each test starts from a fresh server where alice
 * has joined as an operator and bob as a plain player. play clears the captured output first, so
 * each assertion sees only what its own lines printed. Saved state is checked by reading
 * Navigator/config.yml back from that folder, and a second Server on the same folder shows what
 * survives a restart. Most lines name a sender first, then either a slash command or an action
 * such as move, tab, use or click.
 */
package garrobex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives Navigator through the console host, loaded from plugin.yml as a server loads it. */
class NavigatorTest {
    /**
     * JUnit gives each test its own empty folder, so a config.yml saved in one test never reaches
     * another; config() reads Navigator/config.yml from it.
     */
    @TempDir
    File plugins;
    /**
     * Collects all that the servers print; a server built again within a test writes into this
     * same buffer.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Reassigned by tests that simulate a restart, after which handle goes to the new instance.
     */
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Autoflush and UTF-8 here match the UTF-8 decoding in play, so nothing printed is held
        // back or garbled, including the § of colour codes.
        server = new Server(new PrintStream(output, true, UTF_8), plugins);
        // alice joins with op and bob without; most tests rely on this split, since under the
        // default permissions op may use every command and bob none.
        server.handle("join alice op");
        server.handle("join bob");
    }

    /** Plays the lines on the host and gives what it printed for them */
    private String play(String... lines) {
        // Clearing first keeps out the join messages from start and anything earlier; an empty
        // result means these lines printed nothing, which several tests assert.
        output.reset();
        for (String line : lines) server.handle(line);
        return output.toString(UTF_8);
    }

    /**
     * Reads the file fresh on each call, so it shows what Navigator last saved to disk; call it
     * again after more commands to see later saves.
     */
    private FileConfiguration config() throws Exception {
        FileConfiguration config = new FileConfiguration();
        config.load(new File(plugins, "Navigator/config.yml"));
        return config;
    }

    @Test
    void loadsThroughPluginYml() throws Exception {
        // Reads output without play, so it checks what start printed while the plugin was enabled.
        assertTrue(output.toString(UTF_8).contains("[Navigator] Navigator Enabled!"));
        // No test line set this key before, so the op value shows Navigator writes its defaults on
        // first enable.
        assertEquals("op", config().getString("permissions.navigator-permissions"));
        assertTrue(play("alice tab /tp he").contains("tab: help"));
        assertTrue(play("alice tab /navigator it").contains("tab: item"));
        // With no player name, item gives the menu item to the sender, and use 0 acts with what
        // sits in alice's slot 0.
        assertTrue(play("alice /navigator item", "alice use 0").contains("[alice] opens menu 'Navigator'"));
        // Reset by hand because disable is called on the host directly rather than sent as a line
        // through play.
        output.reset();
        server.disable();
        assertTrue(output.toString(UTF_8).contains("[Navigator] Navigator Disabled!"));
    }

    @Test
    void normalisesPermissionValuesOnLoad() throws Exception {
        // Written after start has enabled the plugin once, so the Navigator folder exists, and
        // before the new Server, which must load and rewrite these raw values.
        Files.writeString(new File(plugins, "Navigator/config.yml").toPath(),
                "permissions:\n  tp-use: '*'\n  tp-player: ''\n  navigator-open: sometimes\n");
        // A second server over the same folder reads the file on its enable.
        server = new Server(new PrintStream(output, true, UTF_8), plugins);
        FileConfiguration config = config();
        assertEquals("everyone", config.getString("permissions.tp-use"));
        assertEquals("everyone", config.getString("permissions.tp-player"));
        assertEquals("op", config.getString("permissions.navigator-open"));
    }

    @Test
    void consoleIsRefused() {
        // Even help, which changes nothing, is refused for the console.
        assertTrue(play("console /navigator help").contains("[console] Only players can use this command."));
    }

    @Test
    void setSavesTpPointThatOutlivesARestart() throws Exception {
        // move sets where alice stands, which set stores; y is checked only by the teleport after
        // the restart.
        assertTrue(play("alice move 1.5 70 -3", "alice /navigator set home").contains("TP-Point 'home' set!"));
        // A dot would split the name into further levels of the dotted config path under
        // teleports.
        assertTrue(play("alice /navigator set home.x").contains("Names cannot contain '.'"));
        FileConfiguration config = config();
        assertEquals("world", config.getString("teleports.home.world"));
        assertEquals(1.5, config.getDouble("teleports.home.x"));
        // assertEquals widens -3 to a double to compare with the -3.0 read back.
        assertEquals(-3, config.getDouble("teleports.home.z"));
        assertTrue(config.contains("teleports.home.yaw") && config.contains("teleports.home.pitch"));
        // The creator is saved as the player's UUID text, not the name.
        assertEquals(Bukkit.getPlayerExact("alice").getUniqueId().toString(), config.getString("teleports.home.creator"));
        assertTrue(play("alice /navigator set").contains("Usage: /navigator set"));

        // New server on the same folder, like a restart: nobody has joined it, so the next play
        // joins alice again before using the saved point.
        server = new Server(new PrintStream(output, true, UTF_8), plugins);
        assertTrue(play("join alice op", "alice /tp home").contains("[alice] teleported to world 1.5, 70.0, -3.0"));
    }

    @Test
    void limitsOf18PerPlayer() {
        // Builds 18 unassigned points and 18 in Work; Work is made on first use without a set
        // group line.
        for (int i = 0; i < 18; i++) play("alice /navigator set p" + i, "alice /navigator set g" + i + " Work");
        assertTrue(play("alice /navigator set p18").contains("You can only create 18 unassigned TP-Points"));
        // Group names match without case, so work finds Work, which already holds 18.
        assertTrue(play("alice /navigator set g18 work").contains("Group 'Work' is full"));
        // An existing name, matched without case, is overwritten under its stored spelling, so it
        // does not count against the cap.
        assertTrue(play("alice /navigator set P0").contains("TP-Point 'p0' set!"));
        assertTrue(play("alice /navigator set g0 Work").contains("set in Group 'Work'"));
        // bob has no points, so his refusal comes from permissions, not from alice's cap.
        assertTrue(play("bob /navigator set p18").contains("don't have permission"));

        // Work already counts as alice's first group, so 17 more (G1 to G17) reach the cap of 18
        // and G18 fails.
        for (int i = 1; i < 18; i++) play("alice /navigator set group G" + i);
        assertTrue(play("alice /navigator set group G18").contains("You can only create 18 groups"));
        // Naming a new group while setting a point hits the same group cap.
        assertTrue(play("alice /navigator set x G18").contains("You can only create 18 groups"));
    }

    @Test
    void setGroupCreatesIt() throws Exception {
        assertTrue(play("alice /navigator set group Farm").contains("Group 'Farm' created."));
        assertEquals(Bukkit.getPlayerExact("alice").getUniqueId().toString(), config().getString("groups.Farm.creator"));
        // farm matches Farm without case, so no second group is written under groups.farm.
        play("alice /navigator set group farm");
        assertFalse(config().contains("groups.farm"));
    }

    @Test
    void removeTpPointAsksYesOrNo() throws Exception {
        play("alice /navigator set home", "alice /navigator set barn");
        // HOME finds home; the prompt shows the stored name, and [Y] and [N] carry the commands
        // shown in angle brackets.
        String asked = play("alice /navigator remove HOME");
        assertTrue(asked.contains("Delete TP-Point 'home'? [Y] </navigator remove home -f click> [N] </navigator remove home cancel>"));
        assertTrue(play("alice /navigator remove home cancel").contains("Deletion canceled."));
        // After cancel nothing is pending, so the clicked confirm does nothing.
        assertEquals("", play("alice /navigator remove home -f click"));
        play("alice /navigator remove home");
        // A confirm for barn while home is pending also does nothing, so a click confirms only the
        // point that was asked about.
        assertEquals("", play("alice /navigator remove barn -f click"));
        play("alice /navigator remove home");
        // Typed -f without click deletes at once and says removed rather than deleted.
        assertTrue(play("alice /navigator remove home -f click").contains("TP-Point 'home' deleted."));
        assertTrue(play("alice /navigator remove barn -f").contains("TP-Point 'barn' removed."));
        assertFalse(config().contains("teleports.home") || config().contains("teleports.barn"));
        assertTrue(play("alice /navigator remove home").contains("TP-Point 'home' does not exist."));
    }

    @Test
    void removeGroupTakesItsTpPoints() throws Exception {
        // b names work in lower case and still joins Work; c stays unassigned, so removing Work
        // must leave it.
        play("alice /navigator set a Work", "alice /navigator set b work", "alice /navigator set c");
        assertTrue(play("alice /navigator remove group WORK").contains(
                "Delete group 'Work' with all TP-Points? [Y] </navigator remove group Work -f click> [N] </navigator remove group Work cancel>"));
        assertTrue(play("alice /navigator remove group Work cancel").contains("Group removal canceled."));
        assertEquals("", play("alice /navigator remove group Work -f click"));
        play("alice /navigator remove group Work");
        // Counts the points taken with the group: a and b make 2.
        assertTrue(play("alice /navigator remove group Work -f click").contains("Group 'Work' and 2 TP-Point(s) removed."));
        assertFalse(config().contains("groups.Work") || config().contains("teleports.a") || config().contains("teleports.b"));
        assertTrue(config().contains("teleports.c"));
        play("alice /navigator set group Farm");
        // An empty group removes with a count of 0, and typed -f skips the prompt.
        assertTrue(play("alice /navigator remove group farm -f").contains("Group 'Farm' and 0 TP-Point(s) removed."));
        assertTrue(play("alice /navigator remove group Farm").contains("Group 'Farm' does not exist."));
    }

    @Test
    void tpMovesToTpPointWithSoundThenParticles() {
        // Saves Home at 5 80 5 then moves away, so the teleport has distance to cover; the
        // messages keep the stored spelling Home.
        play("alice move 5 80 5", "alice /navigator set Home", "alice move 0 64 0");
        String moved = play("alice /tp home");
        assertTrue(moved.contains("[alice] teleported to world 5.0, 80.0, 5.0"));
        assertTrue(moved.contains("[alice] hears ENTITY_ENDERMAN_TELEPORT at world 5.0, 80.0, 5.0"));
        // Fixes the order: the chat message comes before the portal particles, which appear half a
        // block above the point (80.5 for y 80).
        assertTrue(moved.indexOf("Teleported to 'Home'.") < moved.indexOf("PORTAL particles at world 5.0, 80.5, 5.0"));
        assertTrue(moved.contains("CLOUD") && moved.contains("END_ROD") && moved.contains("SWEEP_ATTACK"));
        assertTrue(play("alice /tp nowhere").contains("TP-Point 'nowhere' does not exist."));
    }

    @Test
    void tpPlayerToPlayerAsksTheOneMoved() {
        play("alice move 9 70 9");
        // alice asks to move bob to herself, so bob, the one moved, gets the prompt, whose answers
        // are /tp __accept and /tp __deny.
        assertTrue(play("alice /tp bob alice").contains("[bob] Allow teleport from bob to alice? [Y] </tp __accept> [N] </tp __deny>"));
        String denied = play("bob /tp __deny");
        assertTrue(denied.contains("[bob] Teleport denied.") && denied.contains("[alice] Teleport request denied by bob."));
        // After a deny nothing is pending, so accept prints nothing.
        assertEquals("", play("bob /tp __accept"));
        play("alice /tp bob alice");
        String accepted = play("bob /tp __accept");
        assertTrue(accepted.contains("[bob] teleported to world 9.0, 70.0, 9.0") && accepted.contains("[alice] Teleport request accepted by bob."));
        // Moving oneself to another player asks no one.
        assertTrue(play("alice /tp alice bob").contains("[alice] Teleported to bob."));
        play("bob move 1 1 1");
        // -f moves bob without asking; bob moved away first so the teleport has an effect.
        assertTrue(play("alice /tp bob alice -f").contains("[bob] You were teleported to alice."));
        assertTrue(play("alice /tp carol alice").contains("Player 'carol' is offline or not found."));
        // Opens tp-player to everyone but leaves tp-player-force at op, so bob may ask but not
        // force.
        play("alice /navigator permissions set tp-player everyone");
        assertTrue(play("bob /tp bob alice -f").contains("don't have permission"));
        // bob moving himself needs no consent, as when alice moved herself.
        assertTrue(play("bob /tp bob alice").contains("[bob] Teleported to alice."));
    }

    @Test
    void itemOpensTheMenuOnRightClick() {
        // The player name matches without case: Bob gives to bob, into his slot 0.
        assertTrue(play("alice /navigator item Bob").contains("[bob] gets NETHER_STAR 'Navigator'"));
        assertTrue(play("bob use 0").contains("[bob] opens menu 'Navigator'"));
        // A plain nether star without the Navigator item's name or data, placed in the first empty
        // slot, 1.
        Bukkit.getPlayerExact("bob").getInventory().addItem(new ItemStack(Material.NETHER_STAR));
        // Neither the plain star in slot 1 nor the empty slot 2 opens anything, so the menu item
        // is told apart by more than its material.
        assertEquals("", play("bob use 1", "bob use 2"));
        assertTrue(play("alice /navigator item carol").contains("Player 'carol' is offline or not found."));
    }

    @Test
    void helpListsCommandsAndOpensTheBook() {
        assertTrue(play("alice /navigator help").contains("/navigator item [PlayerName] - Give Navigator item"));
        assertTrue(play("alice /tp help").contains("/tp <TP-Point-Name> - Teleport to a saved TP point"));
        // Bare /navigator opens the main menu, where slot 8 opens the help book.
        String book = play("alice /navigator", "alice click 8");
        assertTrue(book.contains("opens book 'Navigator Help' by Navigator") && book.contains("page 6: -- Other Commands --"));
        assertFalse(book.contains("page 7"));
    }

    @Test
    void permissionsGateEveryCommand() throws Exception {
        // Each command is refused for bob under the default permissions; the command is passed as
        // the assertion message so a failure names it.
        for (String command : new String[]{"/tp home", "/tp alice bob", "/navigator", "/navigator set x", "/navigator remove x", "/navigator item", "/navigator permissions"}) {
            assertTrue(play("bob " + command).contains("[bob] You don't have permission to use this command."), command);
        }
        // The key matches without case and is saved in lower case.
        assertTrue(play("alice /navigator permissions set Navigator-Set everyone").contains("Permission navigator-set set to: everyone"));
        assertEquals("everyone", config().getString("permissions.navigator-set"));
        assertTrue(play("bob /navigator set x").contains("TP-Point 'x' set!"));
        assertTrue(play("alice /navigator permissions set fly op").contains("Unknown permission key: fly"));
        assertTrue(play("alice /navigator permissions set tp-use all").contains("Invalid value."));
        assertTrue(play("alice /navigator permissions set tp-use").contains("Usage: /navigator permissions set"));
    }

    @Test
    void menuLeadsToTpPointsAndBack() {
        // home is saved where alice joined (0 64 0, as the menu later shows) and mine at 3 3 3 in
        // Work.
        play("alice /navigator set home", "alice move 3 3 3", "alice /navigator set mine Work");
        assertTrue(play("alice /navigator").contains("7: COMPARATOR 'Permissions'"));
        // Each click acts on the menu the previous line left open: main slot 0 opens the group
        // list, slot 0 there opens Work, and its slot 0 opens the point mine.
        assertTrue(play("alice click 0").contains("0: ENDER_CHEST 'Work'"));
        assertTrue(play("alice click 0").contains("opens menu 'Group: Work'"));
        assertTrue(play("alice click 0").contains("opens menu 'TP: mine'"));
        // Slot 8 of a point's menu goes back to its group, and slot 26 goes back one level from a
        // group or the group list.
        assertTrue(play("alice click 8").contains("opens menu 'Group: Work'"));
        assertTrue(play("alice click 26").contains("opens menu 'Navigator | Groups'"));
        // Back from the group list reaches the main menu, where slot 1 lists unassigned points.
        assertTrue(play("alice click 26", "alice click 1").contains("0: NETHER_STAR 'home' (Coords: 0.0, 64.0, 0.0 | Click for options)"));
        assertTrue(play("alice click 0", "alice click 8").contains("opens menu 'Unassigned TP-Points'"));
        // Slot 5 of the list is empty, so the click does nothing.
        assertEquals("", play("alice click 5"));
        // Slot 4 of a point's menu teleports there with the same effects as /tp.
        String travel = play("alice click 0", "alice click 4");
        assertTrue(travel.contains("[alice] teleported to world 0.0, 64.0, 0.0") && travel.contains("PORTAL"));
        // Slot 0 of a point's menu gives the same delete prompt as /navigator remove.
        assertTrue(play("alice /navigator", "alice click 1", "alice click 0", "alice click 0").contains("Delete TP-Point 'home'? [Y] </navigator remove home -f click>"));
        // Slot 18 of a group's menu asks to delete the group with its points.
        assertTrue(play("alice /navigator", "alice click 0", "alice click 0", "alice click 18").contains("Delete group 'Work' with all TP-Points? [Y] </navigator remove group Work -f click>"));
        assertTrue(play("alice /navigator remove group Work -f click").contains("Group 'Work' and 1 TP-Point(s) removed."));
        assertFalse(play("bob use 0", "alice /navigator", "alice click 0", "alice click 26").contains("gets"));
    }

    @Test
    void permissionsItemOnlyForThoseAllowed() {
        play("alice /navigator permissions set navigator-open everyone");
        // Even with navigator-open at everyone, bob's main menu lacks the Permissions entry.
        assertFalse(play("bob /navigator").contains("Permissions"));
        assertTrue(play("alice /navigator", "alice click 7").contains("opens menu 'Navigator | Permissions'"));
    }

    @Test
    void permissionsMenuPicksAValue() throws Exception {
        String menu = play("alice /navigator permissions");
        // An op-only value shows as REDSTONE; slot 26 leads back.
        assertTrue(menu.contains("3: REDSTONE 'navigator-open' (OP only |  | Click to change)") && menu.contains("26: ARROW 'Back'"));
        String picker = play("alice click 3");
        // The picker puts OP Only at slot 5; slot 3 picks everyone, as the next step shows.
        assertTrue(picker.contains("opens menu 'Permission: navigator-open'") && picker.contains("5: REDSTONE_BLOCK 'OP Only'"));
        String chosen = play("alice click 3");
        // Picking a value saves it, returns to the list and shows the key as LIME_DYE.
        assertTrue(chosen.contains("Permission navigator-open set to: everyone") && chosen.contains("3: LIME_DYE 'navigator-open' (Everyone"));
        assertEquals("everyone", config().getString("permissions.navigator-open"));
        // Slot 8 of the picker goes back to the list without choosing.
        assertTrue(play("alice click 3", "alice click 8").contains("opens menu 'Navigator | Permissions'"));
        assertTrue(play("alice click 26").contains("opens menu 'Navigator' (9 slots)"));
    }

    @Test
    void tabCompletesBothCommands() {
        play("alice /navigator set home Work", "alice /navigator set hill");
        // The first /tp argument offers help and point names in sorted order, including home
        // though it sits in a group.
        assertTrue(play("alice tab /tp h").contains("tab: help, hill, home"));
        // The second argument offers online players starting with b.
        assertTrue(play("alice tab /tp home b").contains("tab: bob"));
        // A trailing space completes an empty word; after two players only -f is left.
        assertTrue(play("alice tab /tp alice bob ").contains("tab: -f"));
        assertTrue(play("alice tab /navigator set g").contains("tab: group"));
        // w matches Work without case and offers its stored spelling.
        assertTrue(play("alice tab /navigator set x w").contains("tab: Work"));
        assertTrue(play("alice tab /navigator remove h").contains("tab: hill, home"));
        // After a group name only -f and cancel are offered.
        assertTrue(play("alice tab /navigator remove group Work ").contains("tab: -f, cancel"));
        assertTrue(play("alice tab /navigator permissions s").contains("tab: set"));
        assertTrue(play("alice tab /navigator permissions set tp-p").contains("tab: tp-player, tp-player-force"));
        // Values are offered as op, then everyone.
        assertTrue(play("alice tab /navigator permissions set tp-use ").contains("tab: op, everyone"));
        // Player names match without case too: A gives alice.
        assertTrue(play("alice tab /navigator item A").contains("tab: alice"));
    }
}
