/*
 * Hides a tracked crystal entity from a player as soon as their client reports attacking it, then
 * re-sends it a few ticks later if the tracker still knows it. A per-tick server task caches each
 * online player's combat state in combatSnapshots, and when an attack packet arrives the
 * PacketEvents listener reads only that cache and CrystalEntityTracker. Each accepted attack
 * stores a PendingPrediction keyed by player and entity, sends a destroy packet and schedules
 * reconcilePrediction, with a sequence token tying each scheduled task to the prediction that
 * created it. stopInterception removes the listener, cancels the refresh task and clears both
 * maps.
 */
package com.meltavia.fastcrystals.core.service;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.meltavia.fastcrystals.core.model.OptimizationProfile;
import com.meltavia.fastcrystals.core.repository.SettingsRepository;
import com.meltavia.fastcrystals.infrastructure.tracking.CrystalEntityTracker;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class OptimizationService {

    private static final long NANOS_PER_MILLI = 1_000_000L;

    private final JavaPlugin plugin;
    private final SettingsRepository settingsRepository;
    private final StatisticsService statisticsService;
    private final CrystalEntityTracker crystalEntityTracker;
    private final OptimizationProfileService optimizationProfileService;
    /**
     * The per-tick refresh fills these maps and the packet listener reads them; PacketEvents may
     * call that listener off the main server thread, hence the concurrent maps.
     */
    private final ConcurrentMap<UUID, CombatSnapshot> combatSnapshots = new ConcurrentHashMap<>();
    private final ConcurrentMap<PredictionKey, PendingPrediction> pendingPredictions = new ConcurrentHashMap<>();
    /**
     * Supplies unique tokens, and a reconcile task acts only if the stored prediction still
     * carries its token.
     */
    private final AtomicLong predictionSequence = new AtomicLong();

    private PacketListenerCommon packetListener;
    private BukkitTask combatSnapshotTask;

    public OptimizationService(
            JavaPlugin plugin,
            SettingsRepository settingsRepository,
            StatisticsService statisticsService,
            CrystalEntityTracker crystalEntityTracker,
            OptimizationProfileService optimizationProfileService
    ) {
        this.plugin = plugin;
        this.settingsRepository = settingsRepository;
        this.statisticsService = statisticsService;
        this.crystalEntityTracker = crystalEntityTracker;
        this.optimizationProfileService = optimizationProfileService;
    }

    public void startInterception() {
        // This guard makes a second call a no-op, so there is at most one listener and one refresh
        // task.
        if (packetListener != null) {
            return;
        }

        // Snapshots are filled once right away, so an attack that arrives before the first timer
        // run still finds one; the timer then refreshes them every tick.
        refreshCombatSnapshots();
        combatSnapshotTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshCombatSnapshots, 1L, 1L);

        packetListener = PacketEvents.getAPI().getEventManager().registerListener(new PacketListenerAbstract(PacketListenerPriority.HIGH) {
            @Override
            public void onPacketReceive(PacketReceiveEvent event) {
                // Only ATTACK actions on INTERACT_ENTITY packets reach handleCrystalAttack. The
                // event is never cancelled, so the server still processes the real attack.
                if (!event.getPacketType().getName().equals("INTERACT_ENTITY")) {
                    return;
                }

                WrapperPlayClientInteractEntity packet = new WrapperPlayClientInteractEntity(event);
                if (packet.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                    return;
                }

                handleCrystalAttack(event.getUser(), packet.getEntityId());
            }
        });
    }

    public void stopInterception() {
        if (packetListener != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(packetListener);
            packetListener = null;
        }

        if (combatSnapshotTask != null) {
            combatSnapshotTask.cancel();
            combatSnapshotTask = null;
        }

        combatSnapshots.clear();
        pendingPredictions.clear();
    }

    private void handleCrystalAttack(User user, int targetEntityId) {
        // Timing is recorded only once the target proves to be a tracked crystal, so ordinary
        // entity hits do not skew the timing statistics; exceptions are logged here rather than
        // thrown into the packet pipeline.
        long handlerStartedNanos = System.nanoTime();
        boolean timingRecorded = false;

        try {
            UUID playerUuid = user.getUUID();
            if (playerUuid == null || !crystalEntityTracker.isTrackedCrystal(playerUuid, targetEntityId)) {
                return;
            }

            timingRecorded = true;

            CombatSnapshot snapshot = combatSnapshots.get(playerUuid);
            // Each rejection below counts as a normal, unoptimized hit; a missing snapshot covers,
            // for example, a player who joined after the last refresh.
            if (snapshot == null || !snapshot.online() || snapshot.spectator() || snapshot.dead() || !snapshot.moduleEnabled()) {
                statisticsService.recordNormal();
                return;
            }

            // Under Weakness only a sword in the main hand qualifies, and any other held item
            // falls back to normal handling.
            if (snapshot.weakness() && !snapshot.swordInMainHand()) {
                statisticsService.recordNormal();
                return;
            }

            if (snapshot.profile() == OptimizationProfile.UNPLAYABLE) {
                statisticsService.recordNormal();
                return;
            }

            PredictionPlan plan = planFor(snapshot.profile());
            PredictionKey predictionKey = new PredictionKey(playerUuid, targetEntityId);
            long now = System.nanoTime();
            PendingPrediction existingPrediction = pendingPredictions.get(predictionKey);

            // Repeat attacks on the same crystal inside the profile's cooldown return without
            // recording any statistic: for BALANCED the window is 60 ms, or 60,000,000 ns, so a
            // second hit 30 ms later is ignored.
            if (existingPrediction != null && now - existingPrediction.createdAtNanos() < plan.cooldownMillis() * NANOS_PER_MILLI) {
                return;
            }

            CrystalEntityTracker.CrystalSnapshot crystalSnapshot = crystalEntityTracker.getSnapshot(playerUuid, targetEntityId);
            if (crystalSnapshot == null) {
                statisticsService.recordNormal();
                return;
            }

            // The new prediction replaces any earlier one for this key, so an earlier reconcile
            // task finds a different token and does nothing.
            long token = predictionSequence.incrementAndGet();
            PendingPrediction prediction = new PendingPrediction(token, now, plan, crystalSnapshot);
            pendingPredictions.put(predictionKey, prediction);

            // The destroy packet goes only to the attacking user, so the crystal disappears on
            // that client while the server entity remains.
            applyProfile(user, targetEntityId, snapshot.profile());
            statisticsService.recordOptimized();

            // Reconcile runs on the server thread after the profile's tick delay, for example 3
            // ticks for BALANCED.
            Bukkit.getScheduler().runTaskLater(plugin, () -> reconcilePrediction(user, predictionKey, token), plan.reconcileTicks());
        } catch (Exception e) {
            plugin.getLogger().warning("FastCrystals prediction failed safely: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (timingRecorded) {
                statisticsService.recordTime(System.nanoTime() - handlerStartedNanos);
            }
        }
    }

    private void applyProfile(User user, int targetEntityId, OptimizationProfile profile) {
        // Every profile sends the same single destroy packet; UNPLAYABLE never gets here because
        // handleCrystalAttack returns earlier.
        switch (profile) {
            case SAFE -> applySafe(user, targetEntityId);
            case BALANCED -> applyBalanced(user, targetEntityId);
            case HIGH -> applyHigh(user, targetEntityId);
            case MAX -> applyMax(user, targetEntityId);
            case BEDROCK -> applyBedrock(user, targetEntityId);
            default -> {}
        }
    }

    private void applySafe(User user, int targetEntityId) {
        sendSingleCull(user, targetEntityId);
    }

    private void applyBalanced(User user, int targetEntityId) {
        sendSingleCull(user, targetEntityId);
    }

    private void applyHigh(User user, int targetEntityId) {
        sendSingleCull(user, targetEntityId);
    }

    private void applyMax(User user, int targetEntityId) {
        sendSingleCull(user, targetEntityId);
    }

    private void applyBedrock(User user, int targetEntityId) {
        sendSingleCull(user, targetEntityId);
    }

    private void sendSingleCull(User user, int targetEntityId) {
        user.sendPacketSilently(new WrapperPlayServerDestroyEntities(targetEntityId));
    }

    /**
     * If the tracker no longer knows the entity, the prediction is dropped without sending
     * anything, and the crystal stays hidden for this player.
     */
    private void reconcilePrediction(User user, PredictionKey predictionKey, long token) {
        PendingPrediction current = pendingPredictions.get(predictionKey);
        if (current == null || current.token() != token) {
            return;
        }

        if (!crystalEntityTracker.isTrackedCrystal(predictionKey.playerUuid(), predictionKey.entityId())) {
            pendingPredictions.remove(predictionKey, current);
            return;
        }

        // Otherwise the tracker's current snapshot is sent as a spawn packet so the client sees
        // the crystal again. The finally block clears the entry with remove(key, value), which
        // leaves a newer prediction for the same key in place.
        try {
            CrystalEntityTracker.CrystalSnapshot trackedCrystal = crystalEntityTracker.getSnapshot(predictionKey.playerUuid(), predictionKey.entityId());
            if (trackedCrystal != null) {
                user.sendPacketSilently(trackedCrystal.toSpawnPacket());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("FastCrystals resync failed safely for entity " + predictionKey.entityId() + ": " + e.getMessage());
        } finally {
            pendingPredictions.remove(predictionKey, current);
        }
    }

    /**
     * Each plan pairs the reconcile delay in ticks with the per-crystal repeat cooldown in
     * milliseconds; the ping-based profiles grow from SAFE at 2 ticks and 45 ms up to MAX at 6
     * ticks and 100 ms.
     */
    private PredictionPlan planFor(OptimizationProfile profile) {
        return switch (profile) {
            case SAFE -> new PredictionPlan(2L, 45L);
            case BALANCED -> new PredictionPlan(3L, 60L);
            case HIGH -> new PredictionPlan(4L, 80L);
            case MAX -> new PredictionPlan(6L, 100L);
            case BEDROCK -> new PredictionPlan(5L, 110L);
            case UNPLAYABLE -> new PredictionPlan(0L, Long.MAX_VALUE);
        };
    }

    /**
     * Collects the Bukkit player state once per tick on the server thread, so the packet handler
     * only has to read this cache.
     */
    private void refreshCombatSnapshots() {
        Set<UUID> onlineUuids = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            onlineUuids.add(uuid);

            boolean moduleEnabled = settingsRepository.getSettings(uuid).isEnabled();
            boolean weakness = player.hasPotionEffect(PotionEffectType.WEAKNESS);
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            // A sword is any item whose material name ends in _SWORD.
            boolean swordInMainHand = mainHand != null && mainHand.getType().name().endsWith("_SWORD");
            OptimizationProfile profile = optimizationProfileService.resolve(player);

            combatSnapshots.put(uuid, new CombatSnapshot(
                    player.isOnline(),
                    player.getGameMode() == GameMode.SPECTATOR,
                    player.isDead(),
                    moduleEnabled,
                    weakness,
                    swordInMainHand,
                    profile
            ));
        }

        // Entries for players who have left are pruned along with their pending predictions, so a
        // reconcile task for such a player finds no entry and returns.
        combatSnapshots.keySet().removeIf(uuid -> !onlineUuids.contains(uuid));
        pendingPredictions.keySet().removeIf(key -> !onlineUuids.contains(key.playerUuid()));
    }

    /**
     * Holds an immutable per-tick copy of the state that decides whether an attack is optimized.
     */
    private record CombatSnapshot(
            boolean online,
            boolean spectator,
            boolean dead,
            boolean moduleEnabled,
            boolean weakness,
            boolean swordInMainHand,
            OptimizationProfile profile
    ) {
    }

    private record PredictionPlan(long reconcileTicks, long cooldownMillis) {
    }

    /**
     * Record equality on player and entity id makes this a map key, allowing one pending
     * prediction per player-crystal pair.
     */
    private record PredictionKey(UUID playerUuid, int entityId) {
    }

    /**
     * createdAtNanos comes from System.nanoTime, so it is only compared with other nanoTime
     * readings for the cooldown check.
     */
    private record PendingPrediction(
            long token,
            long createdAtNanos,
            PredictionPlan plan,
            CrystalEntityTracker.CrystalSnapshot crystal
    ) {

    }
}
