// Stand-in of the Paper API: a command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    /**
     * Starts empty here; Bukkit's Command(name) defaults the usage to "/" plus the name.
     */
    private String usage = "";
    private String permission;
    private String permissionMessage;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public void setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); }
    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage == null ? "" : usage; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getPermissionMessage() { return permissionMessage; }
    public void setPermissionMessage(String message) { this.permissionMessage = message; }

    /** Runs the command; false means it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Tab completions for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
