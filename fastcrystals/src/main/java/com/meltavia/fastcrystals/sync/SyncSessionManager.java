/*
 * Runs the server side of the sync channel: start registers it, incoming messages are decoded and
 * dispatched by type, and stop unregisters it and drops all sessions. A HELLO creates or resets a
 * per-player Session and, if the protocol matches, issues a random non-zero token in an ACK. Every
 * later packet must carry that token and the current protocol, arrive within 8 seconds of the last
 * accepted packet and, for place and break, use a strictly increasing sequence. Break intents are
 * rate limited per session, and the server picks the crystal itself and checks range and line of
 * sight before attacking. Sessions are removed when the player quits.
 */
package com.meltavia.fastcrystals.sync;

import com.meltavia.fastcrystals.core.repository.SettingsRepository;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.util.BoundingBox;

/**
 * Owns Fastcrystals Ultra Sync sessions.
 */
public final class SyncSessionManager implements PluginMessageListener, Listener {

    /**
     * Measured from lastSeenNanos; once exceeded, validSession and isSynced reject the session
     * until a new HELLO.
     */
    private static final long SYNC_TIMEOUT_NANOS = 8_000_000_000L;
    /**
     * Measured from detectedAtNanos, which only a HELLO sets, so heartbeats do not extend
     * detection.
     */
    private static final long DETECTED_TIMEOUT_NANOS = 30_000_000_000L;
    private static final int MAX_BREAK_INTENTS_PER_SECOND = 25;

    private final JavaPlugin plugin;
    private final SettingsRepository settingsRepository;
    /**
     * Source of the session tokens issued in handleHello.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by player UUID; entries are created only by HELLO and removed on quit or by stop.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public SyncSessionManager(JavaPlugin plugin, SettingsRepository settingsRepository) {
        this.plugin = plugin;
        this.settingsRepository = settingsRepository;
    }

    public void start() {
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, SyncProtocol.CHANNEL, this);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, SyncProtocol.CHANNEL);
    }

    /**
     * After clearing, every token-checked packet fails until the client sends a new HELLO.
     */
    public void stop() {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, SyncProtocol.CHANNEL, this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, SyncProtocol.CHANNEL);
        sessions.clear();
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on other channels or without a player are ignored.
        if (!SyncProtocol.CHANNEL.equals(channel) || player == null) return;
        SyncProtocol.Packet packet = SyncProtocol.decode(message);
        // Malformed messages and any type other than the four below are dropped without a reply.
        if (packet == null) return;
        switch (packet.type()) {
            case SyncProtocol.HELLO -> handleHello(player, packet);
            case SyncProtocol.HEARTBEAT -> handleHeartbeat(player, packet);
            case SyncProtocol.PLACE_HINT -> handlePlaceHint(player, packet);
            case SyncProtocol.BREAK_INTENT -> handleBreakIntent(player, packet);
            default -> {}
        }
    }

    private void handleHello(Player player, SyncProtocol.Packet packet) {
        long now = System.nanoTime();
        // An existing session is reused, but its fields are reset below, so a repeated HELLO
        // restarts the session (lastSequence back to 0); clientOptimizationsEnabled is not reset
        // and keeps its previous value.
        Session session = sessions.computeIfAbsent(player.getUniqueId(), ignored -> new Session());
        session.detectedAtNanos = now;
        session.lastSeenNanos = now;
        // In a HELLO the sequence field carries the mod's version code and flags carries its
        // capabilities.
        session.modVersionCode = packet.sequence();
        session.clientCapabilities = packet.flags();
        session.protocol = packet.protocol();
        session.compatible = packet.protocol() == SyncProtocol.PROTOCOL;
        session.lastSequence = 0;
        session.breakWindowStartedNanos = now;
        session.breaksInWindow = 0;

        // An incompatible client gets no ACK and keeps token 0, which validSession always rejects;
        // it still counts as detected, and getProtocol reports its protocol.
        if (!session.compatible) {
            session.token = 0L;
            return;
        }

        long token;
        // Zero is excluded because token 0 marks a session without a valid token.
        do { token = random.nextLong(); } while (token == 0L);
        session.token = token;
        // The ACK echoes the client's nonce, sends the plugin version code in sequence and the
        // server feature bits in flags.
        send(player, new SyncProtocol.Packet(
                SyncProtocol.ACK, SyncProtocol.PROTOCOL, token, packet.nonce(),
                SyncProtocol.PLUGIN_VERSION_CODE, 0, 0, 0,
                SyncProtocol.SERVER_FEATURES, System.nanoTime()));
    }

    private void handleHeartbeat(Player player, SyncProtocol.Packet packet) {
        // Heartbeats skip the sequence check, so they do not advance lastSequence.
        Session session = validSession(player, packet, false);
        if (session == null) return;
        session.lastSeenNanos = System.nanoTime();
        // A heartbeat with this bit clear turns off break intents; handleBreakIntent then answers
        // BREAK_FAIL.
        session.clientOptimizationsEnabled =
                (packet.flags() & SyncProtocol.CAP_PREVIEW_BREAK_INTENT) != 0;
        send(player, response(SyncProtocol.HEARTBEAT_ACK, session, packet, 0));
    }

    private void handlePlaceHint(Player player, SyncProtocol.Packet packet) {
        Session session = validSession(player, packet, true);
        // validSession has already recorded the sequence here; if the module is disabled, no reply
        // is sent at all.
        if (session == null || !moduleEnabled(player)) return;
        session.lastSeenNanos = System.nanoTime();

        // The reply's flags field carries the crystal's entity ID, or 0 on failure.
        EnderCrystal crystal = findCrystalAtBase(player, packet.x(), packet.y(), packet.z());
        if (crystal != null) {
            send(player, response(SyncProtocol.PLACE_OK, session, packet, crystal.getEntityId()));
            return;
        }

        // Look again one tick later, in case the crystal has not spawned yet.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The token comparison catches a quit or a new HELLO between scheduling and running (a
            // new HELLO issues a new token); in those cases no reply is sent.
            Session current = sessions.get(player.getUniqueId());
            if (current == null || current.token != session.token || !isSynced(player)) return;
            EnderCrystal delayed = findCrystalAtBase(player, packet.x(), packet.y(), packet.z());
            byte type = delayed != null ? SyncProtocol.PLACE_OK : SyncProtocol.PLACE_FAIL;
            send(player, response(type, current, packet, delayed != null ? delayed.getEntityId() : 0));
        }, 1L);
    }

    private void handleBreakIntent(Player player, SyncProtocol.Packet packet) {
        Session session = validSession(player, packet, true);
        if (session == null) return;
        session.lastSeenNanos = System.nanoTime();

        // Checks short-circuit in order, so a request only counts toward the rate limit when the
        // module and client optimizations are enabled; every failure here replies BREAK_FAIL with
        // flags 0.
        if (!moduleEnabled(player)
                || !session.clientOptimizationsEnabled
                || !consumeBreakRate(session)
                || !player.isOnline() || player.isDead()
                || player.getGameMode() == GameMode.SPECTATOR) {
            send(player, response(SyncProtocol.BREAK_FAIL, session, packet, 0));
            return;
        }

        EnderCrystal crystal = findCrystalAtBase(player, packet.x(), packet.y(), packet.z());
        // The server picks the crystal from the base coordinates, then requires it within
        // interaction range of the eye and in line of sight.
        if (crystal == null || !withinVanillaInteractionRange(player, crystal) || !player.hasLineOfSight(crystal)) {
            send(player, response(SyncProtocol.BREAK_FAIL, session, packet, 0));
            return;
        }

        try {
            // The attack may fail or be cancelled; the response reports whether
            // the crystal is gone afterwards.
            player.attack(crystal);
            // The crystal counts as destroyed when it is dead or no longer valid after the attack.
            boolean destroyed = crystal.isDead() || !crystal.isValid();
            send(player, response(
                    destroyed ? SyncProtocol.BREAK_OK : SyncProtocol.BREAK_FAIL,
                    session, packet, crystal.getEntityId()));
        } catch (Throwable throwable) {
            // Any error from the attack is reported as BREAK_FAIL; it is logged only when the
            // debug-mode setting is true.
            if (plugin.getConfig().getBoolean("debug-mode", false)) {
                plugin.getLogger().warning(
                        "Ultra Sync break intent failed for " + player.getName()
                                + ": " + throwable.getMessage());
            }
            send(player, response(SyncProtocol.BREAK_FAIL, session, packet, crystal.getEntityId()));
        }
    }

    /**
     * Any failure while reading the player's settings counts as disabled.
     */
    private boolean moduleEnabled(Player player) {
        try {
            return settingsRepository.getSettings(player.getUniqueId()).isEnabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Checks run in order: protocol, token, timeout, then optional sequence. It does not refresh
     * lastSeenNanos; callers do that after it succeeds.
     */
    private Session validSession(Player player, SyncProtocol.Packet packet, boolean checkSequence) {
        if (packet.protocol() != SyncProtocol.PROTOCOL) return null;
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !session.compatible || session.token == 0L || packet.token() != session.token) return null;
        // Because heartbeats pass through here too, a session silent for more than 8 seconds
        // cannot revive itself and needs a new HELLO.
        if (System.nanoTime() - session.lastSeenNanos > SYNC_TIMEOUT_NANOS) return null;
        if (checkSequence) {
            int sequence = packet.sequence();
            // Sequences must be positive and strictly increasing, with gaps allowed: after 5, a 9
            // is accepted, while 5 or 3 is rejected.
            if (sequence <= 0 || sequence <= session.lastSequence) return null;
            session.lastSequence = sequence;
        }
        return session;
    }

    /**
     * Fixed one-second windows, the first starting at HELLO: the 26th intent within one window
     * returns false, and the count resets once a second has passed since the window began.
     */
    private boolean consumeBreakRate(Session session) {
        long now = System.nanoTime();
        if (now - session.breakWindowStartedNanos >= 1_000_000_000L) {
            session.breakWindowStartedNanos = now;
            session.breaksInWindow = 0;
        }
        if (session.breaksInWindow >= MAX_BREAK_INTENTS_PER_SECOND) return false;
        session.breaksInWindow++;
        return true;
    }

    private EnderCrystal findCrystalAtBase(Player player, int x, int y, int z) {
        // Target is the top centre of the given block, one block above its base corner; the search
        // box extends 1, 1.5 and 1 blocks around it.
        Location target = new Location(player.getWorld(), x + 0.5, y + 1.0, z + 0.5);
        EnderCrystal best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : player.getWorld().getNearbyEntities(target, 1.0, 1.5, 1.0)) {
            if (!(entity instanceof EnderCrystal crystal) || !crystal.isValid()) continue;
            Location location = crystal.getLocation();
            double dx = location.getX() - target.getX();
            double dy = location.getY() - target.getY();
            double dz = location.getZ() - target.getZ();
            double distance = dx * dx + dy * dy + dz * dz;
            // 0.36 is 0.6 squared, so the crystal must be within 0.6 blocks of the target, and the
            // nearest one wins; for example, an offset of 0.4 on z gives 0.16 and is accepted.
            if (distance <= 0.36D && distance < bestDistance) {
                best = crystal;
                bestDistance = distance;
            }
        }
        return best;
    }

    private boolean withinVanillaInteractionRange(Player player, Entity entity) {
        AttributeInstance attribute = player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE);
        // Falls back to a range of 3.0 when the player has no interaction-range attribute.
        double range = attribute != null ? attribute.getValue() : 3.0D;
        Location eye = player.getEyeLocation();
        BoundingBox box = entity.getBoundingBox();
        // Each axis distance is from the eye to the nearest face of the box, or 0 when the eye is
        // within that axis; for example, eye x 10 against box x 11..12 gives 1.
        double dx = axisDistance(eye.getX(), box.getMinX(), box.getMaxX());
        double dy = axisDistance(eye.getY(), box.getMinY(), box.getMaxY());
        double dz = axisDistance(eye.getZ(), box.getMinZ(), box.getMaxZ());
        // Comparing squared values avoids a square root.
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    private static double axisDistance(double value, double min, double max) {
        if (value < min) return min - value;
        if (value > max) return value - max;
        return 0.0D;
    }

    /**
     * Replies carry the session token and nonce 0 and echo the request's sequence and coordinates;
     * flags holds the caller's value, an entity ID or 0.
     */
    private SyncProtocol.Packet response(
            byte type, Session session, SyncProtocol.Packet request, int flags) {
        return new SyncProtocol.Packet(
                type, SyncProtocol.PROTOCOL, session.token, 0L, request.sequence(),
                request.x(), request.y(), request.z(), flags, System.nanoTime());
    }

    private void send(Player player, SyncProtocol.Packet packet) {
        // Offline players are skipped, since the delayed place check may fire after the player
        // leaves.
        if (player == null || !player.isOnline()) return;
        player.sendPluginMessage(plugin, SyncProtocol.CHANNEL, SyncProtocol.encode(packet));
    }

    public boolean isDetected(Player player) {
        Session session = player == null ? null : sessions.get(player.getUniqueId());
        return session != null && System.nanoTime() - session.detectedAtNanos <= DETECTED_TIMEOUT_NANOS;
    }

    /**
     * Applies the same protocol, token and timeout conditions as validSession, without the
     * sequence check.
     */
    public boolean isSynced(Player player) {
        Session session = player == null ? null : sessions.get(player.getUniqueId());
        return session != null && session.compatible && session.token != 0L
                && System.nanoTime() - session.lastSeenNanos <= SYNC_TIMEOUT_NANOS;
    }

    public boolean isCompatible(Player player) {
        Session session = player == null ? null : sessions.get(player.getUniqueId());
        return session != null && session.compatible;
    }

    public int getProtocol(Player player) {
        Session session = player == null ? null : sessions.get(player.getUniqueId());
        // Returns the protocol the client sent in its last HELLO, or 0 if there is no session.
        return session == null ? 0 : session.protocol;
    }

    /**
     * The client feature counts as enabled unless a heartbeat explicitly disables it.
     */
    public boolean isClientOptimizationsEnabled(Player player) {
        Session session = player == null ? null : sessions.get(player.getUniqueId());
        // A session is created with this field set to true.
        return session != null && session.clientOptimizationsEnabled;
    }

    public String getModVersion(Player player) {
        Session session = player == null ? null : sessions.get(player.getUniqueId());
        // Splits the code as major×10000 + minor×100 + patch: 10203 gives "1.2.3" and 10500 gives
        // "1.5.0"; minor and patch are not zero-padded.
        if (session == null || session.modVersionCode <= 0) return "Unknown";
        int major = session.modVersionCode / 10_000;
        int minor = (session.modVersionCode / 100) % 100;
        int patch = session.modVersionCode % 100;
        return major + "." + minor + "." + patch;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Once the session is gone, a pending delayed place check finds no session and sends
        // nothing.
        sessions.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Mutable per-player state written by the message handlers; the fields are volatile so later
     * reads see the latest writes.
     */
    private static final class Session {
        volatile long detectedAtNanos;
        volatile long lastSeenNanos;
        volatile int modVersionCode;
        volatile int clientCapabilities;
        volatile int protocol;
        volatile boolean compatible;
        volatile long token;
        volatile int lastSequence;
        /**
         * Starts true; only heartbeats change it.
         */
        volatile boolean clientOptimizationsEnabled = true;
        /**
         * Start of the current rate-limit window, used with breaksInWindow by consumeBreakRate.
         */
        volatile long breakWindowStartedNanos;
        volatile int breaksInWindow;
    }
}
