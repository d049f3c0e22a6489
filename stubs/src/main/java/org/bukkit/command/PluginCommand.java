// Stand-in for the Bukkit API (none is served here): a command that a plug-in's plugin.yml declares.
package org.bukkit.command;

public class PluginCommand extends Command {
    private TabCompleter tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter completer) {
        tabCompleter = completer;
    }
}
