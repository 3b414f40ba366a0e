package dev.sydatec;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * The shard shop's special pickaxe ({@code special: shard_pickaxe}): each block broken with it
 * has a configured chance to earn RTX Shards.
 */
public final class ShardPickaxe implements Listener {

    private final SydaTec plugin;

    public ShardPickaxe(SydaTec plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (!plugin.shards().isSpecial(player.getInventory().getItemInMainHand(), "shard_pickaxe")) return;
        // A chance of 1.0 or more rewards every block; 0 or less never does.
        if (ThreadLocalRandom.current().nextDouble() >= plugin.getConfig().getDouble("shards.pickaxe-chance", 0.05)) return;
        long amount = plugin.getConfig().getLong("shards.pickaxe-amount", 1);
        if (amount <= 0) return;
        plugin.shards().add(player.getUniqueId(), "rtx", amount);
        player.sendActionBar(SydaTec.mm("<gradient:#76b900:#b9ff3c>+" + amount + " RTX Shard"
                + (amount == 1 ? "" : "s") + "</gradient> <dark_gray>(mining)"));
    }
}
