// Stand-in of the Paper API: a node of a configuration tree, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;

public interface ConfigurationSection {

    /** Keys in insertion order; deep=true adds every nested path, dotted. */
    Set<String> getKeys(boolean deep);

    /** Raw value at the path (nested sections are ConfigurationSections), or null. */
    Object get(String path);

    boolean contains(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** Elements as strings; missing gives an empty list. */
    List<String> getStringList(String path);

    /** Map elements only; missing gives an empty list. */
    List<Map<?, ?>> getMapList(String path);

    /** Location stored by set (world, x, y, z, yaw, pitch), or null. */
    Location getLocation(String path);

    /** Stores the value (a Location as its fields); null deletes; missing sections are created. */
    void set(String path, Object value);
}
