/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A command node: name, aliases, permission, sub-commands and required arguments. */
public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    private String permission;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    /** Runs this command; the host calls it after resolving the node and checking the permission. */
    public final CompletableFuture<Void> run(CommandContext context) {
        return execute(context);
    }

    public void addAliases(String... names) { aliases.addAll(List.of(names)); }

    public void requirePermission(String permission) { this.permission = permission; }

    /** The stand-in host checks only the permission, so the groups are not kept. */
    public void setPermissionGroups(String... groups) {
    }

    public void addSubCommand(AbstractCommand command) { subCommands.add(command); }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        requiredArgs.add(arg);
        return arg;
    }

    public boolean hasPermission(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public List<String> getAliases() { return List.copyOf(aliases); }

    public List<AbstractCommand> getSubCommands() { return List.copyOf(subCommands); }

    public List<RequiredArg<?>> getRequiredArgs() { return List.copyOf(requiredArgs); }
}
