// Stand-in of the Paper API: a player sends a chat message.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;
    /**
     * The default renderer here gives "name: message". Paper's default renders the chat.type.text
     * translation, shown as "<name> message".
     */
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(player);
        this.viewers = viewers;
        this.originalMessage = message;
        this.message = message;
    }

    /** Who will see the message; mutable. */
    public Set<Audience> viewers() { return viewers; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
    public Component originalMessage() { return originalMessage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
