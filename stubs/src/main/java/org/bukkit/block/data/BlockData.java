// Stand-in of the Paper API: block data such as "minecraft:stone".
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
    String getAsString();
}
