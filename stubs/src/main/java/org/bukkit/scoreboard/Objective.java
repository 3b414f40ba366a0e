// Stand-in of the Paper API: a scored objective.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

/**
 * This lacks Paper's unregister and getScoreboard methods.
 */
public interface Objective {
    String getName();
    Component displayName();
    DisplaySlot getDisplaySlot();
    void setDisplaySlot(DisplaySlot slot);
    NumberFormat numberFormat();
    void numberFormat(NumberFormat format);
    Score getScore(String entry);
}
