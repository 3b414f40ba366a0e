// Stand-in of the Paper API: height map kinds.
package org.bukkit;

public enum HeightMap { MOTION_BLOCKING_NO_LEAVES }
