// Stand-in of the Paper API: completes command arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Null means: the names of online players. */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
