// Stand-in of the Paper API: a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin plugin) {
        super(name);
        this.plugin = plugin;
        this.executor = plugin instanceof CommandExecutor ce ? ce : null;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plug-in gives false here; Bukkit throws a CommandException instead.
        if (!plugin.isEnabled()) return false;
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            String msg = getPermissionMessage() != null ? getPermissionMessage() : "You do not have permission.";
            if (!msg.isEmpty()) sender.sendMessage(Component.text(msg));
            return true;
        }
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(Component.text(line));
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Only the set completer is asked; Bukkit also falls back to an executor that is a
        // TabCompleter.
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (result != null) return result;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        }
        return names;
    }
}
