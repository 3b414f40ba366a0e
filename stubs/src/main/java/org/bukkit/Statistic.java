// Stand-in of the Paper API: player statistics.
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE, PLAYER_KILLS, DEATHS }
