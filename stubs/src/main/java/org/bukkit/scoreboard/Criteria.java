// Stand-in of the Paper API: objective criteria.
package org.bukkit.scoreboard;

public interface Criteria {
    Criteria DUMMY = () -> "dummy";

    String getName();
}
