/*
 * Runs the /server command for players, and only when network.enabled is true. With no argument it
 * shows the current shard id and lists the other catalogued shards. With an argument it lowercases
 * the id, checks that the shard exists, is not the current one and is permitted for the player,
 * then asks NetworkManager to send the player there. Tab completion offers ids of the other shards
 * that start with the typed text.
 */
package dev.sydatec;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /server} — lists shards and sends the player to another one. */
public final class NetworkCommands implements CommandExecutor, TabCompleter {

    private final SydaTec plugin;

    public NetworkCommands(SydaTec plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and command blocks cannot switch servers, so they only get the players-only
        // message.
        if (!(sender instanceof Player player)) {
            plugin.msg(sender, "players-only");
            return true;
        }
        NetworkManager network = plugin.network();
        if (!network.networkEnabled()) {
            plugin.msg(player, "server-network-disabled");
            return true;
        }

        if (args.length == 0) {
            Map<String, NetworkManager.ServerEntry> others = network.otherServers();
            // The current shard line is sent even when there is nowhere else to go.
            plugin.msgRaw(player, "server-current", "server", network.currentId());
            if (others.isEmpty()) {
                plugin.msg(player, "server-none-else");
                return true;
            }
            plugin.msg(player, "server-list-header");
            for (NetworkManager.ServerEntry entry : others.values()) {
                plugin.msgRaw(player, "server-list-line",
                        "display", entry.display(), "id", entry.id());
            }
            return true;
        }

        // Lowercased because NetworkManager.load stores catalog keys in lowercase. Any argument
        // after the first is ignored.
        String target = args[0].toLowerCase(Locale.ROOT);
        NetworkManager.ServerEntry entry = network.servers().get(target);
        if (entry == null) {
            plugin.msg(player, "server-not-found", "id", target);
            return true;
        }
        // servers() includes the current shard, so the lookup above succeeds for it and this check
        // is what rejects it.
        if (target.equals(network.currentId())) {
            plugin.msg(player, "server-already-there");
            return true;
        }
        // Either the per-shard node (for example sydatec.server.hub) or the wildcard node grants
        // the jump.
        if (!player.hasPermission("sydatec.server." + target) && !player.hasPermission("sydatec.server.*")) {
            plugin.msg(player, "no-permission");
            return true;
        }
        plugin.msgRaw(player, "server-connecting", "display", entry.display());
        network.sendToServer(player, entry.id());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed.
        if (args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        // Catalog ids are lowercase, so the lowercased prefix matches regardless of what the
        // player typed.
        return plugin.network().otherServers().keySet().stream()
                .filter(id -> id.startsWith(prefix))
                .toList();
    }
}
