// Stand-in server: item meta (name, lore, enchantments, custom data) with a text form used for equality and bytes.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemMetaImpl implements ItemMeta {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Component name;
    private List<Component> lore;
    protected Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Pdc pdc = new Pdc();

    /**
     * Only the enchanted book gets its own meta type here, and every other material, air included,
     * gets plain meta. The server's item factory gives type-specific meta, for example for potions
     * or skulls, and gives null for air.
     */
    public static ItemMeta create(Material type) { return type == Material.ENCHANTED_BOOK ? new Book() : new ItemMetaImpl(); }

    /** The text form ("" when empty); null meta counts as empty. */
    public static String key(ItemMetaImpl meta) { return meta == null ? "" : meta.text(); }

    public boolean isEmpty() { return text().isEmpty(); }

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public Component displayName() { return name; }
    @Override public void displayName(Component name) { this.name = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    @Override
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        // Only the maximum level is checked. A level below the enchantment's start level, such as
        // 0, is accepted here, while the server also rejects levels under getStartLevel() unless
        // restrictions are ignored.
        if (!ignoreLevelRestriction && level > e.getMaxLevel()) return false;
        return !Integer.valueOf(level).equals(enchants.put(e, level));
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl c = (ItemMetaImpl) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.pdc = new Pdc();
            c.pdc.values.putAll(pdc.values);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** One line per property: name, lore, ench, pdc (and stored for books). */
    protected String text() {
        StringBuilder sb = new StringBuilder();
        if (name != null) sb.append("name ").append(esc(MM.serialize(name))).append('\n');
        if (lore != null) for (Component line : lore) sb.append("lore ").append(esc(MM.serialize(line))).append('\n');
        enchants.forEach((e, l) -> sb.append("ench ").append(e.getKey()).append(' ').append(l).append('\n'));
        pdc.values.forEach((k, v) -> sb.append("pdc ").append(k).append(v instanceof Long ? " L " : " S ").append(esc(v.toString())).append('\n'));
        return sb.toString();
    }

    /** Reads one line of the text form. */
    public void read(String line) {
        String[] p = line.split(" ", 2);
        if (p.length < 2) return;
        switch (p[0]) {
            case "name" -> name = MM.deserialize(unesc(p[1]));
            case "lore" -> { if (lore == null) lore = new ArrayList<>(); lore.add(MM.deserialize(unesc(p[1]))); }
            case "ench", "stored" -> {
                String[] kv = p[1].split(" ");
                Enchantment e = Enchantment.getByKey(key(kv[0]));
                if (e == null) return;
                if (p[0].equals("ench")) enchants.put(e, Integer.parseInt(kv[1]));
                else if (this instanceof Book b) b.stored.put(e, Integer.parseInt(kv[1]));
            }
            case "pdc" -> {
                String[] kv = p[1].split(" ", 3);
                String v = unesc(kv[2]);
                pdc.values.put(key(kv[0]), kv[1].equals("L") ? (Object) Long.parseLong(v) : v);
            }
            default -> { }
        }
    }

    private static NamespacedKey key(String s) {
        int c = s.indexOf(':');
        return new NamespacedKey(s.substring(0, c), s.substring(c + 1));
    }

    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\n", "\\n"); }

    private static String unesc(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) { c = s.charAt(++i); sb.append(c == 'n' ? '\n' : c); }
            else sb.append(c);
        }
        return sb.toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ItemMetaImpl m && m.text().equals(text()); }
    @Override public int hashCode() { return text().hashCode(); }

    /** Meta of an enchanted book. */
    static final class Book extends ItemMetaImpl implements EnchantmentStorageMeta {
        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override
        public boolean addStoredEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
            if (!ignoreLevelRestriction && level > e.getMaxLevel()) return false;
            return !Integer.valueOf(level).equals(stored.put(e, level));
        }

        @Override public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }
        @Override public boolean hasStoredEnchants() { return !stored.isEmpty(); }

        @Override
        public Book clone() {
            Book c = (Book) super.clone();
            c.stored = new LinkedHashMap<>(stored);
            return c;
        }

        @Override
        protected String text() {
            StringBuilder sb = new StringBuilder(super.text());
            stored.forEach((e, l) -> sb.append("stored ").append(e.getKey()).append(' ').append(l).append('\n'));
            return sb.toString();
        }
    }

    /** Custom data: STRING and LONG values by key. */
    static final class Pdc implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The value is stored only by casting it to the primitive class, and the type's
            // toPrimitive is never called. As a result, only types whose complex and primitive
            // classes match, like STRING and LONG, work here. The server converts through
            // toPrimitive and fromPrimitive instead.
            values.put(key, type.getPrimitiveType().cast(value));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = values.get(key);
            if (v == null) return null;
            if (!type.getComplexType().isInstance(v))
                throw new IllegalArgumentException("The value at " + key + " is not a " + type.getComplexType().getSimpleName());
            return type.getComplexType().cast(v);
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }

        @Override public void remove(NamespacedKey key) { values.remove(key); }
    }
}
