// Stand-in of the Paper API: the in-memory configuration tree shared by every section.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class MemorySection implements ConfigurationSection {

    /** Values in insertion order; nested sections are MemorySections. */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) {
                for (String sub : s.getKeys(true)) keys.add(k + "." + sub);
            }
        });
        return keys;
    }

    @Override
    public Object get(String path) {
        // An empty path looks up the empty key here; Bukkit returns this section itself.
        MemorySection s = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            if (!(s.map.get(path.substring(0, dot)) instanceof MemorySection next)) return null;
            s = next;
            path = path.substring(dot + 1);
        }
        return s.map.get(path);
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Any non-null element is added through toString, lists and maps too; Bukkit keeps
            // only strings and primitive wrappers.
            for (Object o : list) if (o != null) out.add(o.toString());
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    @Override
    public Location getLocation(String path) {
        if (!(get(path) instanceof MemorySection s)) return null;
        String world = s.getString("world");
        return new Location(world == null ? null : Bukkit.getWorld(world), s.getDouble("x"), s.getDouble("y"),
                s.getDouble("z"), (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            if (s.map.get(key) instanceof MemorySection next) {
                s = next;
            } else {
                if (value == null) return;
                MemorySection next = new MemorySection();
                s.map.put(key, next);
                s = next;
            }
            path = path.substring(dot + 1);
        }
        if (value == null) {
            s.map.remove(path);
        } else if (value instanceof Location l) {
            MemorySection loc = new MemorySection();
            if (l.getWorld() != null) loc.map.put("world", l.getWorld().getName());
            loc.map.put("x", l.getX());
            loc.map.put("y", l.getY());
            loc.map.put("z", l.getZ());
            loc.map.put("yaw", l.getYaw());
            loc.map.put("pitch", l.getPitch());
            s.map.put(path, loc);
        } else {
            s.map.put(path, value);
        }
    }

    /** Copies a parsed YAML map into this section; nested maps become sections (lists stay as read). */
    protected void load(Map<?, ?> from) {
        from.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) {
                MemorySection s = new MemorySection();
                s.load(m);
                map.put(String.valueOf(k), s);
            } else {
                map.put(String.valueOf(k), v);
            }
        });
    }

    /** This section as plain nested maps, ready to dump. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }
}
