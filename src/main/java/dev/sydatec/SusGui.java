/*
 * Shows flagged players from SusManager in a paged 54-slot menu with an online-only filter, and
 * acts on clicks: a plain click sends the suspect's info to chat and a shift-click teleports the
 * viewer to an online suspect. Each draw builds a fresh Holder recording the page, the filter and
 * which player each slot shows; onClick reads it and calls open again for paging, filtering and
 * refresh. The flagged list is read and filtered again on every open.
 */
package dev.sydatec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The /sus menu: flagged players, latest flag first; click for info, shift-click to teleport. */
public final class SusGui implements Listener {

    /**
     * Suspect slots 0 to 44; the bottom row holds the controls.
     */
    private static final int PAGE_SIZE = 45;

    private final SydaTec plugin;
    private final SusManager sus;

    public SusGui(SydaTec plugin, SusManager sus) {
        this.plugin = plugin;
        this.sus = sus;
    }

    private static final class Holder implements InventoryHolder {
        int page;
        boolean onlineOnly;
        /**
         * Slot to suspect id, so a click looks the suspect up again rather than trusting what was
         * drawn.
         */
        final Map<Integer, UUID> slots = new HashMap<>();
        Inventory inventory;

        @Override
        public Inventory getInventory() { return inventory; }
    }

    /** Opens a page of suspects; with onlineOnly, only those currently online are shown. */
    public void open(Player viewer, int page, boolean onlineOnly) {
        // Order comes from flagged(); the filter only drops offline players and keeps that order.
        List<SusManager.Suspect> all = sus.flagged().stream()
                .filter(s -> !onlineOnly || Bukkit.getPlayer(s.id()) != null).toList();
        // Ceiling division with at least one page, so an empty list still shows page 1 of 1.
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamping keeps the paging clicks in range at either end: page -1 opens the first page
        // and one past the last reopens the last.
        int current = Math.max(0, Math.min(page, pages - 1));

        Holder holder = new Holder();
        holder.page = current;
        holder.onlineOnly = onlineOnly;
        holder.inventory = Bukkit.createInventory(holder, 54, SydaTec.mm("<red><bold>Suspects"));
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta pm = pane.getItemMeta();
        pm.displayName(Component.space());
        pane.setItemMeta(pm);
        for (int i = 45; i < 54; i++) holder.inventory.setItem(i, pane);

        int start = current * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < all.size(); i++) {
            SusManager.Suspect s = all.get(start + i);
            SusManager.Flag latest = s.latest();
            boolean online = Bukkit.getPlayer(s.id()) != null;
            // Names and check text are escaped before being parsed as MiniMessage; an offline
            // suspect gets an empty last lore line in place of the teleport hint.
            holder.inventory.setItem(i, button(Material.PLAYER_HEAD, "<red>" + SydaTec.escape(s.name()),
                    "<gray>Flags: <white>" + s.flags().size(),
                    "<gray>Latest: <white>" + SydaTec.escape(latest.check())
                            + (latest.fromStash() ? " <dark_red>(decoy stash)" : ""),
                    "<gray>Online: " + (online ? "<green>yes" : "<red>no"),
                    "",
                    "<yellow>Click for info",
                    online ? "<yellow>Shift-click to teleport" : ""));
            holder.slots.put(i, s.id());
        }

        // Arrows are drawn only where another page exists; otherwise the bar keeps its pane.
        if (current > 0) holder.inventory.setItem(45, button(Material.ARROW, "<yellow>Previous page"));
        holder.inventory.setItem(47, button(onlineOnly ? Material.LIME_CONCRETE : Material.RED_CONCRETE,
                "<gold>Online only: " + (onlineOnly ? "<green>ON" : "<red>OFF"), "<yellow>Click to toggle"));
        holder.inventory.setItem(49, button(Material.PAPER,
                "<gray>Page <white>" + (current + 1) + "<gray>/<white>" + pages,
                "<gray>" + all.size() + " suspects", "", "<yellow>Click to refresh"));
        if (current < pages - 1) holder.inventory.setItem(53, button(Material.ARROW, "<yellow>Next page"));

        viewer.openInventory(holder.inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof Holder holder)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player player)) return;
        if (e.getClickedInventory() != top) return;
        int slot = e.getSlot();
        if (slot < PAGE_SIZE) {
            UUID id = holder.slots.get(slot);
            // If get no longer returns the suspect, the click does nothing.
            SusManager.Suspect s = id == null ? null : sus.get(id);
            if (s == null) return;
            // The menu is closed so the chat reply can be read.
            player.closeInventory();
            if (!e.isShiftClick()) {
                sus.sendInfo(player, id, s.name());
                return;
            }
            // Online state is checked again at click time, since the lore was fixed when the page
            // was drawn.
            Player online = Bukkit.getPlayer(id);
            if (online == null) {
                plugin.msg(player, "sus-offline", "player", s.name());
                return;
            }
            // teleportAsync moves the viewer without waiting, so the confirmation is sent straight
            // away.
            player.teleportAsync(online.getLocation());
            plugin.msg(player, "sus-tp", "player", online.getName());
        } else switch (slot) {
            // On page 0 this slot holds a pane, and open clamps -1 back to 0, redrawing the first
            // page.
            case 45 -> open(player, holder.page - 1, holder.onlineOnly);
            // Switching the filter restarts at the first page.
            case 47 -> open(player, 0, !holder.onlineOnly);
            // Refresh redraws the same page from a freshly read list, clamped if the list shrank.
            case 49 -> open(player, holder.page, holder.onlineOnly);
            case 53 -> open(player, holder.page + 1, holder.onlineOnly);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof Holder) e.setCancelled(true);
    }

    private static ItemStack button(Material material, String name, String... lore) {
        ItemStack it = new ItemStack(material);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(SydaTec.mm(name));
        if (lore.length > 0) meta.lore(Arrays.stream(lore).map(SydaTec::mm).toList());
        it.setItemMeta(meta);
        return it;
    }
}
