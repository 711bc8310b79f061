package com.zallara;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A second plugin, for tests only, that the stand-in server loads from its own jar beside ZallaRa: its console
 * command {@code call <method>} calls one of ZallaRa's public methods as another plugin would, and {@code call periodic}
 * shows when the periodic check is due and runs that check now, because its interval is counted in hours.
 */
public class ApiCaller extends JavaPlugin {
    public ApiCaller(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        getCommandRegistry().registerCommand(new AbstractCommand("call", "Calls ZallaRa") {
            private final RequiredArg<String> method = withRequiredArg("method", "Method name", ArgTypes.STRING);

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                try {
                    PluginBase zallara = null;
                    for (PluginBase plugin : PluginManager.get().getPlugins()) {
                        if (plugin.getManifest().getName().equals("zallaRa")) zallara = plugin;
                    }
                    if (!context.get(method).equals("periodic")) {
                        zallara.getClass().getMethod(context.get(method)).invoke(zallara);
                        return CompletableFuture.completedFuture(null);
                    }
                    ScheduledFuture<?> due = (ScheduledFuture<?>) field(zallara, "periodicFuture");
                    context.sendMessage(Message.raw("Periodic check due in " + (due == null ? "never"
                            : Math.round(due.getDelay(TimeUnit.SECONDS) / 3600.0) + " h")));
                    if (due != null) ((Runnable) field(zallara, "periodicCheckTask")).run();
                    return CompletableFuture.completedFuture(null);
                } catch (ReflectiveOperationException e) {
                    return CompletableFuture.failedFuture(e);
                }
            }
        });
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
