// Stand-in server: the console (start of the runnable jar, and the verbs tests run through exec).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Team;

public final class Console {
    private final StandinServer server;
    private final Map<PlayerImpl, PermissionAttachment> consolePerms = new HashMap<>();

    public Console(StandinServer server) {
        this.server = server;
        server.finishStartup();
    }

    /** java -jar paper-standin-1.0.jar [--voicechat], in a folder holding plugins/. */
    public static void main(String[] args) throws Exception {
        StandinServer server = StandinServer.start(new File("").getAbsoluteFile(), Arrays.asList(args).contains("--voicechat"), System.out);
        server.loadPlugins();
        Console console = new Console(server);
        BlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
        Thread ticker = new Thread(() -> {
            long next = System.nanoTime();
            while (!server.isStopped()) {
                for (Runnable r; (r = lines.poll()) != null; ) r.run();
                server.tick();
                next += 50_000_000L;
                long sleep = next - System.nanoTime();
                if (sleep > 0) {
                    try {
                        Runnable r = lines.poll(sleep, TimeUnit.NANOSECONDS);
                        if (r != null) r.run();
                    } catch (InterruptedException e) {
                        return;
                    }
                } else {
                    next = System.nanoTime();
                }
            }
        }, "Server thread");
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            String l = line.trim();
            if (l.startsWith("wait ")) {
                server.print("> " + l);
                Thread.sleep((long) (Double.parseDouble(l.substring(5).trim()) * 1000));
                continue;
            }
            CompletableFuture<Void> done = new CompletableFuture<>();
            lines.add(() -> {
                try {
                    console.exec(l);
                } finally {
                    done.complete(null);
                }
            });
            done.join();
        }
        if (!server.isStopped()) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            lines.add(() -> { console.exec("stop"); done.complete(null); });
            done.join();
        }
        ticker.join();
        System.exit(0);
    }

    private void say(String text) { server.print("[Console] " + text); }

    private PlayerImpl player(String name) {
        PlayerImpl p = (PlayerImpl) server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private WorldImpl world(String name) {
        WorldImpl w = server.world(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private static int i(String s) { return Integer.parseInt(s); }
    private static double d(String s) { return Double.parseDouble(s); }

    /** Runs one console line. */
    public void exec(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        server.print("> " + line);
        String[] t = line.split(" +");
        try {
            run(line, t);
        } catch (IndexOutOfBoundsException e) {
            say("missing arguments for " + t[0]);
        } catch (RuntimeException e) {
            say("error: " + e.getMessage());
        }
    }

    private void run(String line, String[] t) {
        if (line.startsWith("/")) {
            server.dispatch(server.console(), line.substring(1));
            return;
        }
        switch (t[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(t[1], t.length > 2 && t[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(t[1]));
            case "menu" -> menu(player(t[1]));
            case "click" -> click(player(t[1]), i(t[2]), t.length > 3 && t[3].equalsIgnoreCase("shift"), t.length > 3 && t[3].equalsIgnoreCase("right"));
            case "drag" -> drag(player(t[1]), i(t[2]));
            case "close" -> player(t[1]).closeInventory();
            case "give" -> {
                PlayerImpl p = player(t[1]);
                ItemStack item = item(t, 2);
                Map<Integer, ItemStack> left = p.getInventory().addItem(item);
                say("gave " + p.getName() + " " + describe(item) + (left.isEmpty() ? "" : " (" + left.get(0).getAmount() + " did not fit)"));
            }
            case "hand" -> {
                PlayerImpl p = player(t[1]);
                ItemStack item = item(t, 2);
                p.getInventory().setItemInMainHand(item);
                say(p.getName() + " holds " + describe(item));
            }
            case "inv" -> inv(player(t[1]));
            case "info" -> info(player(t[1]));
            case "where" -> say(player(t[1]).getName() + " is at " + player(t[1]).where());
            case "tp" -> {
                PlayerImpl p = player(t[1]);
                p.setLocation(new Location(world(t[2]), d(t[3]), d(t[4]), d(t[5])));
                say(p.getName() + " is at " + p.where());
            }
            case "move" -> {
                PlayerImpl p = player(t[1]);
                p.setLocation(p.getLocation().add(d(t[2]), d(t[3]), d(t[4])));
                say(p.getName() + " is at " + p.where());
            }
            case "break" -> breakBlock(player(t[1]), i(t[2]), i(t[3]), i(t[4]));
            case "place" -> place(player(t[1]), i(t[2]), i(t[3]), i(t[4]));
            case "setblock" -> {
                Block b = world(t[1]).getBlockAt(i(t[2]), i(t[3]), i(t[4]));
                b.setBlockData(BlockImpl.Data.parse(t[5]), false);
                say("set " + t[1] + " " + t[2] + " " + t[3] + " " + t[4] + " to " + b.getBlockData().getAsString());
            }
            case "block" -> block(world(t[1]), i(t[2]), i(t[3]), i(t[4]));
            case "sign" -> sign(player(t[1]), i(t[2]), i(t[3]), i(t[4]), line.split(" +", 6).length > 5 ? line.split(" +", 6)[5] : "");
            case "hit" -> hit(player(t[1]), player(t[2]), t.length > 3 && t[3].equalsIgnoreCase("arrow"));
            case "kill" -> player(t[1]).die(t.length > 2 ? player(t[2]) : null);
            case "respawn" -> {
                PlayerImpl p = player(t[1]);
                PlayerRespawnEvent e = new PlayerRespawnEvent(p, server.world("world").spawn(), false, false);
                server.callEvent(e);
                p.respawn(e.getRespawnLocation());
                say(p.getName() + " respawned at " + p.where());
            }
            case "leftclick", "rightclick" -> interact(player(t[1]), t[0].toLowerCase(Locale.ROOT).startsWith("left"), t);
            case "mob" -> mob(world(t[1]), d(t[2]), d(t[3]), d(t[4]), t.length > 5 ? EntityType.valueOf(t[5].toUpperCase(Locale.ROOT)) : EntityType.ZOMBIE);
            case "gamemode" -> {
                PlayerImpl p = player(t[1]);
                p.setGameMode(GameMode.valueOf(t[2].toUpperCase(Locale.ROOT)));
                say(p.getName() + " is in " + p.getGameMode().name().toLowerCase(Locale.ROOT) + " mode");
            }
            case "op", "deop" -> {
                PlayerImpl p = player(t[1]);
                p.setOp(t[0].equalsIgnoreCase("op"));
                say(p.getName() + (p.isOp() ? " is op" : " is not op"));
            }
            case "perm" -> {
                PlayerImpl p = player(t[1]);
                if (t.length > 3) consolePerms.computeIfAbsent(p, k -> p.addAttachment(null)).setPermission(t[2], Boolean.parseBoolean(t[3]));
                say(p.getName() + " " + t[2] + ": " + p.hasPermission(t[2]));
            }
            case "stat" -> {
                PlayerImpl p = player(t[1]);
                Statistic s = Statistic.valueOf(t[2].toUpperCase(Locale.ROOT));
                p.setStatistic(s, i(t[3]));
                say(p.getName() + " " + s + " = " + p.getStatistic(s));
            }
            case "sidebar" -> {
                List<String> lines = ((ScoreboardImpl) player(t[1]).getScoreboard()).sidebar();
                if (lines.isEmpty()) say(t[1] + " has no sidebar");
                else for (String l : lines) say("| " + l);
            }
            case "tab" -> tab();
            case "voice" -> {
                PlayerImpl p = player(t[1]);
                VoiceChat vc = server.voiceChat();
                say(vc == null ? "voice chat is not loaded" : p.getName() + " is " + (vc.isMuted(p.getUniqueId()) ? "muted" : "unmuted"));
            }
            case "complete" -> {
                String rest = line.split(" +", 3)[2];
                say("completions: " + server.complete(t[1].equalsIgnoreCase("console") ? server.console() : player(t[1]), rest.startsWith("/") ? rest.substring(1) : rest));
            }
            case "wait" -> {
                long ticks = Math.round(d(t[1]) * 20);
                for (long n = 0; n < ticks; n++) server.tick();
            }
            case "stop" -> server.stop();
            default -> {
                PlayerImpl p = (PlayerImpl) server.getPlayerExact(t[0]);
                if (p == null) {
                    say("unknown verb or player: " + t[0]);
                    return;
                }
                String rest = line.substring(t[0].length()).trim();
                if (rest.startsWith("/")) server.dispatch(p, rest.substring(1));
                else server.chat(p, rest);
            }
        }
    }

    // ---- items ----

    /** material [amount] [ench:level,...] from t[from]. */
    private static ItemStack item(String[] t, int from) {
        Material m = Material.matchMaterial(t[from]);
        if (m == null) throw new IllegalArgumentException("unknown material " + t[from]);
        ItemStack item = new ItemStack(m, t.length > from + 1 ? i(t[from + 1]) : 1);
        if (t.length > from + 2 && !m.isAir()) {
            ItemMeta meta = item.getItemMeta();
            for (String e : t[from + 2].split(",")) {
                String[] kv = e.split(":");
                Enchantment ench = Enchantment.getByKey(NamespacedKey.minecraft(kv[0].toLowerCase(Locale.ROOT)));
                if (ench == null) throw new IllegalArgumentException("unknown enchantment " + kv[0]);
                int level = kv.length > 1 ? i(kv[1]) : 1;
                if (meta instanceof EnchantmentStorageMeta book) book.addStoredEnchant(ench, level, true);
                else meta.addEnchant(ench, level, true);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /** MATERIAL xAMOUNT "name" lore1 | lore2 [enchantments]. */
    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) sb.append(" \"").append(Sender.plain(meta.displayName())).append('"');
            if (meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                for (Component c : meta.lore()) lore.add(Sender.plain(c));
                sb.append(' ').append(String.join(" | ", lore));
            }
            if (meta.hasEnchants()) sb.append(" ").append(enchants(meta.getEnchants()));
            if (meta instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()) sb.append(" stored").append(enchants(book.getStoredEnchants()));
        }
        return sb.toString();
    }

    private static String enchants(Map<Enchantment, Integer> map) {
        List<String> list = new ArrayList<>();
        map.forEach((e, l) -> list.add(e.getKey().getKey() + ":" + l));
        return "[" + String.join(",", list) + "]";
    }

    private void inv(PlayerImpl p) {
        say(p.getName() + "'s inventory:");
        Inventory inv = p.getInventory();
        for (int s = 0; s < inv.getSize(); s++) {
            ItemStack it = inv.getItem(s);
            if (it != null) say("  " + s + (s == 0 ? " (hand)" : s == 39 ? " (helmet)" : "") + ": " + describe(it));
        }
        Inventory ender = p.getEnderChest();
        for (int s = 0; s < ender.getSize(); s++) {
            ItemStack it = ender.getItem(s);
            if (it != null) say("  ender " + s + ": " + describe(it));
        }
    }

    private void info(PlayerImpl p) {
        List<String> fx = new ArrayList<>();
        for (PotionEffect e : p.getActivePotionEffects()) fx.add(e.getType() + (e.isInfinite() ? "" : " " + e.getDuration() + "t"));
        say(String.format(Locale.ROOT, "%s: %s, op %s, health %.1f, food %d, saturation %.1f, effects %s, play %d ticks, kills %d, deaths %d",
                p.getName(), p.getGameMode().name().toLowerCase(Locale.ROOT), p.isOp(), p.getHealth(), p.getFoodLevel(), p.getSaturation(), fx,
                p.getStatistic(Statistic.PLAY_ONE_MINUTE), p.getStatistic(Statistic.PLAYER_KILLS), p.getStatistic(Statistic.DEATHS)));
    }

    // ---- menus ----

    private InventoryImpl.View view(PlayerImpl p) {
        if (p.openView == null) throw new IllegalArgumentException(p.getName() + " has no menu open");
        return p.openView;
    }

    private void menu(PlayerImpl p) {
        if (p.openView == null) {
            say(p.getName() + " has no menu open");
            return;
        }
        Inventory top = p.openView.getTopInventory();
        say(Sender.plain(((InventoryImpl) top).title) + " (" + top.getSize() + " slots)");
        for (int s = 0; s < top.getSize(); s++) {
            ItemStack it = top.getItem(s);
            if (it != null) say("  " + s + ": " + describe(it));
        }
        if (p.openView.getCursor() != null) say("  cursor: " + describe(p.openView.getCursor()));
    }

    /** Raw slot → [inventory, slot]: the top first, then the player's main slots 9-35 and hot bar 0-8. */
    private static Object[] slot(InventoryImpl.View v, int raw) {
        int top = v.getTopInventory().getSize();
        if (raw < top) return new Object[] {v.getTopInventory(), raw};
        int r = raw - top;
        if (r >= 36) throw new IllegalArgumentException("no slot " + raw);
        return new Object[] {v.getBottomInventory(), r < 27 ? r + 9 : r - 27};
    }

    private void click(PlayerImpl p, int raw, boolean shift, boolean right) {
        InventoryImpl.View v = view(p);
        Object[] at = slot(v, raw);
        Inventory inv = (Inventory) at[0];
        int s = (int) at[1];
        InventoryClickEvent e = new InventoryClickEvent(v, inv, s, shift);
        server.callEvent(e);
        if (e.isCancelled()) {
            say("click on slot " + raw + " cancelled");
            return;
        }
        if (p.openView != v) {
            say("click on slot " + raw + " done");
            return;
        }
        ItemStack item = inv.getItem(s);
        ItemStack cursor = v.getCursor();
        if (shift) {
            if (item != null) {
                Map<Integer, ItemStack> left = (inv == v.getTopInventory() ? v.getBottomInventory() : v.getTopInventory()).addItem(item.clone());
                inv.setItem(s, left.isEmpty() ? null : left.get(0));
            }
        } else if (cursor == null) {
            if (item != null) {
                int take = right ? (item.getAmount() + 1) / 2 : item.getAmount();
                ItemStack picked = item.clone();
                picked.setAmount(take);
                item.setAmount(item.getAmount() - take);
                inv.setItem(s, item);
                v.setCursor(picked);
            }
        } else if (item == null || item.isSimilar(cursor)) {
            int have = item == null ? 0 : item.getAmount();
            int move = Math.min(right ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
            ItemStack placed = cursor.clone();
            placed.setAmount(have + move);
            inv.setItem(s, placed);
            cursor.setAmount(cursor.getAmount() - move);
            v.setCursor(cursor.getAmount() > 0 ? cursor : null);
        } else {
            inv.setItem(s, cursor);
            v.setCursor(item);
        }
        say("click on slot " + raw + " done" + (v.getCursor() != null ? ", cursor: " + describe(v.getCursor()) : ""));
    }

    private void drag(PlayerImpl p, int raw) {
        InventoryImpl.View v = view(p);
        // The drag event is built from the view alone and always targets one slot, which gets as
        // much of the cursor stack as fits, unlike the game, where a left drag spreads the cursor
        // evenly over every slot it crosses and the event lists those slots.
        InventoryDragEvent e = new InventoryDragEvent(v);
        server.callEvent(e);
        if (e.isCancelled()) {
            say("drag to slot " + raw + " cancelled");
            return;
        }
        Object[] at = slot(v, raw);
        Inventory inv = (Inventory) at[0];
        int s = (int) at[1];
        ItemStack cursor = v.getCursor();
        ItemStack item = inv.getItem(s);
        if (cursor != null && (item == null || item.isSimilar(cursor))) {
            int have = item == null ? 0 : item.getAmount();
            int move = Math.min(cursor.getAmount(), cursor.getMaxStackSize() - have);
            ItemStack placed = cursor.clone();
            placed.setAmount(have + move);
            inv.setItem(s, placed);
            cursor.setAmount(cursor.getAmount() - move);
            v.setCursor(cursor.getAmount() > 0 ? cursor : null);
        }
        say("drag to slot " + raw + " done");
    }

    // ---- blocks ----

    private void breakBlock(PlayerImpl p, int x, int y, int z) {
        BlockImpl b = (BlockImpl) p.getWorld().getBlockAt(x, y, z);
        Material type = b.getType();
        if (type.isAir() || b.isLiquid()) {
            say("nothing to break at " + x + " " + y + " " + z);
            return;
        }
        if ((type == Material.BEDROCK || type == Material.BARRIER) && p.getGameMode() != GameMode.CREATIVE) {
            say(type + " cannot be broken");
            return;
        }
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        server.callEvent(e);
        if (e.isCancelled()) {
            say("break of " + type + " cancelled");
            return;
        }
        List<ItemStack> drops = b.drops(p.getInventory().getItemInMainHand());
        if (!e.isDropItems() || p.getGameMode() == GameMode.CREATIVE) {
            InventoryImpl chest = b.world.chestAt(x, y, z);
            drops = new ArrayList<>();
            if (chest != null) for (ItemStack it : chest.getContents()) if (it != null) drops.add(it);
        }
        b.setType(Material.AIR, true);
        say(p.getName() + " broke " + type + " at " + x + " " + y + " " + z);
        Location at = b.getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack it : drops) b.world.dropItemNaturally(at, it);
    }

    private void place(PlayerImpl p, int x, int y, int z) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        Material type = hand.getType();
        if (type.isAir() || type.ordinal() > Material.PLAYER_HEAD.ordinal()) {
            say(p.getName() + " holds no block");
            return;
        }
        BlockImpl b = (BlockImpl) p.getWorld().getBlockAt(x, y, z);
        if (!b.getType().isAir() && !b.isLiquid()) {
            say("the space at " + x + " " + y + " " + z + " is taken by " + b.getType());
            return;
        }
        BlockImpl.Data before = (BlockImpl.Data) b.getBlockData();
        b.setType(type, true);
        BlockPlaceEvent e = new BlockPlaceEvent(b, hand, p);
        server.callEvent(e);
        if (e.isCancelled()) {
            b.setBlockData(before, false);
            say("placing " + type + " cancelled");
            return;
        }
        if (p.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
        say(p.getName() + " placed " + type + " at " + x + " " + y + " " + z);
    }

    private void block(WorldImpl w, int x, int y, int z) {
        BlockImpl b = (BlockImpl) w.getBlockAt(x, y, z);
        StringBuilder sb = new StringBuilder(w.getName() + " " + x + " " + y + " " + z + ": " + b.getType() + " " + b.getBlockData().getAsString());
        EntityType spawned = w.spawnerTypes.get(b.key());
        if (b.getType() == Material.SPAWNER) sb.append(" spawns ").append(spawned);
        List<String> sign = w.signs.get(b.key());
        if (sign != null) sb.append(" text ").append(String.join(" | ", sign));
        say(sb.toString());
        InventoryImpl chest = w.chestAt(x, y, z);
        if (chest != null) {
            for (int s = 0; s < chest.getSize(); s++) {
                ItemStack it = chest.getItem(s);
                if (it != null) say("  " + s + ": " + describe(it));
            }
        }
    }

    private void sign(PlayerImpl p, int x, int y, int z, String text) {
        BlockImpl b = (BlockImpl) p.getWorld().getBlockAt(x, y, z);
        b.setType(Material.OAK_SIGN, true);
        List<Component> lines = new ArrayList<>();
        String[] parts = text.split("\\|", -1);
        for (int n = 0; n < 4; n++) lines.add(Component.text(n < parts.length ? parts[n] : ""));
        SignChangeEvent e = new SignChangeEvent(b, p, lines);
        server.callEvent(e);
        if (e.isCancelled()) {
            say("sign edit cancelled");
            return;
        }
        if (b.getType() != Material.OAK_SIGN) {
            say("the sign is gone");
            return;
        }
        List<String> plain = new ArrayList<>();
        for (Component c : e.lines()) plain.add(Sender.plain(c));
        b.world.signs.put(b.key(), plain);
        say("sign at " + x + " " + y + " " + z + ": " + String.join(" | ", plain));
    }

    // ---- fights and mobs ----

    private void hit(PlayerImpl attacker, PlayerImpl victim, boolean arrow) {
        Entity damager = arrow ? new EntityImpl.ArrowImpl(attacker.getEyeLocation(), attacker) : attacker;
        // Damage starts at a fixed 1.0 for a punch and for an arrow alike, and after the event it
        // is taken straight off health with no armour, enchantment or invulnerability time, unlike
        // Paper, where the weapon or the arrow's speed sets the damage and armour lowers what is
        // lost.
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(damager, victim, arrow ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, 1.0);
        server.callEvent(e);
        if (e.isCancelled()) {
            say("hit on " + victim.getName() + " cancelled");
            return;
        }
        victim.lastAttacker = attacker;
        say(attacker.getName() + " hit " + victim.getName() + (arrow ? " with an arrow" : "")
                + String.format(Locale.ROOT, " (health %.1f)", Math.max(0, victim.getHealth() - e.getDamage())));
        victim.setHealth(Math.max(0, victim.getHealth() - e.getDamage()));
    }

    private void interact(PlayerImpl p, boolean left, String[] t) {
        boolean air = t[2].equalsIgnoreCase("air");
        Block clicked = air ? null : p.getWorld().getBlockAt(i(t[2]), i(t[3]), i(t[4]));
        int timesAt = air ? 3 : 5;
        int times = t.length > timesAt ? i(t[timesAt]) : 1;
        Action action = left ? (air ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK) : (air ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK);
        int cancelled = 0;
        for (int n = 0; n < times; n++) {
            // The held item is always read from slot 0, so another selected hot-bar slot is never
            // used, unlike Paper, where the main hand follows whichever hot-bar slot is selected.
            ItemStack hand = p.getInventory().getItem(0);
            PlayerInteractEvent e = new PlayerInteractEvent(p, action, hand, clicked, EquipmentSlot.HAND);
            server.callEvent(e);
            if (e.isCancelled()) cancelled++;
        }
        say(p.getName() + " " + action + " x" + times + (cancelled > 0 ? " (" + cancelled + " cancelled)" : ""));
        if (action == Action.RIGHT_CLICK_BLOCK && cancelled < times) {
            if (clicked.getType() == Material.CHEST) p.openInventory(((BlockImpl) clicked).world.chestAt(clicked.getX(), clicked.getY(), clicked.getZ()));
            else if (clicked.getType() == Material.ENDER_CHEST) p.openInventory(p.getEnderChest());
        }
    }

    private void mob(WorldImpl w, double x, double y, double z, EntityType type) {
        EntityImpl mob = EntityImpl.mob(type, new Location(w, x, y, z));
        // Mobs made from this console always report the NATURAL spawn reason to listeners, whereas
        // Paper reports COMMAND for a mob summoned from its console.
        CreatureSpawnEvent e = new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.NATURAL);
        server.callEvent(e);
        if (e.isCancelled()) {
            say("spawn of " + type + " cancelled");
            return;
        }
        w.entities.add(mob);
        say(String.format(Locale.ROOT, "spawned %s at %s %.1f %.1f %.1f", type, w.getName(), x, y, z));
    }

    private void tab() {
        for (PlayerImpl p : server.online()) {
            Team team = p.getScoreboard().getEntryTeam(p.getName());
            NamedTextColor color = team == null ? null : team.color();
            say(p.getName() + ": \"" + Sender.plain(p.playerListName()) + "\""
                    + (team == null ? "" : " team " + team.getName() + " prefix \"" + Sender.plain(team.prefix()) + "\" colour " + color));
        }
    }
}
