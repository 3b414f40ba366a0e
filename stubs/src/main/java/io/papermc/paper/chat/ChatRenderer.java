// Stand-in of the Paper API: renders a chat message for a viewer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** "name: message". */
    static ChatRenderer defaultRenderer() {
        return viewerUnaware((source, name, message) -> Component.empty().append(name).append(Component.text(": ")).append(message));
    }

    static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
        return (source, name, message, viewer) -> renderer.render(source, name, message);
    }

    /** A renderer that gives every viewer the same result. */
    interface ViewerUnaware {
        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
