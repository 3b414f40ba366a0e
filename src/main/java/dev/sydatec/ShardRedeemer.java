package dev.sydatec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Right-clicking a shard item or a redeemable shard-shop item claims it: the whole main-hand stack
 * is taken and its value credited to the shard balance or, for redeem type {@code money}, the
 * economy balance.
 */
public final class ShardRedeemer implements Listener {

    private final SydaTec plugin;

    public ShardRedeemer(SydaTec plugin) {
        this.plugin = plugin;
    }

    /** Not ignoreCancelled: right clicks on air arrive already cancelled. */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        ItemStack item = event.getItem();
        ShardManager shards = plugin.shards();
        String type;
        long amount;
        // A shard item is worth one shard per item, whatever amount its tag holds.
        if (shards.isShard(item)) {
            type = shards.shardType(item);
            amount = item.getAmount();
        } else if (shards.isRedeemable(item)) {
            type = shards.redeemType(item);
            amount = shards.redeemAmount(item) * item.getAmount();
        } else return;
        boolean money = type.equals("money");
        // Unknown types and empty amounts leave the item alone rather than swallowing it.
        if (amount <= 0 || (!money && shards.type(type) == null)) return;

        event.setCancelled(true);
        Player player = event.getPlayer();
        player.getInventory().setItemInMainHand(null);
        if (money) {
            plugin.economy().deposit(player.getUniqueId(), amount);
            plugin.msg(player, "money-redeemed", "amount", plugin.economy().formatFull(amount));
        } else {
            ShardManager.ShardType shardType = shards.type(type);
            shards.add(player.getUniqueId(), shardType.id(), amount);
            plugin.msgRaw(player, "shard-redeemed", "amount", String.format("%,d", amount),
                    "type", shardType.colour() + shardType.display());
        }
    }
}
