// Stand-in server: a command sender (the console, and the base of players): permissions and printed output.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class Sender implements CommandSender {
    final StandinServer server;
    private final String name;
    private final String label;
    boolean op;
    final List<PermissionAttachment> attachments = new ArrayList<>();

    Sender(StandinServer server, String name, String label, boolean op) {
        this.server = server;
        this.name = name;
        this.label = label;
        this.op = op;
    }

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    /**
     * Changing the console's op status only sets the flag here, while Bukkit's console rejects it
     * with UnsupportedOperationException.
     */
    @Override public void setOp(boolean op) { this.op = op; }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(plugin);
        attachments.add(a);
        return a;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
    }

    /** Prints "[Name] text". */
    void show(String text) { server.print("[" + label + "] " + text); }

    @Override public void sendMessage(Component message) { show(plain(message)); }
    @Override public void sendActionBar(Component message) { show("(action bar) " + plain(message)); }
    /**
     * The sound is printed by its key instead of being played.
     */
    @Override public void playSound(Sound sound) { show("(sound " + sound.name().asString() + ")"); }

    @Override public String toString() { return label; }
}
