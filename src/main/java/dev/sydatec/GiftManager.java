package dev.sydatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Gift targets (gifter → recipient, with an expiry) and a per-recipient mailbox of gifted items
 * that could not be delivered straight away. The mailbox is persisted to gifts.yml and collected
 * with /gifts.
 */
public final class GiftManager {
    private final SydaTec plugin;
    private final File file;

    /**
     * expiresAt is in epoch milliseconds. The target counts as expired once the current time
     * reaches it.
     */
    public record GiftTarget(UUID recipient, String recipientName, long expiresAt) {}

    /** gifter → target info. */
    private final Map<UUID, GiftTarget> targets = new HashMap<>();
    /** recipient → gifted items waiting to be claimed with /gifts. */
    private final Map<UUID, List<ItemStack>> mailbox = new HashMap<>();

    /** Save sequence number, incremented for every save request. */
    private final AtomicLong saveCounter = new AtomicLong();
    /** Serializes the disk write + its staleness re-check (see save()). */
    private final Object writeLock = new Object();
    /** Highest sequence number actually written to disk — guarded by writeLock. Safe to start at
     *  0: any real save has seq >= 1, so its first save can always commit. */
    private long lastWritten = 0;

    public GiftManager(SydaTec plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "gifts.yml");
        load();
    }

    /**
     * Loading skips bad data in two ways. A key that is not a UUID drops that whole entry. An item
     * that won't decode drops only that item. A recipient left with no readable items gets no
     * mailbox entry.
     */
    private void load() {
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sect = yml.getConfigurationSection("mailbox");
        if (sect == null) return;
        for (String key : sect.getKeys(false)) {
            try {
                UUID recipient = UUID.fromString(key); // throws IllegalArgumentException for a bad key
                List<ItemStack> items = new ArrayList<>();
                for (String encoded : sect.getStringList(key)) {
                    try {
                        items.add(ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded)));
                    } catch (Exception ex) {
                        plugin.getLogger().warning("Skipping unreadable gift item for " + key + ": " + ex.getMessage());
                    }
                }
                if (!items.isEmpty()) mailbox.put(recipient, items);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Skipping bad gift mailbox entry: " + key);
            }
        }
    }

    /** Atomic + staleness-guarded write: the mailbox is snapshotted on the calling thread, and an
     *  older snapshot never overwrites a newer one. {@code async=true} runs the disk write off-thread. */
    public void save(boolean async) {
        // The mailbox is a plain HashMap, so it is serialized to a string here on the calling
        // thread. The async write then only touches this immutable snapshot.
        YamlConfiguration yml = new YamlConfiguration();
        mailbox.forEach((id, items) -> {
            // Empty lists are left out, so a recipient who has claimed everything disappears from
            // the file.
            if (items.isEmpty()) return;
            List<String> enc = new ArrayList<>(items.size());
            for (ItemStack it : items) enc.add(Base64.getEncoder().encodeToString(it.serializeAsBytes()));
            yml.set("mailbox." + id, enc);
        });
        String data = yml.saveToString();
        // The sequence number is taken after the snapshot, on the same thread, so a higher number
        // always means a newer snapshot.
        long mySeq = saveCounter.incrementAndGet();
        Runnable doSave = () -> {
            synchronized (writeLock) {
                // An async write that runs late is dropped if a newer snapshot already reached
                // disk. An equal number cannot occur, because each save gets a fresh number.
                if (mySeq < lastWritten) return; // stale — a newer state is already on disk
                try {
                    plugin.getDataFolder().mkdirs();
                    Path target = file.toPath();
                    // The data is written in full to a sibling temp file and then moved over
                    // gifts.yml. A crash mid-write leaves the old file intact rather than a
                    // partial one.
                    Path tmp = target.resolveSibling("gifts.yml.tmp");
                    Files.writeString(tmp, data);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    // This is advanced only after a successful move. If a write fails, an older
                    // pending snapshot can still commit afterwards.
                    lastWritten = mySeq;
                } catch (IOException ex) {
                    plugin.getLogger().severe("Could not save gifts.yml: " + ex.getMessage());
                }
            }
        };
        if (async) Bukkit.getScheduler().runTaskAsynchronously(plugin, doSave);
        else doSave.run();
    }

    /** Saves the mailbox synchronously. */
    public void shutdown() { save(false); }

    // ----- target management -----

    /** Toggle a gift target. Returns the target now active, or null if toggled off. */
    public GiftTarget toggleTarget(Player gifter, OfflinePlayer recipient) {
        // A self-target returns null, the same as toggling off.
        if (recipient.getUniqueId().equals(gifter.getUniqueId())) return null;
        GiftTarget existing = activeTarget(gifter.getUniqueId());
        // Naming the current recipient again clears the target. Naming a different one replaces it
        // and restarts the timer.
        if (existing != null && existing.recipient().equals(recipient.getUniqueId())) {
            targets.remove(gifter.getUniqueId());
            return null;
        }
        long minutes = plugin.getConfig().getLong("gift.target-duration-minutes", 5);
        // An offline player who never joined may have no name.
        String name = recipient.getName() != null ? recipient.getName() : "Unknown";
        GiftTarget t = new GiftTarget(recipient.getUniqueId(), name,
                System.currentTimeMillis() + minutes * 60_000L);
        targets.put(gifter.getUniqueId(), t);
        return t;
    }

    public void clearTarget(UUID gifter) { targets.remove(gifter); }

    /** Active (non-expired) target, or null. Lazily removes an expired entry. */
    public GiftTarget activeTarget(UUID gifter) {
        GiftTarget t = targets.get(gifter);
        if (t == null) return null;
        if (System.currentTimeMillis() >= t.expiresAt()) {
            targets.remove(gifter);
            return null;
        }
        return t;
    }

    // ----- delivery -----

    /**
     * Deliver a gift to the recipient: straight into the inventory when online, otherwise (or for
     * whatever doesn't fit) into the mailbox. {@code itemLabel} is the item name shown in the
     * notification.
     */
    public void deliver(UUID recipientId, String recipientName, ItemStack item, Player gifter, String itemLabel) {
        Player online = Bukkit.getPlayer(recipientId);
        if (online != null && online.isOnline()) {
            // A clone goes in, so the caller's stack is not touched, and item.getAmount() below
            // still reports the full gifted amount.
            Map<Integer, ItemStack> overflow = online.getInventory().addItem(item.clone());
            if (overflow.isEmpty()) {
                plugin.msg(online, "gift-received", "player", gifter.getName(),
                        "amount", String.valueOf(item.getAmount()), "item", itemLabel);
            } else {
                // Only the part that did not fit is queued. The message still quotes the full
                // amount.
                overflow.values().forEach(rem -> queue(recipientId, rem));
                save(true);
                plugin.msg(online, "gift-received-queued", "player", gifter.getName(),
                        "amount", String.valueOf(item.getAmount()), "item", itemLabel);
            }
            return;
        }
        queue(recipientId, item.clone());
        save(true);
    }

    private void queue(UUID recipientId, ItemStack item) {
        // Once a recipient holds max stacks, any further items are discarded rather than queued.
        int max = plugin.getConfig().getInt("gift.max-mailbox-items", 200);
        List<ItemStack> list = mailbox.computeIfAbsent(recipientId, k -> new ArrayList<>());
        if (list.size() < max) list.add(item);
    }

    /**
     * This counts queued stacks, not item amounts.
     */
    public int pendingCount(UUID recipientId) {
        List<ItemStack> l = mailbox.get(recipientId);
        return l == null ? 0 : l.size();
    }

    /** Claim all mailbox items into the player's inventory; leaves overflow queued. Returns count claimed. */
    public int claim(Player player) {
        // Items are claimed in queue order. Claiming stops at the first stack that does not fit
        // completely, so the order is kept for the next /gifts.
        List<ItemStack> list = mailbox.get(player.getUniqueId());
        if (list == null || list.isEmpty()) return 0;
        int claimed = 0;
        Iterator<ItemStack> it = list.iterator();
        while (it.hasNext()) {
            ItemStack item = it.next();
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            if (leftover.isEmpty()) {
                it.remove();
                claimed++;
            } else {
                break; // full — leave this and the rest queued
            }
        }
        // The empty list is dropped, so pendingCount reads 0 and save leaves the recipient out.
        if (list.isEmpty()) mailbox.remove(player.getUniqueId());
        // Nothing is written when nothing was claimed.
        if (claimed > 0) save(true);
        return claimed;
    }
}
