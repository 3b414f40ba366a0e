package dev.sydatec;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** /daily, /craft, /enderchest, /hat, /feed, /nv */
public final class PerkCommands implements CommandExecutor {

    private final SydaTec plugin;
    private final File dailyFile;
    /**
     * Daily claim times are saved to daily.yml and survive a restart; feed times live only in
     * memory and are cleared when the plugin reloads.
     */
    private final Map<UUID, Long> lastDaily = new HashMap<>();
    private final Map<UUID, Long> lastFeed = new HashMap<>();

    public PerkCommands(SydaTec plugin) {
        this.plugin = plugin;
        this.dailyFile = new File(plugin.getDataFolder(), "daily.yml");
        if (dailyFile.exists()) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(dailyFile);
            for (String key : yml.getKeys(false)) {
                try {
                    // Keys that are not valid UUIDs are skipped, so one bad entry does not stop
                    // the rest of the file loading.
                    lastDaily.put(UUID.fromString(key), yml.getLong(key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.msg(sender, "players-only");
            return true;
        }
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "daily" -> daily(player);
            case "craft" -> player.openWorkbench(null, true);
            case "enderchest" -> player.openInventory(player.getEnderChest());
            case "hat" -> hat(player);
            case "feed" -> feed(player);
            case "nv" -> nightVision(player);
            default -> { }
        }
        return true;
    }

    private void daily(Player player) {
        RankManager.Rank rank = plugin.ranks().rankOf(player.getUniqueId());
        if (rank.daily() <= 0) {
            plugin.msg(player, "daily-none");
            return;
        }
        // Config hours are turned into milliseconds; the default 24 gives 86,400,000 ms.
        long cooldown = plugin.getConfig().getLong("daily.hours", 24) * 3_600_000L;
        long now = System.currentTimeMillis();
        Long last = lastDaily.get(player.getUniqueId());
        if (last != null && now - last < cooldown) {
            plugin.msg(player, "daily-wait", "time", AuctionManager.formatDuration(cooldown - (now - last)));
            return;
        }

        // The deposit comes before the time is recorded, and the file is rewritten on every claim,
        // so the cooldown still applies after a crash or restart.
        plugin.economy().deposit(player.getUniqueId(), rank.daily());
        lastDaily.put(player.getUniqueId(), now);
        saveDaily();
        plugin.msg(player, "daily-claimed", "amount", plugin.economy().format(rank.daily()));
    }

    private void saveDaily() {
        YamlConfiguration yml = new YamlConfiguration();
        lastDaily.forEach((id, time) -> yml.set(id.toString(), time));
        try {
            plugin.getDataFolder().mkdirs();
            yml.save(dailyFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save daily.yml: " + ex.getMessage());
        }
    }

    private void hat(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        if (hand.getType().isAir()) {
            plugin.msg(player, "perk-hat-empty");
            return;
        }
        ItemStack oldHelmet = inventory.getHelmet();
        // The whole main-hand stack becomes the helmet, and the old helmet, which may be empty,
        // goes back into the hand.
        inventory.setHelmet(hand.clone());
        inventory.setItemInMainHand(oldHelmet);
        plugin.msg(player, "perk-hat-ok");
    }

    private void feed(Player player) {
        if (!player.hasPermission("sydatec.bypass.cooldown")) {
            long cooldown = plugin.getConfig().getLong("perks.feed-cooldown-seconds", 300) * 1000L;
            long now = System.currentTimeMillis();
            Long last = lastFeed.get(player.getUniqueId());
            if (last != null && now - last < cooldown) {
                // Rounds the wait up to whole seconds: 1 ms left shows 1, 1000 ms shows 1, 1001 ms
                // shows 2.
                plugin.msg(player, "cooldown", "seconds", String.valueOf((cooldown - (now - last) + 999) / 1000));
                return;
            }
            // Players with the bypass permission are never recorded, so they never hit the
            // cooldown.
            lastFeed.put(player.getUniqueId(), now);
        }
        player.setFoodLevel(20);
        player.setSaturation(20f);
        plugin.msg(player, "perk-feed");
    }

    private void nightVision(Player player) {
        if (player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) {
            player.removePotionEffect(PotionEffectType.NIGHT_VISION);
            plugin.msg(player, "perk-nv-off");
        } else {
            // Infinite duration at level 0, not ambient, with no particles and the HUD icon shown;
            // it stays until toggled off.
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, PotionEffect.INFINITE_DURATION, 0, false, false, true));
            plugin.msg(player, "perk-nv-on");
        }
    }
}
