// Stand-in of the Paper API: objectives and teams shown to players.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    /** IllegalArgumentException if the name is taken. */
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    /** IllegalArgumentException if the name is taken. */
    Team registerNewTeam(String name);
    Team getTeam(String name);
    /** The team holding the entry, or null. */
    Team getEntryTeam(String entry);
}
