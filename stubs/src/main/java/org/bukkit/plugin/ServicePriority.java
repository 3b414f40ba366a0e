// Stand-in of the Paper API: service priorities.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
