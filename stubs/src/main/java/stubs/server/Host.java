// Stand-in for the game server, which cannot be had here (not the real server): it starts in a server
// folder, loads the plugin jars of its mods folders as the game does, runs their commands from a console
// on standard input, and lets a person join as a player, see what reaches that player and use its pages.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.common.semver.Semver;
import com.hypixel.hytale.common.util.java.ManifestUtil;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.plugin.early.ClassTransformer;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.event.EventRegistry;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginClassLoader;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import joptsimple.OptionSet;
import stubs.catalogue.CatalogueServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * {@code java stubs.server.Host [--mods DIR]... [--early-plugins DIR]... [--accept-early-plugins] [--singleplayer]
 * [--catalogue DIR]}, run in the server folder. See {@link #HELP} for the console lines.
 */
public final class Host {
    /**
     * Printed by the help line. It lists the same first words that handle switches on; any other
     * first word runs as a command from the console.
     */
    static final String HELP = """
            Console lines:
              <command> [args]             run a plugin command as the console, e.g. updates check
              join <player> [language]     a player joins (language defaults to en-US)
              leave <player>               the player leaves
              grant <player> <perm>...     give permissions (kept across joins), e.g. grant Ann zallara.ui
              revoke <player> <perm>...    take them away
              as <player> <command> [args] run a command as the player
              click <player> <selector> [value]  fire the event the page bound to that element, e.g.
                                           click Ann #NavInstalled #Button; a value fills the field it reads
              event <player> <json>        send the player's page this event data
              dismiss <player>             the player closes the page
              stop                         shut the plugins down and exit (so does the end of input)""";
    /** Held while printing, so a batch's lines stay together. */
    private static final Object OUT = new Object();
    /**
     * Splits a command line into words. A double-quoted run becomes one word without its quotes
     * (group 1); anything else is a run of non-space characters (group 2). Example: updates
     * install "My Mod" gives updates, install and My Mod.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final OptionSet options;
    /**
     * The only world. Its single thread runs every event, page and dismiss task one at a time, so
     * plugin listeners never run alongside each other.
     */
    private final World world = new World("default");
    private final Store<EntityStore> store = new Store<>(new EntityStore(world));
    /**
     * Joined players keyed by lower-case name, so Ann and ann name the same client in every
     * console line.
     */
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    /**
     * UI documents read from asset-pack jars, keyed by their path below Common/UI/Custom/. They
     * are handed to Screen.apply as a lookup. A later jar with the same path replaces an earlier
     * one.
     */
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    /** Each player's permissions by lower-case name; they stay when the player leaves. */
    private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
    /**
     * Plugins that loaded and have not failed, in load order. Commands and events search only
     * these, and stop shuts them down in reverse order.
     */
    private final List<PluginBase> plugins = new ArrayList<>();
    /**
     * The console passes every permission check, and its messages print straight away rather than
     * going through a packet queue.
     */
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(Message message) { print(message.toString()); }
    };
    /**
     * The threads alive once the world thread and printer exist but before any plugin loads. At
     * stop, a live thread not in this set is reported as left behind.
     */
    private Set<Thread> hostThreads;

    /** A joined player: what the server holds of it, and what its client shows. */
    private static final class Client {
        final PlayerRef ref;
        final Player player = new Player();
        final Ref<EntityStore> entity;
        /**
         * HUD screens keyed by the key their updates carry; drain replaces, updates and removes
         * them.
         */
        final Map<String, Screen> huds = new HashMap<>();
        /**
         * The page screen the client shows, or null when none is open. Only drain changes it, and
         * click reads it under the same lock, so it never sees a half-applied update.
         */
        Screen page;

        Client(PlayerRef ref, Ref<EntityStore> entity) {
            this.ref = ref;
            this.entity = entity;
        }
    }

    private Host(OptionSet options) {
        this.options = options;
    }

    public static void main(String[] args) throws Exception {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        // Log lines read level, [logger name], message, then any throwable.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s [%3$s] %5$s%6$s%n");
        root.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public void publish(LogRecord record) {
                // Log records share the OUT lock with print, so a log line never splits a batch of
                // printed lines.
                synchronized (OUT) {
                    super.publish(record);
                    flush();
                }
            }
        });
        // --catalogue is not a game option, so it and its value are removed before Options.parse
        // sees the rest. Example: --catalogue cat --mods m leaves --mods m. A trailing --catalogue
        // with no value stays in the list.
        List<String> gameArgs = new ArrayList<>(List.of(args));
        int at = gameArgs.indexOf("--catalogue");
        Path catalogueFolder = at >= 0 && at + 1 < gameArgs.size() ? Path.of(gameArgs.get(at + 1)) : null;
        if (catalogueFolder != null) gameArgs.subList(at, at + 2).clear();

        Host host = new Host(Options.parse(gameArgs.toArray(String[]::new)));
        CatalogueServer catalogue = null;
        // A catalogue that fails to start is reported, and the host runs on without it.
        if (catalogueFolder != null) {
            try {
                catalogue = CatalogueServer.start(catalogueFolder);
                print("Catalogue stand-in serving " + catalogueFolder.toAbsolutePath() + " on 127.0.0.1:" + catalogue.port());
            } catch (IOException | RuntimeException e) {
                print("Catalogue stand-in not started: " + e);
            }
        }
        host.run();
        if (catalogue != null) catalogue.close();
        // Ends the process even if a plugin left a non-daemon thread running.
        System.exit(0);
    }

    private void run() throws IOException {
        print("Server version " + ManifestUtil.getVersion() + " (" + ManifestUtil.getPatchline() + ") in "
                + Path.of("").toAbsolutePath());
        // The singletons are installed before any plugin loads, because plugins reach them through
        // the static getters.
        Universe.set(new Universe());
        PluginManager.set(new PluginManager());
        AssetModule.set(new AssetModule());
        // The world's executor makes its thread on the first task. Running an empty task now
        // creates that thread before the snapshot below, so stop does not report it as left over.
        onWorld(() -> {});
        // Drains every 50 ms, so replies that come later, such as from a command still running
        // after its wait, still reach the output between console lines.
        Thread printer = new Thread(() -> {
            while (true) {
                drain();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "host-printer");
        printer.setDaemon(true);
        printer.start();
        hostThreads = Thread.getAllStackTraces().keySet();

        loadEarlyPlugins();
        loadPlugins();
        print("Ready. Type help for the console lines.");
        // Input is echoed when it does not come from an interactive terminal, so a piped script
        // shows which line led to which output.
        boolean echo = System.console() == null || !System.console().isTerminal();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The loop ends on a stop line or at the end of input; both lead to stop.
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            line = line.strip();
            if (echo && !line.isEmpty()) print("> " + line);
            // Blank lines and lines starting with # are skipped, so a script can carry comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                handle(line);
            } catch (RuntimeException e) {
                print("Error: " + e);
            }
            // The world runs tasks in order on one thread. Waiting for an empty task therefore
            // waits for everything this line queued, and drain then prints what those tasks sent,
            // right after the line.
            onWorld(() -> {});
            drain();
        }
        stop();
    }

    private void loadEarlyPlugins() throws IOException {
        List<Path> folders = folders(Options.EARLY_PLUGIN_DIRECTORIES, "earlyplugins");
        for (Path folder : folders) {
            for (Path jar : jars(folder)) {
                // Early-plugin jars are skipped, each with a note, unless the server was started
                // with --accept-early-plugins.
                if (!options.has(Options.ACCEPT_EARLY_PLUGINS)) {
                    print("Early plugin " + jar + " not loaded: start with --accept-early-plugins to load it");
                    continue;
                }
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Host.class.getClassLoader());
                // Instantiates each ClassTransformer the jar provides through ServiceLoader and
                // reports it by class name.
                for (ClassTransformer transformer : ServiceLoader.load(ClassTransformer.class, loader)) {
                    print("Early plugin " + transformer.getClass().getName() + " loaded from " + jar);
                }
            }
        }
    }

    /** Loads each jar with a manifest.json naming a Main, then sets each up, then starts each. */
    private void loadPlugins() throws IOException {
        // Folders come in the order folders returns them and jars in sorted path order, so the
        // load order is the same on every run.
        for (Path folder : folders(Options.MODS_DIRECTORIES, "mods")) {
            for (Path jar : jars(folder)) {
                try {
                    JsonObject manifest = manifest(jar);
                    // A jar without manifest.json, or whose manifest has no Main, is skipped
                    // without a message.
                    if (manifest != null && manifest.has("Main")) load(folder, jar, manifest);
                } catch (ReflectiveOperationException | IOException | RuntimeException e) {
                    print("Could not load " + jar + ": " + e);
                }
            }
        }
        // Every plugin is set up before any is started. The loops iterate over copies because life
        // removes a failing plugin from plugins while they run.
        for (PluginBase plugin : List.copyOf(plugins)) life(plugin, "setup", plugin::runSetup);
        for (PluginBase plugin : List.copyOf(plugins)) {
            if (life(plugin, "start", plugin::runStart)) print("Started " + name(plugin));
        }
    }

    private void load(Path folder, Path jar, JsonObject json) throws ReflectiveOperationException, IOException {
        Map<String, String> dependencies = new HashMap<>();
        // Each dependency is kept as its name mapped to the string value.
        if (json.has("Dependencies")) json.getAsJsonObject("Dependencies").asMap().forEach((k, v) -> dependencies.put(k, v.getAsString()));
        String group = text(json, "Group");
        String name = text(json, "Name");
        PluginManifest manifest = new PluginManifest(group, name, Semver.fromString(text(json, "Version")),
                json.has("ServerVersion") ? text(json, "ServerVersion") : null, dependencies);
        // Each plugin gets its own class loader whose parent is the host's loader, so plugin and
        // host share the API classes.
        PluginClassLoader loader = new PluginClassLoader(new URL[] {jar.toUri().toURL()}, Host.class.getClassLoader(), false);
        // The data directory is the mods folder plus Group_Name. Example: Group Acme and Name
        // Tools in mods give mods/Acme_Tools.
        JavaPluginInit init = new JavaPluginInit(manifest, folder.resolve(group + "_" + name), jar, loader);
        // Main must name a JavaPlugin with a public constructor taking JavaPluginInit. Any other
        // class throws, and loadPlugins reports the jar.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(text(json, "Main")).getConstructor(JavaPluginInit.class).newInstance(init);
        plugins.add(plugin);
        PluginManager.get().plugins.add(plugin);
        // Only when IncludesAssetPack is true is the jar added as a pack and its Common/UI/Custom/
        // files read as UTF-8 text. Example: Common/UI/Custom/Pages/Main.ui is stored as
        // Pages/Main.ui.
        if (json.has("IncludesAssetPack") && json.get("IncludesAssetPack").getAsBoolean()) {
            AssetModule.get().packs.add(new AssetPack(jar, AssetPack.PackSource.MODS, false));
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                zip.stream().filter(e -> !e.isDirectory() && e.getName().startsWith("Common/UI/Custom/")).forEach(e -> {
                    try {
                        documents.put(e.getName().substring("Common/UI/Custom/".length()),
                                new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    } catch (IOException ex) {
                        // One unreadable entry is reported, and the remaining entries are still
                        // read.
                        print("Could not read " + e.getName() + " in " + jar + ": " + ex);
                    }
                });
            }
        }
        print("Loaded " + name(plugin) + " from " + jar);
    }

    /** Runs one step of a plugin's life; a plugin that fails is shut down and dropped. */
    private boolean life(PluginBase plugin, String step, Runnable action) {
        // Returns false when the step throws. Only RuntimeException is caught; an Error passes on
        // to the caller.
        try {
            action.run();
            return true;
        } catch (RuntimeException e) {
            print(name(plugin) + " failed in " + step + ": " + causes(e));
            // The plugin is removed from both lists before its shutdown, so it gets no further
            // events or commands. An exception from that shutdown is swallowed.
            plugins.remove(plugin);
            PluginManager.get().plugins.remove(plugin);
            try {
                plugin.runShutdown();
            } catch (RuntimeException ignored) {
                // Already reported above.
            }
            return false;
        }
    }

    private void stop() {
        // Players leave first, so plugins receive disconnect events while they are still running.
        for (Client client : List.copyOf(clients.values())) leave(client);
        // Shuts down in reverse load order. A shutdown that throws is reported, and the rest still
        // run.
        for (PluginBase plugin : plugins.reversed()) {
            try {
                plugin.runShutdown();
                print("Shut down " + name(plugin));
            } catch (RuntimeException e) {
                print(name(plugin) + " failed in shutdown: " + causes(e));
            }
        }
        List<String> left = List.of();
        // Polls every 100 ms for up to 3 seconds. It looks at threads in this thread group that
        // are not in the startup snapshot, skipping fork-join pool workers.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3); System.nanoTime() < end; ) {
            left = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.isAlive() && t.getThreadGroup() == Thread.currentThread().getThreadGroup()
                            && !hostThreads.contains(t) && !(t instanceof ForkJoinWorkerThread))
                    .map(Thread::getName).sorted().toList();
            if (left.isEmpty()) break;
            pause();
        }
        print("Threads left running after shutdown: " + (left.isEmpty() ? "none" : String.join(", ", left)));
    }

    private void handle(String line) {
        // Splits into at most three parts, so the third keeps the rest of the line with its
        // spaces: the command for as, the selector and value for click, the JSON for event.
        String[] words = line.split("\\s+", 3);
        switch (words[0].toLowerCase()) {
            case "help" -> print(HELP);
            case "join" -> join(need(words, 2, "join <player> [language]")[1], words.length > 2 ? words[2] : "en-US");
            case "leave" -> leave(client(need(words, 2, "leave <player>")[1]));
            case "grant", "revoke" -> {
                // The kept set changes even for a player who is not joined; the change applies at
                // their next join. Names are matched case-insensitively.
                Set<String> permissions = granted.computeIfAbsent(need(words, 3, words[0] + " <player> <permission>...")[1].toLowerCase(),
                        k -> new LinkedHashSet<>());
                for (String permission : words[2].split("\\s+")) {
                    if (words[0].equalsIgnoreCase("grant")) permissions.add(permission);
                    else permissions.remove(permission);
                }
                Client client = clients.get(words[1].toLowerCase());
                // For a joined player, retainAll then addAll makes the live permission set equal
                // to the kept set, so a revoke takes effect at once.
                if (client != null) client.ref.permissions.retainAll(permissions);
                if (client != null) client.ref.permissions.addAll(permissions);
                print(words[1] + " has " + permissions.stream().sorted().collect(Collectors.joining(" ")));
            }
            case "as" -> command(client(need(words, 3, "as <player> <command> [args]")[1]).ref, words[2]);
            case "click" -> click(client(need(words, 3, "click <player> <selector> [value]")[1]), words[2]);
            // The JSON is parsed and written back compactly. Invalid JSON throws, and run reports
            // it.
            case "event" -> event(client(need(words, 3, "event <player> <json>")[1]), JsonParser.parseString(words[2]).toString());
            case "dismiss" -> {
                Client client = client(need(words, 2, "dismiss <player>")[1]);
                // Runs on the world thread and waits. closeCustomPage queues a Closed entry and
                // calls the page's onDismiss.
                onWorld(() -> client.player.getPageManager().closeCustomPage());
            }
            // Any other first word runs the whole line as a command from the console.
            default -> command(console, line);
        }
    }

    // ---- Commands ----

    /** Finds the command and sub-command the words name, checks the permission, binds the arguments and runs it. */
    private void command(CommandSender sender, String line) {
        // A leading slash is dropped, so /updates check and updates check are the same.
        List<String> words = WORD.matcher(line.startsWith("/") ? line.substring(1) : line).results()
                .map(m -> m.group(1) != null ? m.group(1) : m.group(2)).collect(Collectors.toCollection(ArrayList::new));
        // Searches the commands of all loaded plugins in load order. The first whose name or alias
        // matches, ignoring case, wins.
        AbstractCommand command = find(plugins.stream().flatMap(p -> p.getCommandRegistry().commands.stream()).toList(), words.getFirst());
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + words.getFirst() + ". Type help for the console lines."));
            return;
        }
        StringBuilder path = new StringBuilder("/" + command.getName());
        int n = 1;
        // Goes down through sub-commands while the next word names one. Example: updates check now
        // with no sub-command now stops at /updates check, with n = 2 and now left as an argument.
        for (AbstractCommand sub; n < words.size() && (sub = find(command.getSubCommands(), words.get(n))) != null; n++) {
            command = sub;
            path.append(' ').append(sub.getName());
        }
        // Only the deepest command reached is checked for permission.
        if (!command.hasPermission(sender)) {
            sender.sendMessage(Message.raw("You do not have permission to use " + path + "."));
            return;
        }
        CommandContext context;
        try {
            // The words after the command path become its arguments. A binding failure comes as
            // IllegalArgumentException and is turned into a usage reply.
            context = new CommandContext(command, sender, words.subList(n, words.size()));
        } catch (IllegalArgumentException e) {
            // A command with sub-commands lists them, as in <check|install>. A command without
            // them lists its required arguments, as in <player>.
            String usage = command.getSubCommands().isEmpty()
                    ? command.getRequiredArgs().stream().map(a -> " <" + a.getName() + ">").collect(Collectors.joining())
                    : command.getSubCommands().stream().map(AbstractCommand::getName).collect(Collectors.joining("|", " <", ">"));
            sender.sendMessage(Message.raw(e.getMessage() + ". Usage: " + path + usage));
            return;
        }
        try {
            // Waits up to 120 s. On timeout the command keeps running, and the printer thread
            // prints its later replies.
            command.run(context).get(120, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            print(path + " is still running; its replies will follow.");
        } catch (Exception e) {
            print(path + " failed: " + causes(e));
        }
    }

    private static AbstractCommand find(List<AbstractCommand> commands, String name) {
        return commands.stream().filter(c -> c.getName().equalsIgnoreCase(name)
                || c.getAliases().stream().anyMatch(name::equalsIgnoreCase)).findFirst().orElse(null);
    }

    // ---- Players ----

    private void join(String name, String language) {
        // Names are matched ignoring case, so Ann cannot join while ann is here.
        if (clients.containsKey(name.toLowerCase())) throw new IllegalArgumentException(name + " is already here");
        // A name-based UUID built from player: plus the name as typed. The same name gives the
        // same UUID on each join and each run.
        PlayerRef ref = new PlayerRef(UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)), name,
                language, new PacketHandler());
        // Permissions granted earlier, even before this player ever joined, apply from the moment
        // they join.
        ref.permissions.addAll(granted.getOrDefault(name.toLowerCase(), Set.of()));
        // The entity holds both the PlayerRef and Player components, and the PlayerRef points back
        // to the entity.
        Client client = new Client(ref, new Ref<>(store));
        store.putComponent(client.entity, PlayerRef.getComponentType(), ref);
        store.putComponent(client.entity, Player.getComponentType(), client.player);
        ref.setReference(client.entity);
        clients.put(name.toLowerCase(), client);
        Universe.get().players.add(ref);
        print(name + " joined (" + language + ")");
        // Connect, then ready, each waited on the world thread, so listeners always see them in
        // that order.
        onWorld(() -> fire(new PlayerConnectEvent(ref, client.player)));
        onWorld(() -> fire(new PlayerReadyEvent(client.entity, client.player)));
    }

    private void leave(Client client) {
        // The disconnect is fired and finished, and drain prints anything sent during it. Only
        // then is the player removed and its queue dropped with it.
        onWorld(() -> fire(new PlayerDisconnectEvent(client.ref)));
        onWorld(() -> {});
        drain();
        Universe.get().players.remove(client.ref);
        // The entity and the PlayerRef are marked invalid, so plugin code still holding them can
        // tell the player has gone.
        client.entity.invalidate();
        client.ref.setValid(false);
        clients.remove(client.ref.getUsername().toLowerCase());
        print(client.ref.getUsername() + " left");
    }

    private void fire(Object event) {
        // Called on the world thread. It visits plugins in load order and their registrations in
        // the order made.
        for (PluginBase plugin : plugins) {
            for (EventRegistry.Registration<?> registration : plugin.getEventRegistry().registrations) {
                // isInstance means a listener registered for a supertype also receives the event.
                // The global flag is not consulted.
                if (!registration.type().isInstance(event)) continue;
                try {
                    @SuppressWarnings("unchecked")
                    EventRegistry.Registration<Object> listener = (EventRegistry.Registration<Object>) registration;
                    listener.listener().accept(event);
                } catch (RuntimeException e) {
                    print(name(plugin) + " failed on " + event.getClass().getSimpleName() + ": " + causes(e));
                }
            }
        }
    }

    /** Fires the event bound to the element, Activating first; @ entries read their field, which a value fills first. */
    private void click(Client client, String rest) {
        // One or more #id or #id[index] words, then the rest as the value. Example: #Search #Input
        // hello gives selector #Search #Input and value hello; #NavInstalled #Button gives an
        // empty value.
        Matcher m = Pattern.compile("((?:#\\w+(?:\\[\\d+])?\\s*)+)(.*)").matcher(rest);
        if (!m.matches()) throw new IllegalArgumentException("click <player> <selector> [value]");
        String selector = m.group(1).strip();
        String value = m.group(2).strip();
        JsonObject json = new JsonObject();
        // The same lock drain holds, so the page cannot change while its bindings and fields are
        // read.
        synchronized (this) {
            Screen page = client.page;
            Screen.Element element = page == null ? null : page.find(selector);
            if (element == null || element.events.isEmpty()) {
                print(client.ref.getUsername() + "'s page has no event bound to " + selector);
                return;
            }
            // With no value, Activating is preferred. With a value, ValueChanged comes first, so a
            // typed value fires a value-change binding when the element has one.
            List<CustomUIEventBindingType> order = value.isEmpty()
                    ? List.of(CustomUIEventBindingType.Activating, CustomUIEventBindingType.ValueChanged, CustomUIEventBindingType.Validating)
                    : List.of(CustomUIEventBindingType.ValueChanged, CustomUIEventBindingType.Activating, CustomUIEventBindingType.Validating);
            EventData data = order.stream().map(element.events::get).filter(Objects::nonNull).findFirst().orElseThrow();
            data.getEntries().forEach((key, source) -> {
                // An @ key whose source starts with # reads a field. When a value was given, the
                // property named after the first dot is set first. Example: source #Search.Value
                // sets Value to the typed text, then reads it back.
                if (key.startsWith("@") && source.startsWith("#")) {
                    Screen.Element field = page.find(source);
                    if (!value.isEmpty() && field != null) field.props.put(source.substring(source.indexOf('.') + 1), value);
                    json.addProperty(key, page.value(source));
                } else {
                    // Other entries are sent with their literal value.
                    json.addProperty(key, source);
                }
            });
        }
        // Sent after the lock is released, because event waits on the world thread while the
        // printer's drain needs that lock.
        event(client, json.toString());
    }

    private void event(Client client, String json) {
        PageManager pages = client.player.getPageManager();
        // With no page open nothing is sent, and the player's name is printed with a note.
        if (pages.getCustomPage() == null) {
            print(client.ref.getUsername() + " has no page open");
            return;
        }
        print(client.ref.getUsername() + " sends " + json);
        // The page handles the event on the world thread; its replies are printed by the next
        // drain.
        onWorld(() -> pages.handleEvent(json));
    }

    // ---- Output ----

    /** Prints everything queued for the players, in order, updating what each client shows. */
    private synchronized void drain() {
        // Synchronized, because both the printer thread and the console call it. Each entry is
        // taken off a queue once, so it prints once and in the order sent.
        for (Client client : clients.values()) {
            String prefix = "[" + client.ref.getUsername() + "] ";
            for (Object sent; (sent = client.ref.getPacketHandler().sent.poll()) != null; ) {
                switch (sent) {
                    case Message message -> print(prefix + "chat: " + message);
                    case NotificationUtil.Notification n -> print(prefix + "notification " + n.style() + ": " + n.primary()
                            + (n.secondary() == null || n.secondary().toString().isEmpty() ? "" : " | " + n.secondary()));
                    case AssetInitialize asset -> print(prefix + "asset " + asset.asset().name() + " (" + asset.size() + " bytes)");
                    // Asset parts and finalize entries print nothing; the initialize entry already
                    // gave the asset's name and size.
                    case AssetPart _, AssetFinalize _ -> { }
                    case InteractiveCustomUIPage.Update u -> {
                        // A clearing update, or the first update with no screen yet, starts a
                        // fresh screen. Other updates apply onto the current one.
                        if (u.clear() || client.page == null) client.page = new Screen();
                        print(prefix + "page " + u.page().getClass().getSimpleName() + (u.clear() ? " built" : " update"),
                                client.page.apply(u.commands(), u.events(), documents::get));
                    }
                    case PageManager.Closed closed -> {
                        client.page = null;
                        print(prefix + "page " + closed.page().getClass().getSimpleName() + " closed");
                    }
                    case CustomUIHud.Update u -> {
                        // A clearing HUD update replaces that key's screen. HUDs get an empty
                        // event builder, so click finds no events on them.
                        Screen hud = u.clear() ? new Screen() : client.huds.computeIfAbsent(u.key(), k -> new Screen());
                        client.huds.put(u.key(), hud);
                        print(prefix + "hud " + u.key() + (u.clear() ? " built" : " update"),
                                hud.apply(u.commands(), new UIEventBuilder(), documents::get));
                    }
                    case HudManager.Removed removed -> {
                        client.huds.remove(removed.key());
                        print(prefix + "hud " + removed.key() + " removed");
                    }
                    // Anything else is printed with its toString.
                    default -> print(prefix + sent);
                }
            }
        }
    }

    static void print(String line) {
        // Printer, console and log handler all print under OUT, so their lines never interleave.
        synchronized (OUT) {
            System.out.println(line);
        }
    }

    private static void print(String head, List<String> lines) {
        // Keeps a head and its lines together. The nested print takes OUT again, which Java
        // monitors allow.
        synchronized (OUT) {
            print(head);
            lines.forEach(Host::print);
        }
    }

    // ---- Helpers ----

    /** Runs the task on the world thread and waits for it. */
    private void onWorld(Runnable task) {
        try {
            // Waits up to 60 s. A failure or timeout is reported, not thrown. On timeout the task
            // keeps running on the world thread and later tasks queue behind it.
            CompletableFuture.runAsync(task, world).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            print("World task failed: " + causes(e));
        }
    }

    private Client client(String name) {
        Client client = clients.get(name.toLowerCase());
        // The IllegalArgumentException reaches run, which reports it.
        if (client == null) throw new IllegalArgumentException("No player " + name + " here; join " + name + " first");
        return client;
    }

    private static String[] need(String[] words, int count, String usage) {
        // Example: click Ann splits into 2 words where 3 are needed, so this prints the usage.
        if (words.length < count) throw new IllegalArgumentException("Usage: " + usage);
        return words;
    }

    /** The folders given with the option, or the default one in the server folder. */
    private List<Path> folders(joptsimple.OptionSpec<Path> option, String fallback) {
        // The default folder comes first, then the given ones. The set drops an exact repeat, so
        // --mods mods is loaded only once.
        Set<Path> folders = new LinkedHashSet<>(List.of(Path.of(fallback)));
        folders.addAll(options.valuesOf(option));
        return List.copyOf(folders);
    }

    private static List<Path> jars(Path folder) throws IOException {
        // A missing folder gives no jars and no error.
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            // Only regular files ending in .jar, in sorted order.
            return files.filter(f -> f.toString().endsWith(".jar") && Files.isRegularFile(f)).sorted().toList();
        }
    }

    private static JsonObject manifest(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            var entry = zip.getEntry("manifest.json");
            // Gives null when the jar has no manifest.json. A manifest that is not a JSON object
            // throws, and loadPlugins reports the jar.
            return entry == null ? null
                    : JsonParser.parseString(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String text(JsonObject json, String key) {
        // A missing key throws IllegalArgumentException, so loadPlugins reports the jar instead of
        // loading it.
        if (!json.has(key)) throw new IllegalArgumentException("manifest.json has no " + key);
        return json.get(key).getAsString();
    }

    private static String name(PluginBase plugin) {
        // The group and name joined by a colon, then the version.
        return plugin.getManifest().getGroup() + ":" + plugin.getManifest().getName() + " " + plugin.getManifest().getVersion();
    }

    private static String causes(Throwable e) {
        StringBuilder text = new StringBuilder(String.valueOf(e));
        // Example: an ExecutionException caused by an IllegalStateException prints as the first,
        // then <- and the second.
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) text.append(" <- ").append(cause);
        return text.toString();
    }

    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller rather than clearing it.
            Thread.currentThread().interrupt();
        }
    }
}
