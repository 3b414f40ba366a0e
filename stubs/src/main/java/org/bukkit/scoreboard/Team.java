// Stand-in of the Paper API: a scoreboard team (prefix, colour, entries).
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public interface Team {
    String getName();
    void addEntry(String entry);
    boolean removeEntry(String entry);
    boolean hasEntry(String entry);
    Set<String> getEntries();
    Component prefix();
    void prefix(Component prefix);
    NamedTextColor color();
    void color(NamedTextColor color);
}
