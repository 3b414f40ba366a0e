// Stand-in of the Paper API: a player writes a sign.
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Lacks the static HandlerList and getHandlers that every real Bukkit event declares.
 */
public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    private boolean cancelled;

    public SignChangeEvent(Block sign, Player player, List<Component> lines) {
        super(sign);
        this.player = player;
        this.lines = lines;
    }

    public Player getPlayer() { return player; }
    /** The four lines, mutable. */
    public List<Component> lines() { return lines; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
