package dev.sydatec;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * SydaTec — the core toolkit plugin: wires up managers, commands and listeners.
 */
public final class SydaTec extends JavaPlugin implements Listener {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private EconomyManager economy;
    private RankManager ranks;
    private TeleportManager teleports;
    private ShopManager shop;
    private AuctionManager auctions;
    private AuctionGui auctionGui;
    private ScoreboardManager scoreboards;
    private SusManager sus;
    private SusGui susGui;
    private CheatDetector detector;
    private StashManager stashes;
    private MediaManager media;
    private ShardManager shards;
    private ShardShopGui shardShopGui;
    private SettingsGui settingsGui;
    private OrderManager orders;
    private SpawnerBreaker spawnerBreaker;
    private SignFilter signFilter;
    private ShardEarner shardEarner;
    private SpawnGuard spawnGuard;
    private ShardPickaxe shardPickaxe;
    private CombatManager combat;
    private ShardRedeemer shardRedeemer;
    private GiftManager gifts;
    private OrdersGui ordersGui;
    private NetworkManager network;
    private VoiceBridge voiceChat;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The bundled shop.yml and ranks.yml are copied only when absent, so edited copies are
        // kept.
        for (String resource : List.of("shop.yml", "ranks.yml")) {
            if (!new File(getDataFolder(), resource).exists()) {
                saveResource(resource, false);
            }
        }

        // All managers are built before any command or listener is wired, because executors and
        // handlers reach them through the accessors below.
        economy = new EconomyManager(this);
        ranks = new RankManager(this);
        teleports = new TeleportManager(this);
        shop = new ShopManager(this);
        auctions = new AuctionManager(this);
        auctionGui = new AuctionGui(this, auctions);
        scoreboards = new ScoreboardManager(this);
        sus = new SusManager(this);
        susGui = new SusGui(this, sus);
        detector = new CheatDetector(this);
        stashes = new StashManager(this);
        media = new MediaManager(this);
        shards = new ShardManager(this);
        shardShopGui = new ShardShopGui(this);
        settingsGui = new SettingsGui(this);
        orders = new OrderManager(this);
        spawnerBreaker = new SpawnerBreaker(this);
        signFilter = new SignFilter(this);
        shardEarner = new ShardEarner(this);
        spawnGuard = new SpawnGuard(this);
        shardPickaxe = new ShardPickaxe(this);
        combat = new CombatManager(this);
        shardRedeemer = new ShardRedeemer(this);
        gifts = new GiftManager(this);
        ordersGui = new OrdersGui(this);
        network = new NetworkManager(this);
        // This is null when voice chat is disabled or unavailable, and every use has to allow for
        // that.
        voiceChat = loadVoiceChat();

        // Command wiring.
        EconomyCommands ecoCmds = new EconomyCommands(this);
        for (String name : List.of("balance", "pay", "baltop", "eco")) bind(name, ecoCmds);

        TeleportCommands tpCmds = new TeleportCommands(this);
        for (String name : List.of("spawn", "setspawn", "rtp", "rtpqueue", "tpa", "tpaccept", "tpdeny", "tpauto", "tphere",
                "home", "sethome", "delhome", "homes")) {
            bind(name, tpCmds);
        }

        ShopCommands shopCmds = new ShopCommands(this);
        bind("shop", shopCmds);
        bind("sell", shopCmds);

        // Building PerkCommands reads daily.yml from disk during enable.
        PerkCommands perkCmds = new PerkCommands(this);
        for (String name : List.of("daily", "craft", "enderchest", "hat", "feed", "nv")) bind(name, perkCmds);

        bind("ah", new AuctionCommands(this, auctionGui));
        bind("rank", new RankCommands(this));
        bind("sus", new SusCommands(this, susGui));
        bind("spawnstash", new StashCommands(this));
        bind("media", new MediaCommands(this));
        ShardCommands shardCmds = new ShardCommands(this, shardShopGui);
        bind("shardshop", shardCmds);
        bind("shards", shardCmds);
        bind("settings", new CommandExecutor() {
            @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                if (sender instanceof Player player) settingsGui.open(player);
                else msg(sender, "players-only");
                return true;
            }
        });
        bind("orders", new OrderCommands(this, ordersGui));
        bind("server", new NetworkCommands(this));
        bind("rules", new RulesCommands(this));
        bind("worth", new WorthCommands(this));
        GiftCommands giftCmds = new GiftCommands(this);
        bind("gift", giftCmds);
        bind("gifts", giftCmds);

        // Registers this class's own join, quit and respawn handlers.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(ranks, this);
        getServer().getPluginManager().registerEvents(teleports, this);
        getServer().getPluginManager().registerEvents(shop, this);
        getServer().getPluginManager().registerEvents(auctionGui, this);
        getServer().getPluginManager().registerEvents(susGui, this);
        getServer().getPluginManager().registerEvents(detector, this);
        getServer().getPluginManager().registerEvents(stashes, this);
        getServer().getPluginManager().registerEvents(shardShopGui, this);
        getServer().getPluginManager().registerEvents(settingsGui, this);
        getServer().getPluginManager().registerEvents(spawnerBreaker, this);
        getServer().getPluginManager().registerEvents(signFilter, this);
        getServer().getPluginManager().registerEvents(shardEarner, this);
        getServer().getPluginManager().registerEvents(spawnGuard, this);
        getServer().getPluginManager().registerEvents(shardPickaxe, this);
        getServer().getPluginManager().registerEvents(combat, this);
        getServer().getPluginManager().registerEvents(shardRedeemer, this);
        getServer().getPluginManager().registerEvents(ordersGui, this);
        // The outgoing channel lets the plugin send proxy messages; incoming messages on the same
        // channel are handed to the network manager.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", network);

        // Players already online, for example after a plugin reload, get no join event, so ranks
        // are applied to them here.
        ranks.applyAll();
        scoreboards.start();
        shardEarner.start();
        combat.start();
        teleports.startRtpQueue();
        getLogger().info("SydaTec enabled.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because disable can run after a failed enable has left the
        // later managers unset.
        if (scoreboards != null) scoreboards.stop();
        if (shardEarner != null) shardEarner.stop();
        if (combat != null) combat.stop();
        if (teleports != null) teleports.stopRtpQueue();
        if (ranks != null) ranks.shutdown();
        if (stashes != null) stashes.shutdown();
        if (sus != null) sus.shutdown();
        if (auctions != null) auctions.shutdown();
        if (orders != null) orders.shutdown();
        if (gifts != null) gifts.shutdown();
        if (shards != null) shards.save(false);
        if (settingsGui != null) settingsGui.save();
        if (economy != null) economy.shutdown();
        if (voiceChat != null) voiceChat.unmuteAll();
    }

    /**
     * The Simple Voice Chat bridge is loaded reflectively, and only if Simple
     * Voice Chat is actually a loaded plugin — any failure while registering it
     * disables this one feature instead of breaking the whole plugin's enable.
     */
    private VoiceBridge loadVoiceChat() {
        // Voice chat is on by default; it is skipped quietly when turned off or when the voicechat
        // plugin is not loaded.
        if (!getConfig().getBoolean("voicechat.enabled", true)) return null;
        if (getServer().getPluginManager().getPlugin("voicechat") == null) return null;
        try {
            // The class is looked up by name so that its voice-chat API references load only on
            // this path. register is static, hence the null target.
            return (VoiceBridge) Class.forName("dev.sydatec.VoiceChatIntegration")
                    .getMethod("register", SydaTec.class).invoke(null, this);
        } catch (Throwable ex) {
            // Reflective calls wrap the real exception in InvocationTargetException, so the cause
            // is logged when there is one. Catching Throwable also covers linkage errors.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            getLogger().warning("Simple Voice Chat integration disabled ("
                    + cause.getClass().getSimpleName() + ": " + cause.getMessage()
                    + ") - everything else in SydaTec still works.");
            return null;
        }
    }

    /**
     * A command missing from plugin.yml is logged and skipped, not thrown. Tab completion is set
     * only when the executor also implements TabCompleter.
     */
    private void bind(String name, CommandExecutor executor) {
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            getLogger().warning("Command missing from plugin.yml: " + name);
            return;
        }
        cmd.setExecutor(executor);
        if (executor instanceof TabCompleter tc) {
            cmd.setTabCompleter(tc);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The config is reloaded first so every manager reads fresh values. Ranks are loaded
        // before applyAll so online players get the new definitions. Any other argument shows
        // usage.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            shop.load();
            shards.load();
            ranks.load();
            ranks.applyAll();
            detector.reload();
            teleports.loadDimensions();
            network.load();
            scoreboards.reload();
            signFilter.load();
            msg(sender, "reloaded");
            return true;
        }
        msg(sender, "usage", "usage", "/sydatec reload");
        return true;
    }

    // --- MiniMessage helpers ----------------------------------------------

    public static Component mm(String text) {
        // Italic is forced off because text placed in item names and lore is shown italic by
        // default.
        return MM.deserialize(text).decoration(TextDecoration.ITALIC, false);
    }

    public static String escape(String text) {
        return MM.escapeTags(text);
    }

    public void msg(CommandSender to, String key, String... placeholders) {
        send(to, key, true, placeholders);
    }

    /**
     * Sends a lang message without escaping its placeholder values — used when
     * those values carry MiniMessage formatting the caller has already applied.
     */
    public void msgRaw(CommandSender to, String key, String... placeholders) {
        send(to, key, false, placeholders);
    }

    private void send(CommandSender to, String key, boolean escapeValues, String[] placeholders) {
        // A missing key still sends something visible, naming the key, and does not fail.
        String raw = getConfig().getString("messages." + key, "<red>Missing message: " + key);
        // Placeholders come as name/value pairs; a trailing name with no value is ignored. For
        // example, ("time", "5m") turns every {time} into 5m.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            // Values are dropped into the template before MiniMessage parsing, so escaping keeps
            // tags in player-supplied text from being applied.
            String value = escapeValues
                    ? escape(placeholders[i + 1])
                    : placeholders[i + 1];
            raw = raw.replace("{" + placeholders[i] + "}", value);
        }
        // The prefix is joined before parsing, so a tag opened in the prefix can style the
        // message.
        to.sendMessage(mm(getConfig().getString("messages.prefix", "") + raw));
    }

    /**
     * Resolves a player by name: online players are found first, offline ones
     * only through Paper's player cache. Unknown names give {@code null}.
     */
    public OfflinePlayer resolvePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        return Bukkit.getOfflinePlayerIfCached(name);
    }

    // --- Accessors & events -----------------------------------------------

    public EconomyManager economy() { return economy; }
    public RankManager ranks() { return ranks; }
    public TeleportManager teleports() { return teleports; }
    public ShopManager shop() { return shop; }
    public AuctionManager auctions() { return auctions; }
    public ScoreboardManager scoreboards() { return scoreboards; }
    public SusManager sus() { return sus; }
    public StashManager stashes() { return stashes; }
    public MediaManager media() { return media; }
    public ShardManager shards() { return shards; }
    public SettingsGui settings() { return settingsGui; }
    public OrderManager orders() { return orders; }
    public SpawnerBreaker spawnerBreaker() { return spawnerBreaker; }
    public SignFilter signFilter() { return signFilter; }
    public ShardEarner shardEarner() { return shardEarner; }
    public SpawnGuard spawnGuard() { return spawnGuard; }
    public ShardPickaxe shardPickaxe() { return shardPickaxe; }
    public GiftManager gifts() { return gifts; }
    public OrdersGui ordersGui() { return ordersGui; }
    public NetworkManager network() { return network; }
    public VoiceBridge voiceChat() { return voiceChat; }
    public CombatManager combat() { return combat; }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The account is ensured first so later steps that touch the balance find it.
        economy.ensureAccount(player.getUniqueId());
        ranks.apply(player);
        scoreboards.create(player);
        media.notifyIfReviewed(player);

        int expired = auctions.expiredCount(player.getUniqueId());
        if (expired > 0) {
            msg(player, "ah-expired-notice", "count", String.valueOf(expired));
        }

        int pendingGifts = gifts.pendingCount(player.getUniqueId());
        if (pendingGifts > 0) {
            // Claiming may deliver fewer gifts than are pending, so the rest are recounted
            // afterward to report what is still waiting.
            int claimed = gifts.claim(player);
            int stillPending = gifts.pendingCount(player.getUniqueId());
            if (claimed > 0) msg(player, "gift-claimed", "count", String.valueOf(claimed));
            if (stillPending > 0) msg(player, "gift-mailbox-full-inv", "remaining", String.valueOf(stillPending));
        }

        // Night vision comes back on join for players who may use /nv and turned the setting on.
        if (player.hasPermission("sydatec.nv")
                && settingsGui.getSetting(player.getUniqueId(), SettingsGui.Setting.NV_ON_LOGIN)) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, PotionEffect.INFINITE_DURATION, 0, false, false, true));
        }

        // hasPlayedBefore is false only on a player's very first join to this server.
        boolean firstJoin = !player.hasPlayedBefore();
        boolean toSpawn = firstJoin
                ? getConfig().getBoolean("spawn.on-first-join", true)
                : getConfig().getBoolean("spawn.on-every-join", false);
        if (toSpawn) {
            Location spawn = teleports.getSpawn();
            // When no spawn is set, the player stays where they logged in.
            if (spawn != null) player.teleportAsync(spawn);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        scoreboards.remove(event.getPlayer());
        ranks.cleanup(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Bed and respawn-anchor respawns are left alone; only the default world spawn is
        // replaced.
        if (!getConfig().getBoolean("spawn.on-respawn", true)
                || event.isBedSpawn() || event.isAnchorSpawn()) return;
        Location spawn = teleports.getSpawn();
        if (spawn != null) event.setRespawnLocation(spawn);
    }
}
