/*
 * Handles /rules: senders with sydatec.admin can reload the plugin config, and everyone else gets
 * the configured header, rule lines and optional footer, each passed through SydaTec.mm.
 */
package dev.sydatec;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

// -------------------------------------------------------------------
// /rules — configurable text, shown to everyone, reloadable by admins
// -------------------------------------------------------------------
public final class RulesCommands implements CommandExecutor {

    private final SydaTec plugin;

    public RulesCommands(SydaTec plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Reload is checked first, so "reload" from a sender without the permission is refused
        // instead of showing the rules.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("sydatec.admin")) { plugin.msg(sender, "no-permission"); return true; }
            plugin.reloadConfig();
            plugin.msg(sender, "rules-reloaded");
            return true;
        }
        List<String> lines = plugin.getConfig().getStringList("rules.lines");
        // With no lines configured, no header or footer is sent.
        if (lines.isEmpty()) { plugin.msg(sender, "rules-empty"); return true; }
        sender.sendMessage(SydaTec.mm(plugin.getConfig().getString("rules.header",
                "<gradient:#76b900:#b9ff3c><bold>RTX SMP Rules</bold></gradient>")));
        for (String line : lines) sender.sendMessage(SydaTec.mm(line));
        String footer = plugin.getConfig().getString("rules.footer", "");
        if (!footer.isBlank()) sender.sendMessage(SydaTec.mm(footer));
        return true;
    }
}
