/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It is not the proxy: it loads every
 * plug-in jar in ./plugins through the API's own PluginManager, runs and cancels their scheduled
 * tasks, and reads lines on standard input, typed as players or at the console:
 *   join <player> <server> [permission ...]   a player comes online on that server
 *   quit <player>                             the player leaves
 *   <player> /<command> [args ...]            the player types a command in chat
 *   <command> [args ...]                      typed at the console
 *   end (or the end of the input)             the plug-ins are disabled and the proxy stops
 * Every message is printed as "[<player>] <text>" or "[console] <text>". A setting
 * -Dplugin.<plug-in name>.<field>=<value> sets a public static field of that plug-in's main class
 * before it is enabled. Members that neither the plug-ins nor the API call throw
 * UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

    private static final BungeeCord instance = new BungeeCord();
    /** Answer of a stub for a member it does not implement. */
    private static final Object NONE = new Object();
    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private final Logger logger = Logger.getLogger("BungeeCord");
    /** Online players by lower-cased name. */
    private final Map<String, ProxiedPlayer> players = new ConcurrentSkipListMap<>();
    private final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    /** Scheduled tasks by the plug-in that set them. */
    private final Map<Plugin, Collection<ScheduledFuture<?>>> tasks = new ConcurrentHashMap<>();
    private final TaskScheduler scheduler = stub(TaskScheduler.class, (member, args) -> {
        if (member.equals("cancel") && args.length == 1 && args[0] instanceof Plugin owner) {
            Collection<ScheduledFuture<?>> owned = tasks.remove(owner);
            if (owned == null) {
                return 0;
            }
            owned.forEach(future -> future.cancel(false));
            return owned.size();
        }
        if (!member.equals("schedule") || args.length != 5) {
            return NONE;
        }
        Runnable task = (Runnable) args[1];
        // Every task runs at a fixed rate on the one daemon Scheduler thread, so a slow task
        // delays all others; the proxy's scheduler runs tasks on a thread pool.
        tasks.computeIfAbsent((Plugin) args[0], owner -> new ConcurrentLinkedQueue<>()).add(executor.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, (Long) args[2], (Long) args[3], (TimeUnit) args[4]));
        // Every member of the returned task throws, whereas the proxy's task gives its id and can
        // cancel itself.
        return stub(ScheduledTask.class, (m, a) -> NONE);
    });
    private final CommandSender console = stub(CommandSender.class, (member, args) -> switch (member) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> tell("console", args);
        default -> NONE;
    });
    private final ProxyConfig config = stub(ProxyConfig.class, (member, args) -> member.equals("isLogCommands") ? false : NONE);
    private PluginManager pluginManager;

    public static BungeeCord getInstance() {
        return instance;
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        ProxyServer.setInstance(instance);
        instance.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("end");) {
            try {
                instance.type(line.trim());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        instance.stop();
    }

    private void start() throws ReflectiveOperationException {
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        for (Plugin plugin : pluginManager.getPlugins()) {
            String settings = "plugin." + plugin.getDescription().getName() + ".";
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith(settings)) {
                    plugin.getClass().getField(key.substring(settings.length())).set(null, System.getProperty(key));
                }
            }
        }
        pluginManager.enablePlugins();
    }

    private void type(String line) {
        String[] words = line.split(" +");
        if (words[0].isEmpty()) {
            return;
        }
        if (words[0].equals("join")) {
            ServerInfo server = servers.computeIfAbsent(words[2], name -> stub(ServerInfo.class, (member, args) -> member.equals("getName") ? name : NONE));
            players.put(words[1].toLowerCase(), player(words[1], server, new HashSet<>(Arrays.asList(words).subList(3, words.length))));
        } else if (words[0].equals("quit")) {
            players.remove(words[1].toLowerCase());
        } else {
            ProxiedPlayer player = words.length > 1 && words[1].startsWith("/") ? getPlayer(words[0]) : null;
            CommandSender sender = player == null ? console : player;
            String command = player == null ? line : line.substring(line.indexOf('/') + 1);
            if (!pluginManager.dispatchCommand(sender, command)) {
                sender.sendMessage("Unknown command: " + command);
            }
        }
    }

    private ProxiedPlayer player(String name, ServerInfo joined, Set<String> permissions) {
        AtomicReference<ServerInfo> at = new AtomicReference<>(joined);
        Server server = stub(Server.class, (member, args) -> member.equals("getInfo") ? at.get() : NONE);
        return stub(ProxiedPlayer.class, (member, args) -> switch (member) {
            case "getName", "getDisplayName" -> name;
            // Permissions are only those listed on the join line, with none of the groups from a
            // proxy config.
            case "hasPermission" -> permissions.contains(args[0]);
            case "getServer" -> server;
            case "sendMessage" -> tell(name, args);
            case "connect" -> {
                if (args.length != 1 || !(args[0] instanceof ServerInfo)) {
                    yield NONE;
                }
                at.set((ServerInfo) args[0]);
                out.println("* " + name + " moves to server " + at.get().getName());
                yield null;
            }
            default -> NONE;
        });
    }

    /** Prints a message that one sender gets: text, or a chat component as its legacy text and the command a click runs. */
    private static Object tell(String who, Object[] args) {
        if (args.length != 1 || !(args[0] instanceof String || args[0] instanceof BaseComponent)) {
            return NONE;
        }
        Object message = args[0];
        if (message instanceof BaseComponent) {
            BaseComponent component = (BaseComponent) message;
            message = component.toLegacyText() + (component.getClickEvent() == null ? "" : " {click: " + component.getClickEvent().getValue() + "}");
        }
        out.println("[" + who + "] " + message);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> members) {
        return (T) Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object[] given = args == null ? new Object[0] : args;
            switch (method.getName()) {
                case "equals":
                    return self == given[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
                default:
                    Object result = members.apply(method.getName(), given);
                    if (result == NONE) {
                        throw new UnsupportedOperationException(method.toString());
                    }
                    return result;
            }
        });
    }

    @Override
    public String getTranslation(String name, Object... args) {
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    /** Disables every plug-in, as the proxy does when it shuts down, and exits. */
    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        executor.shutdownNow();
        System.exit(0);
    }

    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
