/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One call of a command: the node called, its sender and its arguments, bound in order. */
public class CommandContext {
    private final AbstractCommand calledCommand;
    private final CommandSender sender;
    private final Map<RequiredArg<?>, String> values = new HashMap<>();

    public CommandContext(AbstractCommand calledCommand, CommandSender sender, List<String> arguments) {
        this.calledCommand = calledCommand;
        this.sender = sender;
        List<RequiredArg<?>> args = calledCommand.getRequiredArgs();
        if (arguments.size() < args.size()) {
            throw new IllegalArgumentException("Missing argument <" + args.get(arguments.size()).getName() + ">");
        }
        if (arguments.size() > args.size()) {
            throw new IllegalArgumentException("Too many arguments: " + arguments.subList(args.size(), arguments.size()));
        }
        for (int i = 0; i < args.size(); i++) values.put(args.get(i), arguments.get(i));
    }

    public <T> T get(RequiredArg<T> arg) {
        return arg.getType().parse(values.get(arg));
    }

    public boolean isPlayer() { return sender instanceof PlayerRef; }

    public <T> T senderAs(Class<T> type) { return type.cast(sender); }

    public Ref<EntityStore> senderAsPlayerRef() {
        return sender instanceof PlayerRef player ? player.getReference() : null;
    }

    public AbstractCommand getCalledCommand() { return calledCommand; }

    public CommandSender sender() { return sender; }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
