// Stand-in for a Spigot game server: loads plug-in jars, passes events, runs commands and carries plug-in messages.
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, Messenger {
    private static final Logger LOG = Logger.getLogger("Server");

    final Consumer<String> out;
    final StandInScheduler scheduler = new StandInScheduler();
    final StandInWorld world = new StandInWorld(this);
    final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    /**
     * Permissions whose plugin.yml default is true; ops and the console have every permission. A
     * test may take one away, as a permissions plug-in would.
     */
    public final Set<String> grantedToAll = new HashSet<>();
    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final List<PluginMessageListenerRegistration> incoming = new ArrayList<>();
    private final Set<String> outgoing = new HashSet<>();
    private boolean packetEvents;

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    /**
     * @param folder the server folder, holding plugins/
     * @param out    where each line a client sees and each log line goes
     */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                out.accept("[" + record.getLevel() + "] [" + record.getLoggerName() + "] "
                        + new SimpleFormatter().formatMessage(record) + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** A class loader of its own over the jar; its own resources come before the server's. */
    public static ClassLoader jarLoader(File jar) throws IOException {
        return new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        };
    }

    /**
     * Writes bStats' switch as off when missing, enables the PacketEvents stand-in unless left out,
     * then loads each plug-in through its plugin.yml and enables them, soft dependencies first.
     */
    public void start(List<ClassLoader> pluginLoaders, boolean withPacketEvents) throws IOException {
        File bStats = new File(folder, "plugins/bStats/config.yml");
        if (!bStats.exists()) {
            Files.createDirectories(bStats.getParentFile().toPath());
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        PacketEvents.setAPI(null);
        if (withPacketEvents) {
            JavaPlugin packetEventsPlugin = new JavaPlugin() {
                @Override
                public void onEnable() {
                    PacketEvents.setAPI(new PacketEventsAPI<Object>() {
                    });
                    packetEvents = true;
                }
            };
            byte[] yml = "name: packetevents\nversion: 2.7.0\nmain: standin\n".getBytes(StandardCharsets.UTF_8);
            packetEventsPlugin.init(this, new PluginDescriptionFile(new ByteArrayInputStream(yml)), pluginFolder("packetevents"));
            plugins.add(packetEventsPlugin);
            enablePlugin(packetEventsPlugin);
        }
        List<JavaPlugin> pending = new ArrayList<>();
        for (ClassLoader loader : pluginLoaders) {
            pending.add(load(loader));
        }
        // Only softdepend sets the order: next is the first plug-in with no soft dependency still
        // pending, or the first pending one when all wait, so [A softdepend B, B] enables B, then
        // A. Bukkit also reads depend and refuses a plug-in whose depend is missing.
        while (!pending.isEmpty()) {
            JavaPlugin next = pending.stream()
                    .filter(p -> p.getDescription().getSoftDepend().stream()
                            .noneMatch(dep -> pending.stream().anyMatch(q -> q.getName().equals(dep))))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            plugins.add(next);
            enablePlugin(next);
        }
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin load(ClassLoader loader) throws IOException {
        URL url = loader.getResource("plugin.yml");
        if (url == null) {
            throw new IOException("No plugin.yml");
        }
        byte[] yml;
        try (InputStream in = url.openStream()) {
            yml = in.readAllBytes();
        }
        PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(yml));
        Map<String, Object> permissions = (Map<String, Object>) new Yaml().<Map<String, Object>>load(new ByteArrayInputStream(yml))
                .getOrDefault("permissions", Map.of());
        permissions.forEach((name, spec) -> {
            if (spec instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("default"))) {
                grantedToAll.add(name);
            }
        });
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, description, pluginFolder(description.getName()));
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot load " + description.getName(), e);
        }
    }

    private File pluginFolder(String name) {
        return new File(folder, "plugins/" + name);
    }

    private void enablePlugin(JavaPlugin plugin) {
        LOG.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Disables every enabled plug-in, in reverse order. */
    public void stop() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    /** Lets the player in, then sends its client the spawn of each crystal already there. */
    public StandInPlayer join(String name, int ping, boolean op, boolean bedrock) {
        StandInPlayer player = new StandInPlayer(this, name, ping, op);
        FloodgateApi.getInstance().setFloodgatePlayer(player.getUniqueId(), bedrock);
        players.put(name, player);
        LOG.info(name + " joined the game");
        // Only PlayerJoinEvent is called; Spigot calls pre-login and login events first, and a
        // handler of those may turn the player away.
        callEvent(new PlayerJoinEvent(player));
        world.crystals().forEach(crystal -> player.sendPacket(crystal.spawnPacket()));
        return player;
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        LOG.info(player.getName() + " left the game");
    }

    public JavaPlugin plugin(String name) {
        return (JavaPlugin) getPlugin(name);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /** Runs onDisable, then drops the plug-in's handlers, tasks and channels. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        LOG.info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error while disabling " + plugin.getName(), t);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        scheduler.cancelTasks(plugin);
        // Outgoing channels stay registered, unlike Bukkit, which drops a disabled plug-in's
        // outgoing channels along with its incoming ones.
        incoming.removeIf(r -> r.getPlugin() == plugin);
    }

    /** Keeps the handlers ordered by priority; within one, in registration order. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Only public methods are found through getMethods, while Bukkit also registers the
            // listener's non-public handlers; ignoreCancelled is not read, so handlers see
            // cancelled events too.
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new RegisteredHandler(plugin, listener, method, annotation.priority()));
            }
        }
        handlers.sort(Comparator.comparing(RegisteredHandler::priority));
    }

    public void callEvent(Event event) {
        for (RegisteredHandler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs a command line, without its slash, through the plug-in command it names. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Error running /" + line, e);
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        return plugins.stream().filter(Plugin::isEnabled).map(p -> p.getCommand(label))
                .filter(c -> c != null).findFirst().orElse(null);
    }

    boolean hasPermission(boolean op, String permission) {
        // Ops get every permission, even one whose plugin.yml default is false, which Bukkit
        // withholds from ops too; a not op default reaches no one who is not an op, and child
        // permissions are not followed.
        return op || grantedToAll.contains(permission);
    }

    boolean packetEvents() {
        return packetEvents;
    }

    void receivePluginMessage(Player player, String channel, byte[] message) {
        for (PluginMessageListenerRegistration registration : List.copyOf(incoming)) {
            if (registration.getChannel().equals(channel)) {
                registration.getListener().onPluginMessageReceived(channel, player, message);
            }
        }
    }

    void checkOutgoing(String channel) {
        if (!outgoing.contains(channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered for outgoing messages");
        }
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Channel names are not checked and a repeated registration is added again, so the
        // listener gets each message twice; Bukkit's messenger rejects both.
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        incoming.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.getPlugin() == plugin && r.getChannel().equals(channel) && r.getListener() == listener);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // The plug-in is ignored, so once one plug-in registers a channel any plug-in may send on
        // it, and one plug-in unregistering removes it for all; Bukkit keeps the channels per
        // plug-in.
        outgoing.add(channel);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(channel);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in 1.5.0 (MC: 1.21.4)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size from 0 up is accepted, while Spigot allows only multiples of 9 from 9 to 54.
        return new StandInInventory(owner, size, title);
    }
}
