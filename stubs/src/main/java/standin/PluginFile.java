// Stand-in server: a plug-in's plugin.yml, packed files, data folder, logger and commands.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginFile {
    private static final ThreadLocal<PluginFile> PENDING = new ThreadLocal<>();

    final StandinServer server;
    final Map<String, Object> yml;
    final String name;
    final File source;
    private final JarFile jar;
    private final File dataFolder;
    private final Logger logger;
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    JavaPlugin plugin;
    /** Read by JavaPlugin.isEnabled(). */
    public volatile boolean enabled;

    PluginFile(StandinServer server, Map<String, Object> yml, File source) throws IOException {
        this.server = server;
        this.yml = yml;
        // A plugin.yml without a name gives the name "null" here, through String.valueOf, while
        // the server rejects such a file as invalid.
        this.name = String.valueOf(yml.get("name"));
        this.source = source;
        this.jar = source != null && source.isFile() ? new JarFile(source) : null;
        this.dataFolder = new File(new File(server.folder, "plugins"), name);
        this.logger = new Logger("standin." + name, null) {};
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String msg = new SimpleFormatter().formatMessage(r);
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel().getName() + ": ";
                server.print("[" + name + "] " + level + msg);
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    server.print(sw.toString().stripTrailing());
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /** Reads plugin.yml from a jar or a classes directory. */
    static PluginFile read(StandinServer server, File source) throws IOException {
        InputStream in;
        JarFile jf = null;
        if (source.isDirectory()) {
            in = new FileInputStream(new File(source, "plugin.yml"));
        } else {
            jf = new JarFile(source);
            ZipEntry e = jf.getEntry("plugin.yml");
            if (e == null) { jf.close(); throw new IOException(source + " has no plugin.yml"); }
            in = jf.getInputStream(e);
        }
        try (InputStream s = in) {
            Map<String, Object> yml = new Yaml().load(s);
            return new PluginFile(server, yml, source);
        } finally {
            if (jf != null) jf.close();
        }
    }

    /** Called by the JavaPlugin constructor: binds the plug-in being created to its file. */
    public static PluginFile claim(JavaPlugin plugin) {
        PluginFile f = PENDING.get();
        if (f == null) throw new IllegalStateException("JavaPlugin can only be created by the server's plug-in loader");
        PENDING.remove();
        f.plugin = plugin;
        return f;
    }

    /** Creates the main class (a JavaPlugin) through the given class loader. */
    JavaPlugin create(ClassLoader loader) throws ReflectiveOperationException {
        PENDING.set(this);
        try {
            return Class.forName(String.valueOf(yml.get("main")), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** Binds a plug-in built in code (the voice chat stand-in). */
    <T extends JavaPlugin> T create(java.util.function.Supplier<T> factory) {
        PENDING.set(this);
        try {
            return factory.get();
        } finally {
            PENDING.remove();
        }
    }

    public String name() { return name; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }

    /**
     * A missing version falls back to "1.0" here. The server instead rejects a plugin.yml that
     * defines no version.
     */
    String version() { return String.valueOf(yml.getOrDefault("version", "1.0")); }

    @SuppressWarnings("unchecked")
    List<String> list(String key) {
        Object v = yml.get(key);
        if (v instanceof List<?> l) return (List<String>) l;
        return v == null ? List.of() : List.of(String.valueOf(v));
    }

    /** A packed file, or null. */
    public InputStream resource(String path) {
        try {
            if (jar != null) {
                ZipEntry e = jar.getEntry(path);
                return e == null ? null : jar.getInputStream(e);
            }
            if (source != null) {
                File f = new File(source, path);
                return f.isFile() ? new FileInputStream(f) : null;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** One of this plug-in's commands by name or alias. */
    public PluginCommand command(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        for (PluginCommand c : commands.values()) {
            if (c.getName().equalsIgnoreCase(l)) return c;
        }
        for (PluginCommand c : commands.values()) {
            for (String a : c.getAliases()) if (a.equalsIgnoreCase(l)) return c;
        }
        return null;
    }

    /** Builds the commands of plugin.yml. */
    @SuppressWarnings("unchecked")
    void buildCommands() {
        Object cmds = yml.get("commands");
        if (!(cmds instanceof Map<?, ?> map)) return;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            PluginCommand c = new PluginCommand(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), plugin);
            if (e.getValue() instanceof Map<?, ?> m) {
                Object aliases = m.get("aliases");
                List<String> al = new ArrayList<>();
                if (aliases instanceof List<?> l) for (Object o : l) al.add(String.valueOf(o).toLowerCase(Locale.ROOT));
                else if (aliases != null) al.add(String.valueOf(aliases).toLowerCase(Locale.ROOT));
                c.setAliases(al);
                if (m.get("usage") != null) c.setUsage(String.valueOf(m.get("usage")));
                if (m.get("permission") != null) c.setPermission(String.valueOf(m.get("permission")));
                if (m.get("permission-message") != null) c.setPermissionMessage(String.valueOf(m.get("permission-message")));
            }
            commands.put(c.getName(), c);
        }
    }

    void close() {
        try {
            if (jar != null) jar.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
