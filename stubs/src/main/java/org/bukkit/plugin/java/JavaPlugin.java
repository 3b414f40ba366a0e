// Stand-in of the Paper API: base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.PluginFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private final PluginFile file;
    private FileConfiguration config;

    /** Only the server's loader may create plug-ins. */
    protected JavaPlugin() { file = PluginFile.claim(this); }

    public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    /** The default executor of this plug-in's commands. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public String getName() { return file.name(); }
    @Override public File getDataFolder() { return file.dataFolder(); }
    @Override public Logger getLogger() { return file.logger(); }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public boolean isEnabled() { return file.enabled; }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Paper, this sets no defaults from the packed config.yml, so keys missing from the
     * file read as unset.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")); }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
    }

    /** A file packed in the plug-in, or null. */
    public InputStream getResource(String path) { return file.resource(path); }

    /** Copies a packed file into the data folder. */
    public void saveResource(String path, boolean replace) {
        // Unlike Paper, this does not check for an empty path; Paper throws
        // IllegalArgumentException when the path is null or empty.
        path = path.replace('\\', '/');
        File out = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /** A command of this plug-in's plugin.yml (by name or alias), or null. */
    public PluginCommand getCommand(String name) { return file.command(name); }
}
