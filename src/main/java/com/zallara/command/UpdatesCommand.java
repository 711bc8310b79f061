/*
 * Builds the /updates command tree on the server's command system and sends every leaf to one
 * method of a shared CommandHandler. The outer collection stores the handler and creates one
 * instance of each child in its constructor. Four children (generated, mapping, cache and debug)
 * are collections that register their own children the same way. Each leaf's constructor sets its
 * name, description, aliases, permission node and operator group, and declares any string
 * arguments. Its execute method reads those arguments from the CommandContext and returns the
 * handler's CompletableFuture unchanged, so parsing, lookup and validation all happen in the
 * handler.
 */
package com.zallara.command;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

import java.util.concurrent.CompletableFuture;

/**
 * Main /updates command collection.
 */
public class UpdatesCommand extends AbstractCommandCollection {

    /**
     * The one handler behind every command in the tree. The inner classes are non-static, so each
     * execute call reads it through the enclosing UpdatesCommand instance rather than keeping its
     * own copy.
     */
    private final CommandHandler handler;

    /**
     * The tree is built once, here. The caller supplies the handler, which is stored as given; a
     * null handler would only fail with a NullPointerException when the first command runs.
     */
    public UpdatesCommand(CommandHandler handler) {
        super("updates", "Manage CurseForge mod updates");
        // The inner classes touch handler only inside execute, so building them below does not
        // read this field. Moving the assignment after the addSubCommand calls would not change
        // how they are constructed.
        this.handler = handler;
        // This node and the commands subcommand both use zallara.base. Every other node names
        // its own permission, and each node sets the operator group again itself instead of
        // relying on this one.
        requirePermission("zallara.base");
        setPermissionGroups("operator");

        // Twenty-four direct children are added here. To add a leaf, write its class and add one
        // line here, or in the constructor of the collection it belongs to. Every alias among
        // these children differs from every other child's name and alias, and a new alias should
        // keep it that way.
        addSubCommand(new CommandsCommand());
        addSubCommand(new UICommand());
        addSubCommand(new CheckCommand());
        addSubCommand(new ApplyCommand());
        addSubCommand(new PreflightCommand());
        addSubCommand(new RollbackCommand());
        addSubCommand(new PolicyCommand());
        addSubCommand(new PinCommand());
        addSubCommand(new ListCommand());
        addSubCommand(new PendingCommand());
        addSubCommand(new StatusCommand());
        addSubCommand(new SetupCommand());
        addSubCommand(new EnableCommand());
        addSubCommand(new DisableCommand());
        addSubCommand(new DoneCommand());
        addSubCommand(new InfoCommand());
        addSubCommand(new IgnoreCommand());
        addSubCommand(new UnignoreCommand());
        addSubCommand(new GeneratedCommand());
        addSubCommand(new MappingCommand());
        addSubCommand(new CacheCommand());
        addSubCommand(new LangCommand());
        addSubCommand(new ReloadCommand());
        addSubCommand(new DebugCommand());

        // These aliases name the root collection itself, so each one is another spelling of
        // /updates in front of any child, for example upd check.
        addAliases("upd", "nyo", "nyoupdate", "zallara");
    }

    // ── UI ──────────────────────────────────────────────────────────────

    private class UICommand extends AbstractCommand {
        /**
         * Takes no arguments and has three aliases. Like every leaf here, its permission node is
         * its own and the operator group is set again in this constructor.
         */
        UICommand() {
            super("ui", "Open the mod manager");
            addAliases("gui", "menu", "panel");
            requirePermission("zallara.ui");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            // The future from handleOpenUI is returned as is. Completion, results and failures are
            // whatever the handler produces, because no leaf in this file wraps or catches
            // anything.
            return handler.handleOpenUI(context);
        }
    }

    // ── Check ───────────────────────────────────────────────────────────

    private class CheckCommand extends AbstractCommand {
        /**
         * The single-letter alias c sits at the top level only. The debug collection has its own
         * check child, which runs a different handler method.
         */
        CheckCommand() {
            super("check", "Check installed mods for updates");
            addAliases("c");
            requirePermission("zallara.check");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            // Goes to handleCheck. The verbose per-mod variant is handleDebugCheck, reached
            // through /updates debug check.
            return handler.handleCheck(context);
        }
    }

    // ── List ─────────────────────────────────────────────────────────────

    private class ListCommand extends AbstractCommand {
        /**
         * Several argument descriptions below say "Mod # from /updates list", which ties the
         * numbers users type to this listing. The number is still passed as a plain string, and
         * the handler maps it to a mod.
         */
        ListCommand() {
            super("list", "List installed mods and their IDs");
            addAliases("l", "ls");
            requirePermission("zallara.list");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            // Takes no arguments, so the handler gets only the context.
            return handler.handleList(context);
        }
    }

    // ── Pending ──────────────────────────────────────────────────────────

    private class PendingCommand extends AbstractCommand {
        /**
         * According to the descriptions, apply prepares operations, this command shows them and
         * preflight validates them. All three only call handler methods, and the queue itself is
         * not held in this class.
         */
        PendingCommand() {
            super("pending", "Show prepared operations");
            addAliases("p", "queue");
            requirePermission("zallara.pending");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handlePending(context);
        }
    }

    // ── Status ───────────────────────────────────────────────────────────

    private class StatusCommand extends AbstractCommand {
        /**
         * The aliases s and stat belong to the top level. The cache collection has its own status
         * alias for cache stats.
         */
        StatusCommand() {
            super("status", "Show the current status");
            addAliases("s", "stat");
            requirePermission("zallara.status");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleStatus(context);
        }
    }

    // ── Commands ─────────────────────────────────────────────────────────

    private class CommandsCommand extends AbstractCommand {
        /**
         * Uses the same node as the root, zallara.base, so anyone who can reach /updates can also
         * list its commands.
         */
        CommandsCommand() {
            super("commands", "List ZallaRa commands");
            addAliases("help", "cmds");
            requirePermission("zallara.base");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            // The command name is commands and its alias is help, but both reach handleHelp. No
            // handler method is named after commands.
            return handler.handleHelp(context);
        }
    }

    // ── Setup ────────────────────────────────────────────────────────────

    private class SetupCommand extends AbstractCommand {
        /**
         * Only reports how installation works. The single alias guide gives it a second name.
         */
        SetupCommand() {
            super("setup", "Explain how updates are installed on this server");
            addAliases("guide");
            requirePermission("zallara.setup");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleSetup(context);
        }
    }

    // ── Enable ───────────────────────────────────────────────────────────

    private class EnableCommand extends AbstractCommand {
        /**
         * Enable and disable check separate nodes, zallara.enable and zallara.disable, so either
         * can be granted without the other.
         */
        EnableCommand() {
            super("enable", "Install prepared updates automatically at restart");
            addAliases("auto", "on");
            requirePermission("zallara.enable");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleEnable(context);
        }
    }

    // ── Disable ──────────────────────────────────────────────────────────

    private class DisableCommand extends AbstractCommand {
        DisableCommand() {
            super("disable", "Turn off automatic installation");
            // The alias manual names this command. The word manual typed as the second argument of
            // /updates policy is a plain argument value, and it does not reach this command.
            addAliases("off", "manual");
            requirePermission("zallara.disable");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleDisable(context);
        }
    }

    // ── Done ─────────────────────────────────────────────────────────────

    private class DoneCommand extends AbstractCommand {
        /**
         * Has three aliases: dismiss, seen and ack. It takes no arguments, so dismissing applies
         * to whatever the handler tracks, not to one chosen mod.
         */
        DoneCommand() {
            super("done", "Dismiss update notifications");
            addAliases("dismiss", "seen", "ack");
            requirePermission("zallara.done");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleDone(context);
        }
    }

    // ── Info ─────────────────────────────────────────────────────────────

    private class InfoCommand extends AbstractCommand {
        /**
         * Declared in the constructor and read in execute. Because it is ArgTypes.STRING, a list
         * number, a mod name or a file name all arrive as the same unparsed text.
         */
        private final RequiredArg<String> modArg;

        InfoCommand() {
            super("info", "Show details for a mod");
            addAliases("details", "show");
            requirePermission("zallara.info");
            setPermissionGroups("operator");
            // The returned descriptor is what execute passes to context.get, so this field must be
            // assigned in the constructor before any execute call.
            modArg = withRequiredArg("mod", "Mod # from /updates list, name or file", ArgTypes.STRING);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleInfo(context, context.get(modArg));
        }
    }

    // ── Apply ────────────────────────────────────────────────────────────

    private class ApplyCommand extends AbstractCommand {
        /**
         * Apply has no aliases, unlike most top-level children, so it can only be reached by its
         * full name.
         */
        ApplyCommand() {
            super("apply", "Download and prepare verified updates");
            requirePermission("zallara.apply");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleApply(context);
        }
    }

    /**
     * Checked under zallara.apply, the same node as apply. No separate preflight node exists, so
     * anyone who can prepare updates can also validate them.
     */
    private class PreflightCommand extends AbstractCommand {
        PreflightCommand() {
            super("preflight", "Validate prepared operations");
            requirePermission("zallara.apply");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handlePreflight(context);
        }
    }

    /**
     * The field is named id, but users see the argument as transaction.
     */
    private class RollbackCommand extends AbstractCommand {
        private final RequiredArg<String> id;

        RollbackCommand() {
            super("rollback", "Restore the previous version from a completed operation");
            requirePermission("zallara.rollback");
            setPermissionGroups("operator");
            // The literal list and a real operation ID arrive as the same string, so
            // handleRollback must tell them apart. Listing is reached by typing list as the
            // argument, not through a separate child command.
            id = withRequiredArg("transaction", "list, or an operation ID from the list", ArgTypes.STRING);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleRollback(context, context.get(id));
        }
    }

    /**
     * Two required arguments. The framework exposes them in the order they are declared below, mod
     * first and then policy.
     */
    private class PolicyCommand extends AbstractCommand {
        private final RequiredArg<String> mod;
        private final RequiredArg<String> policy;

        PolicyCommand() {
            super("policy", "Choose how a mod is updated");
            // Policy, pin, ignore, unignore and all three generated commands share
            // zallara.ignore. Granting that one node grants control over every one of them.
            requirePermission("zallara.ignore");
            setPermissionGroups("operator");
            mod = withRequiredArg("mod", "Mod # from /updates list, name or file", ArgTypes.STRING);
            // ArgTypes.STRING accepts any text, so the three words in the description are not
            // enforced here. handlePolicy receives exactly what was typed and is the only place
            // that can reject other values.
            policy = withRequiredArg("policy", "automatic, manual or pinned", ArgTypes.STRING);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handlePolicy(context, context.get(mod), context.get(policy));
        }
    }

    /**
     * Pinning is checked under zallara.ignore, not under a node of its own, in the same way as
     * policy.
     */
    private class PinCommand extends AbstractCommand {
        private final RequiredArg<String> mod;
        private final RequiredArg<String> file;

        PinCommand() {
            super("pin", "Keep a mod on a specific CurseForge file");
            requirePermission("zallara.ignore");
            setPermissionGroups("operator");
            mod = withRequiredArg("mod", "Mod # from /updates list, name or file", ArgTypes.STRING);
            // The word none is not treated specially here. It arrives as text beside numeric file
            // IDs, and handlePin decides whether it clears the pin.
            file = withRequiredArg("file", "CurseForge file ID or none", ArgTypes.STRING);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handlePin(context, context.get(mod), context.get(file));
        }
    }

    // ── Ignore ───────────────────────────────────────────────────────────

    private class IgnoreCommand extends AbstractCommand {
        /**
         * The aliases skip and block are unique among the top-level children and do not appear in
         * any nested collection.
         */
        private final RequiredArg<String> modArg;

        IgnoreCommand() {
            super("ignore", "Stop checking a mod for updates");
            addAliases("skip", "block");
            requirePermission("zallara.ignore");
            setPermissionGroups("operator");
            modArg = withRequiredArg("mod", "Mod # from /updates list, name or file", ArgTypes.STRING);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleIgnore(context, context.get(modArg));
        }
    }

    // ── Unignore ─────────────────────────────────────────────────────────

    private class UnignoreCommand extends AbstractCommand {
        /**
         * Mirrors ignore under the same node, so any sender who can ignore a mod can also undo it.
         */
        private final RequiredArg<String> modArg;

        UnignoreCommand() {
            super("unignore", "Check an ignored mod again");
            addAliases("unblock", "unskip");
            requirePermission("zallara.ignore");
            setPermissionGroups("operator");
            modArg = withRequiredArg("mod", "Mod # from /updates list, name or file", ArgTypes.STRING);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleUnignore(context, context.get(modArg));
        }
    }

    // ── Generated packs ──────────────────────────────────────────────────

    private class GeneratedCommand extends AbstractCommandCollection {
        /**
         * The three children are declared as inner classes of this collection. They still reach
         * the outer handler, because inner classes nested in inner classes keep the enclosing
         * UpdatesCommand instance.
         */
        GeneratedCommand() {
            // A nested collection: list, add and remove are reached as /updates generated <sub>.
            // The collection and every child each require zallara.ignore.
            super("generated", "Manage packs that other mods create at runtime");
            requirePermission("zallara.ignore");
            setPermissionGroups("operator");
            addSubCommand(new GeneratedListCommand());
            addSubCommand(new GeneratedAddCommand());
            addSubCommand(new GeneratedRemoveCommand());
        }

        /**
         * The aliases ls and show are scoped to this collection. The top-level list command also
         * has an ls alias, and the two are told apart by the generated prefix.
         */
        private class GeneratedListCommand extends AbstractCommand {
            GeneratedListCommand() {
                super("list", "Show generated packs and configured patterns");
                addAliases("ls", "show");
                requirePermission("zallara.ignore");
                setPermissionGroups("operator");
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                return handler.handleGeneratedList(context);
            }
        }

        private class GeneratedAddCommand extends AbstractCommand {
            private final RequiredArg<String> patternArg;

            GeneratedAddCommand() {
                super("add", "Stop checking a pack that another mod creates while the server runs");
                requirePermission("zallara.ignore");
                setPermissionGroups("operator");
                // The example *_Overrides is only description text. The pattern is passed on as
                // typed, and any glob matching happens in the handler.
                patternArg = withRequiredArg("pattern", "Pack name or glob, e.g. *_Overrides", ArgTypes.STRING);
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                return handler.handleGeneratedAdd(context, context.get(patternArg));
            }
        }

        /**
         * Takes a pattern as it was configured, which is what generated list shows. Matching it
         * against the stored patterns is up to handleGeneratedRemove.
         */
        private class GeneratedRemoveCommand extends AbstractCommand {
            private final RequiredArg<String> patternArg;

            GeneratedRemoveCommand() {
                super("remove", "Remove a generated pack pattern");
                addAliases("delete", "rm");
                requirePermission("zallara.ignore");
                setPermissionGroups("operator");
                patternArg = withRequiredArg("pattern", "Configured pattern", ArgTypes.STRING);
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                return handler.handleGeneratedRemove(context, context.get(patternArg));
            }
        }
    }

    // ── Mapping (child of updates) ──────────────────────────────────────

    private class MappingCommand extends AbstractCommandCollection {
        /**
         * Unlike generated, the children here are checked under finer nodes than their parent.
         * Granting zallara.mapping alone does not satisfy the zallara.mapping.add, remove or list
         * checks.
         */
        MappingCommand() {
            // Reached as /updates mapping, map or cf. Its children use the finer nodes
            // zallara.mapping.add, .remove and .list.
            super("mapping", "Link mods to their CurseForge projects");
            addAliases("map", "cf");
            requirePermission("zallara.mapping");
            setPermissionGroups("operator");
            addSubCommand(new MappingAddCommand());
            addSubCommand(new MappingRemoveCommand());
            addSubCommand(new MappingListCommand());
        }

        /**
         * Takes the mod first and the CurseForge reference second. handleMappingAdd receives both
         * in that order.
         */
        private class MappingAddCommand extends AbstractCommand {
            private final RequiredArg<String> modArg;
            private final RequiredArg<String> urlArg;

            MappingAddCommand() {
                super("add", "Link a mod to a CurseForge project");
                addAliases("set");
                requirePermission("zallara.mapping.add");
                setPermissionGroups("operator");
                modArg = withRequiredArg("mod", "Mod # from /updates list, name or file", ArgTypes.STRING);
                // One string holds any of a URL, a slug or a numeric project ID. Nothing here
                // tells them apart, so the handler must recognise each form.
                urlArg = withRequiredArg("url", "CurseForge URL, slug or project ID", ArgTypes.STRING);
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                return handler.handleMappingAdd(context, context.get(modArg), context.get(urlArg));
            }
        }

        /**
         * Takes only the mod, not a project, so it removes whatever link the handler has recorded
         * for that mod.
         */
        private class MappingRemoveCommand extends AbstractCommand {
            private final RequiredArg<String> modArg;

            MappingRemoveCommand() {
                super("remove", "Remove the CurseForge link of a mod");
                addAliases("delete", "rm");
                requirePermission("zallara.mapping.remove");
                setPermissionGroups("operator");
                modArg = withRequiredArg("mod", "Mod # from /updates list, name or file", ArgTypes.STRING);
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                return handler.handleMappingRemove(context, context.get(modArg));
            }
        }

        /**
         * Takes no arguments, so it shows all links at once. Its ls and show aliases match those
         * of generated list, but each belongs to its own collection.
         */
        private class MappingListCommand extends AbstractCommand {
            MappingListCommand() {
                super("list", "Show CurseForge links");
                addAliases("ls", "show");
                requirePermission("zallara.mapping.list");
                setPermissionGroups("operator");
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                return handler.handleMappingList(context);
            }
        }
    }

    // ── Cache (child of updates) ────────────────────────────────────────

    private class CacheCommand extends AbstractCommandCollection {
        /**
         * Holds two children and no execute method of its own. Work is done only through clear or
         * stats.
         */
        CacheCommand() {
            // The clear and stats children each check their own node, zallara.cache.clear and
            // zallara.cache.stats, in addition to zallara.cache.
            super("cache", "Show or clear cached CurseForge data");
            requirePermission("zallara.cache");
            setPermissionGroups("operator");
            addSubCommand(new CacheClearCommand());
            addSubCommand(new CacheStatsCommand());
        }

        /**
         * Has the aliases purge and reset. Which cached data is cleared depends on
         * handleCacheClear, because no scope argument is taken.
         */
        private class CacheClearCommand extends AbstractCommand {
            CacheClearCommand() {
                super("clear", "Clear cached CurseForge data");
                addAliases("purge", "reset");
                requirePermission("zallara.cache.clear");
                setPermissionGroups("operator");
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                return handler.handleCacheClear(context);
            }
        }

        /**
         * The info and status aliases live inside the cache collection. They differ from the
         * top-level info and status commands, which take other paths to other handler methods.
         */
        private class CacheStatsCommand extends AbstractCommand {
            CacheStatsCommand() {
                super("stats", "Show cache statistics");
                addAliases("info", "status");
                requirePermission("zallara.cache.stats");
                setPermissionGroups("operator");
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                return handler.handleCacheStats(context);
            }
        }
    }

    // ── Lang (child of updates) ─────────────────────────────────────────

    private class LangCommand extends AbstractCommand {
        /**
         * One string argument serves both as a locale code and as the keyword list.
         */
        private final RequiredArg<String> langArg;

        LangCommand() {
            super("lang", "Change the language");
            addAliases("language", "locale", "idioma");
            // Lang and reload share zallara.settings, so the language cannot be granted apart
            // from reloading the configuration.
            requirePermission("zallara.settings");
            setPermissionGroups("operator");
            // Codes such as en-us and pt-br are examples from the description and are not checked
            // here. handleLang gets the raw text and decides whether it is a known locale or the
            // list request.
            langArg = withRequiredArg("locale", "Language code such as en-us or pt-br, or list", ArgTypes.STRING);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleLang(context, context.get(langArg));
        }
    }

    // ── Reload (child of updates) ───────────────────────────────────────

    private class ReloadCommand extends AbstractCommand {
        /**
         * The alias r is unique at the top level. It takes no arguments, so the handler reloads
         * whatever configuration it manages as one step.
         */
        ReloadCommand() {
            super("reload", "Reload the configuration");
            addAliases("r");
            requirePermission("zallara.settings");
            setPermissionGroups("operator");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            return handler.handleReload(context);
        }
    }

    // ── Debug (child of updates) ────────────────────────────────────────

    private class DebugCommand extends AbstractCommandCollection {
        /**
         * Like mapping and cache, each child checks its own dotted node below this collection's
         * node.
         */
        DebugCommand() {
            // Holds only read-only diagnostic views. Each child has its own zallara.debug.*
            // node below zallara.debug.
            super("debug", "Diagnostics for support");
            addAliases("d", "diag");
            requirePermission("zallara.debug");
            setPermissionGroups("operator");
            addSubCommand(new DebugInfoCommand());
            addSubCommand(new DebugCheckCommand());
            addSubCommand(new DebugModsCommand());
        }

        /**
         * Routes to handleDebug, not to a method named after info. The alias i and the names
         * system and paths all reach this same call.
         */
        private class DebugInfoCommand extends AbstractCommand {
            DebugInfoCommand() {
                super("info", "Show environment and folder information");
                addAliases("i", "system", "paths");
                requirePermission("zallara.debug.info");
                setPermissionGroups("operator");
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                // Takes no arguments, and the returned future comes straight from the handler.
                return handler.handleDebug(context);
            }
        }

        /**
         * Shares the name check with the top-level command, but it calls handleDebugCheck and is
         * reached only through the debug collection.
         */
        private class DebugCheckCommand extends AbstractCommand {
            DebugCheckCommand() {
                super("check", "Check each mod individually with details");
                addAliases("verbose");
                requirePermission("zallara.debug.check");
                setPermissionGroups("operator");
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                return handler.handleDebugCheck(context);
            }
        }

        /**
         * The alias list lives inside the debug collection. The top-level list command is a
         * separate child that calls handleList.
         */
        private class DebugModsCommand extends AbstractCommand {
            DebugModsCommand() {
                super("mods", "Show technical details for each mod");
                addAliases("m", "list");
                requirePermission("zallara.debug.mods");
                setPermissionGroups("operator");
            }

            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                // The last leaf of the tree. Like every other execute method here, it returns the
                // handler's future without changing it.
                return handler.handleDebugMods(context);
            }
        }
    }
}
