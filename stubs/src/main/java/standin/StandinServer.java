// Stand-in server: players, worlds, plug-ins, events, commands, services, channels and the tick.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server, PluginManager, ServicesManager, Messenger, ScoreboardManager {
    final File folder;
    private final PrintStream out;
    final Sender console;
    final Scheduler scheduler = new Scheduler(this);
    private final Map<String, WorldImpl> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerImpl> players = new HashMap<>();
    private final Map<UUID, PlayerImpl> online = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> known = new LinkedHashMap<>();
    private final Map<String, PluginFile> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Perm> perms = new HashMap<>();
    private final List<RegisteredServiceProvider<?>> services = new ArrayList<>();
    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();
    private final Map<String, List<PluginMessageListener>> incoming = new HashMap<>();
    private final ScoreboardImpl mainBoard = new ScoreboardImpl();
    private volatile long tick;
    private boolean started, stopped;

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    /** A permission from plugin.yml: its default and children. */
    private record Perm(String def, Map<String, Boolean> children) {
        boolean defaultFor(boolean op) {
            // Only the spellings listed here are recognised, and any other value counts as false,
            // so Bukkit spellings such as "admin" or "isoperator" give no permission here, while
            // Bukkit reads them as op defaults.
            return switch (def) {
                case "true" -> true;
                case "op", "isop", "operator" -> op;
                case "not op", "notop", "!op", "not operator" -> !op;
                default -> false;
            };
        }
    }

    private StandinServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new Sender(this, "CONSOLE", "Console", true);
    }

    /** Starts a server in the folder (no ticking: call tick() or use the console). */
    public static StandinServer start(File folder, boolean voicechat, PrintStream out) {
        StandinServer s = new StandinServer(folder.getAbsoluteFile(), out);
        Bukkit.setServer(s);
        s.worlds.put("world", new WorldImpl(s, "world", World.Environment.NORMAL));
        s.worlds.put("world_nether", new WorldImpl(s, "world_nether", World.Environment.NETHER));
        s.worlds.put("world_the_end", new WorldImpl(s, "world_the_end", World.Environment.THE_END));
        s.loadData();
        s.print("[Server] Starting stand-in server in " + s.folder);
        if (voicechat) {
            try {
                Map<String, Object> yml = new LinkedHashMap<>(Map.of("name", "voicechat", "version", "1.0", "main", VoiceChat.class.getName()));
                PluginFile f = new PluginFile(s, yml, null);
                f.create(VoiceChat::new);
                s.register(f);
            } catch (IOException e) {
                s.error("Could not create voicechat", e);
            }
        }
        return s;
    }

    // ---- output ----

    /** Prints one line (thread-safe). */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    void error(String message, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        print("[Server] ERROR " + message + "\n" + sw.toString().stripTrailing());
    }

    public Sender console() { return console; }
    public long currentTick() { return tick; }

    // ---- plug-ins ----

    /** Loads and enables a plug-in jar, or a classes directory whose classes are on the class path. */
    public Plugin loadPlugin(File source) {
        try {
            return register(PluginFile.read(this, source.getAbsoluteFile()));
        } catch (IOException e) {
            error("Could not load " + source, e);
            return null;
        }
    }

    /** Loads every jar in plugins/, dependencies first. */
    public void loadPlugins() {
        File[] jars = new File(folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        List<PluginFile> pending = new ArrayList<>();
        for (File jar : jars) {
            try {
                pending.add(PluginFile.read(this, jar));
            } catch (IOException e) {
                error("Could not load " + jar, e);
            }
        }
        Set<String> names = new HashSet<>();
        for (PluginFile f : pending) names.add(f.name);
        while (!pending.isEmpty()) {
            PluginFile next = pending.get(0);
            for (PluginFile f : pending) {
                List<String> deps = new ArrayList<>(f.list("depend"));
                deps.addAll(f.list("softdepend"));
                // A hard dependency that names no pending jar never holds a plug-in back, so that
                // plug-in is still loaded and enabled here, while Bukkit refuses to load a plug-in
                // whose depend entry names a plug-in that is not available.
                if (deps.stream().noneMatch(d -> names.contains(d) && !plugins.containsKey(d))) { next = f; break; }
            }
            pending.remove(next);
            register(next);
        }
    }

    private Plugin register(PluginFile f) {
        if (plugins.containsKey(f.name)) {
            print("[Server] ERROR Duplicate plug-in " + f.name);
            return null;
        }
        try {
            if (f.plugin == null) {
                ClassLoader parent = StandinServer.class.getClassLoader();
                ClassLoader loader = f.source.isDirectory()
                        ? (Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : parent)
                        : new URLClassLoader(new URL[] {f.source.toURI().toURL()}, parent);
                f.create(loader);
            }
        } catch (Exception | LinkageError e) {
            error("Could not create plug-in " + f.name, e);
            return null;
        }
        plugins.put(f.name, f);
        f.buildCommands();
        readPermissions(f);
        print("[Server] Loading " + f.name + " v" + f.version());
        // onEnable follows onLoad at once for each plug-in in turn, so a plug-in is enabled before
        // later ones have loaded, while Bukkit calls onLoad for every plug-in before it enables
        // any.
        f.plugin.onLoad();
        print("[Server] Enabling " + f.name + " v" + f.version());
        f.enabled = true;
        try {
            f.plugin.onEnable();
        } catch (Throwable t) {
            error("Error occurred while enabling " + f.name, t);
            disable(f);
        }
        return f.plugin;
    }

    private void readPermissions(PluginFile f) {
        if (!(f.yml.get("permissions") instanceof Map<?, ?> map)) return;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String def = "op";
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (e.getValue() instanceof Map<?, ?> m) {
                if (m.get("default") != null) def = String.valueOf(m.get("default")).toLowerCase(Locale.ROOT);
                Object ch = m.get("children");
                if (ch instanceof Map<?, ?> cm) cm.forEach((k, v) -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), Boolean.TRUE.equals(v)));
                else if (ch instanceof List<?> cl) cl.forEach(k -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), true));
            }
            perms.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), new Perm(def, children));
        }
    }

    private void disable(PluginFile f) {
        if (!f.enabled) return;
        print("[Server] Disabling " + f.name);
        try {
            f.plugin.onDisable();
        } catch (Throwable t) {
            error("Error occurred while disabling " + f.name, t);
        }
        f.enabled = false;
        scheduler.cancelTasks(f.plugin);
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin == f.plugin);
        }
        services.removeIf(r -> r.getPlugin() == f.plugin);
        // Incoming channel listeners stay registered after a plug-in is disabled here, while
        // Bukkit unregisters both its incoming and outgoing channels.
        outgoing.remove(f.plugin);
    }

    /** Fires the voice chat start once every plug-in is enabled. */
    public void finishStartup() {
        if (started) return;
        started = true;
        print("[Server] Done: " + plugins.size() + " plug-in(s) enabled");
        if (voiceChat() != null && voiceChat().isEnabled()) voiceChat().serverStarted();
    }

    VoiceChat voiceChat() {
        PluginFile f = plugins.get("voicechat");
        return f != null && f.plugin instanceof VoiceChat vc ? vc : null;
    }

    @Override
    public Plugin getPlugin(String name) {
        PluginFile f = plugins.get(name);
        return f == null ? null : f.plugin;
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        synchronized (handlers) {
            for (Method m : methods) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.isBridge() || m.isSynthetic() || Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
            }
            handlers.sort(Comparator.comparing(Handler::priority));
        }
    }

    @Override
    public void callEvent(Event event) {
        Handler[] list;
        synchronized (handlers) {
            list = handlers.toArray(new Handler[0]);
        }
        for (Handler h : list) {
            // A handler gets every event that is an instance of its parameter type, including
            // subclasses that declare their own handler list, while Bukkit binds a handler to the
            // handler list of its declared event class and refuses event types that have no
            // handler list.
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                error("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                error("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e);
            }
        }
    }

    // ---- permissions ----

    boolean hasPermission(Sender s, String node) {
        node = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> effective = new HashMap<>();
        for (Map.Entry<String, Perm> e : perms.entrySet()) {
            if (e.getValue().defaultFor(s.isOp())) apply(effective, e.getKey(), true, 0);
        }
        for (PermissionAttachment a : s.attachments) {
            for (Map.Entry<String, Boolean> e : a.getPermissions().entrySet()) apply(effective, e.getKey(), e.getValue(), 0);
        }
        Boolean v = effective.get(node);
        if (v != null) return v;
        Perm p = perms.get(node);
        return p != null ? p.defaultFor(s.isOp()) : s.isOp();
    }

    private void apply(Map<String, Boolean> effective, String node, boolean value, int depth) {
        effective.put(node, value);
        Perm p = perms.get(node);
        if (p == null || depth > 32) return;
        p.children.forEach((child, v) -> apply(effective, child, v == value, depth + 1));
    }

    // ---- commands and chat ----

    /** Runs a command line (without "/") for a player or the console. */
    public boolean dispatch(CommandSender sender, String line) {
        if (sender instanceof PlayerImpl p) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, "/" + line);
            callEvent(e);
            if (e.isCancelled()) return true;
            line = e.getMessage().startsWith("/") ? e.getMessage().substring(1) : e.getMessage();
        }
        String[] parts = line.trim().split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand cmd = command(label);
        if (cmd == null) {
            sender.sendMessage(Component.text("Unknown command: /" + label));
            return false;
        }
        try {
            return cmd.execute(sender, label.contains(":") ? label.substring(label.indexOf(':') + 1) : label, args);
        } catch (Throwable t) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            error("Unhandled exception executing '/" + line + "' in " + cmd.getPlugin().getName(), t);
            return false;
        }
    }

    /** Tab completions of a command line (without "/"). */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = command(parts[0].toLowerCase(Locale.ROOT));
        if (cmd == null || parts.length < 2) return List.of();
        if (cmd.getPermission() != null && !sender.hasPermission(cmd.getPermission())) return List.of();
        return cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PluginCommand command(String label) {
        int colon = label.indexOf(':');
        for (PluginFile f : plugins.values()) {
            if (colon >= 0 && !f.name.equalsIgnoreCase(label.substring(0, colon))) continue;
            PluginCommand c = f.command(colon >= 0 ? label.substring(colon + 1) : label);
            if (c != null) return c;
        }
        return null;
    }

    /** A player chats: AsyncChatEvent, then the rendered message goes to every viewer left. */
    public void chat(PlayerImpl player, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(online.values());
        viewers.add(console);
        AsyncChatEvent e = new AsyncChatEvent(player, viewers, Component.text(text));
        // The chat event is called on the caller's thread here, while Paper fires it off the main
        // thread.
        callEvent(e);
        if (e.isCancelled()) {
            print("[Server] (chat message of " + player.getName() + " cancelled)");
            return;
        }
        for (Audience viewer : e.viewers()) viewer.sendMessage(e.renderer().render(player, player.displayName(), e.message(), viewer));
    }

    // ---- players ----

    static UUID uuidOf(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** A player joins (optionally as op). */
    public PlayerImpl join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = uuidOf(name);
        Map<String, Object> data = known.get(id.toString());
        PlayerImpl p = players.get(id);
        if (p == null) {
            p = new PlayerImpl(this, id, name);
            players.put(id, p);
            if (data != null) p.restore(data);
            else p.setLocation(world("world").spawn());
        }
        p.playedBefore = data != null;
        if (op) p.op = true;
        p.online = true;
        online.put(id, p);
        remember(p);
        print("[Server] " + name + " joined the game");
        callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** A player leaves. */
    public void quit(PlayerImpl p) {
        if (!p.online) return;
        callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        online.remove(p.getUniqueId());
        p.online = false;
        remember(p);
        print("[Server] " + p.getName() + " left the game");
    }

    /** Stores the player's data in players.yml. */
    void remember(PlayerImpl p) {
        known.put(p.getUniqueId().toString(), p.save());
        saveYaml("players.yml", known);
    }

    WorldImpl world(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }
    Collection<WorldImpl> worlds() { return worlds.values(); }
    Collection<PlayerImpl> online() { return online.values(); }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        for (PlayerImpl p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        PlayerImpl p = online.get(id);
        if (p != null) return p;
        Map<String, Object> data = known.get(id.toString());
        return new Offline(id, data == null ? null : String.valueOf(data.get("name")));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (Map.Entry<String, Map<String, Object>> e : known.entrySet()) {
            if (name.equalsIgnoreCase(String.valueOf(e.getValue().get("name"))))
                return new Offline(UUID.fromString(e.getKey()), String.valueOf(e.getValue().get("name")));
        }
        return null;
    }

    /**
     * A snapshot is returned here, so later joins and quits do not show in it, while Bukkit
     * returns an unmodifiable live view of the online players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    /** A player who is not online. */
    private final class Offline implements OfflinePlayer {
        private final UUID id;
        private final String name;

        Offline(UUID id, String name) { this.id = id; this.name = name; }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isOnline() { return online.containsKey(id); }
        @Override public Player getPlayer() { return online.get(id); }
        @Override public boolean hasPlayedBefore() { return known.containsKey(id.toString()); }
        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer op && op.getUniqueId().equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    // ---- server objects ----

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 up to 54, not " + size);
        return new InventoryImpl(holder, size, title);
    }

    @Override public BlockData createBlockData(String data) { return BlockImpl.Data.parse(data); }
    @Override public World getWorld(String name) { return world(name); }
    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public ScoreboardManager getScoreboardManager() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public Messenger getMessenger() { return this; }
    @Override public Scoreboard getMainScoreboard() { return mainBoard; }
    @Override public Scoreboard getNewScoreboard() { return new ScoreboardImpl(); }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        services.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> r : services) if (r.getService() == service) return (RegisteredServiceProvider<T>) r;
        return null;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // No check of the channel name is made here, while Bukkit's messenger rejects malformed,
        // reserved or over-long channel names.
        outgoing.computeIfAbsent(plugin, k -> new HashSet<>()).add(channel);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, k -> new ArrayList<>()).add(listener);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    // ---- ticks and stop ----

    /** One server tick: due tasks, player timers, item pick-up. */
    public void tick() {
        if (stopped) return;
        tick++;
        scheduler.runDue(tick);
        for (PlayerImpl p : List.copyOf(online.values())) p.tick();
        for (WorldImpl w : worlds.values()) w.tick(tick);
    }

    public boolean isStopped() { return stopped; }

    /** Players leave, plug-ins are disabled (last first), async work drains, data is saved. */
    public void stop() {
        if (stopped) return;
        print("[Server] Stopping");
        for (PlayerImpl p : List.copyOf(online.values())) quit(p);
        List<PluginFile> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) disable(list.get(i));
        stopped = true;
        scheduler.shutdown();
        saveData();
        for (PluginFile f : list) f.close();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        print("[Server] Stopped");
    }

    // ---- files ----

    @SuppressWarnings("unchecked")
    private void loadData() {
        Object p = loadYaml("players.yml");
        if (p instanceof Map<?, ?> m) m.forEach((k, v) -> known.put(String.valueOf(k), (Map<String, Object>) v));
        if (loadYaml("worlds.yml") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> {
                WorldImpl w = world(String.valueOf(k));
                if (w != null && v instanceof Map<?, ?> data) w.load((Map<String, Object>) data);
            });
        }
    }

    private void saveData() {
        for (PlayerImpl p : players.values()) known.put(p.getUniqueId().toString(), p.save());
        saveYaml("players.yml", known);
        Map<String, Object> w = new LinkedHashMap<>();
        for (WorldImpl world : worlds.values()) w.put(world.getName(), world.save());
        saveYaml("worlds.yml", w);
    }

    private Object loadYaml(String name) {
        File f = new File(folder, name);
        if (!f.isFile()) return null;
        try {
            return new Yaml().load(Files.readString(f.toPath()));
        } catch (IOException e) {
            error("Could not read " + f, e);
            return null;
        }
    }

    private void saveYaml(String name, Object data) {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            folder.mkdirs();
            Files.writeString(new File(folder, name).toPath(), new Yaml(o).dump(data));
        } catch (IOException e) {
            error("Could not write " + name, e);
        }
    }
}
