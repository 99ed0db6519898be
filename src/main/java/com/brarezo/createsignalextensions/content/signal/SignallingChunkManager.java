/*
 * Keeps a bounded set of overworld chunks force-loaded around linked signal displays, recomputed
 * on every 20th enabled call of tick. Each pass builds a map from packed chunk to priority.
 * Displays near a player add the chunks of the displays that follow them at priorities 0 and 1,
 * and sources whose route probe resolves add their route ahead at 10 to 15. The most urgent
 * chunks, up to the configured limit, are forced and time-stamped in FORCED. Other chunks are
 * released after a grace period, or at once when the limit is full. chooseTrainFollowing may also
 * force candidate signal chunks mid-pass so the route probe can read them.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;
import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.route.RouteProbe;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * NeoForge ticketed chunk loading for adaptive signalling. Linked displays within view of a
 * player request the branches that follow them; resolved train routes request the equipment
 * along the path ahead. Each chunk keeps the lowest (most urgent) priority among its requests.
 */
public final class SignallingChunkManager {
    /**
     * On load, the callback drops every entity-owned ticket from a previous session, because
     * FORCED is rebuilt in memory and would hold no entry to release them. The keys are copied
     * first so that removal does not run over the live key set.
     */
    public static final TicketController TICKETS = new TicketController(
            CreateSignallingAdditions.id("adaptive_signalling"),
            (level, helper) -> {
                for (UUID owner : List.copyOf(helper.getEntityTickets().keySet())) {
                    helper.removeAllTickets(owner);
                }
            });

    /**
     * One fixed owner for every ticket added here, so a later forceChunk call with the same
     * coordinates and false releases that ticket.
     */
    private static final UUID OWNER = UUID.fromString("72e7b31b-61d0-4d30-99ca-4e7f8fd10130");
    private static final int PLAYER_LOOKAHEAD = 2;
    private static final int TRAIN_LOOKAHEAD = 5;
    /**
     * Grace period in game ticks before an unrequested chunk is released; at 20 ticks per second
     * this is 30 seconds.
     */
    private static final long GRACE_TICKS = 600L;
    /**
     * Maps each packed ChunkPos to the game time it was last requested; this is the set of chunks
     * this class believes it has forced.
     */
    private static final Map<Long, Long> FORCED = new LinkedHashMap<>();
    /**
     * The server FORCED was filled on; a world opened later in the same game starts with it empty.
     */
    private static WeakReference<MinecraftServer> forcedServer = new WeakReference<>(null);
    private static int tickCounter;

    private SignallingChunkManager() {}

    public static void registerTicketController(RegisterTicketControllersEvent event) {
        event.register(TICKETS);
    }

    public static void tick(MinecraftServer server, SignalAspectLinkManager links) {
        if (!CommonConfig.adaptiveChunkLoading()) {
            // Turned off, it releases every chunk it still forces.
            for (long packed : FORCED.keySet()) {
                ChunkPos cp = new ChunkPos(packed);
                TICKETS.forceChunk(server.overworld(), OWNER, cp.x, cp.z, false, false);
            }
            FORCED.clear();
            return;
        }
        // The counter only advances while the feature is enabled, and the body runs on every 20th
        // such call.
        if (++tickCounter % 20 != 0)
            return;

        // A different server means the old tickets belong to another world, so the map is cleared
        // without releasing anything.
        if (forcedServer.get() != server) {
            forcedServer = new WeakReference<>(server);
            FORCED.clear();
        }
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        int limit = CommonConfig.maxSignallingForcedChunks();
        LinkedHashMap<Long, Integer> wanted = new LinkedHashMap<>();
        collectPlayerDemand(level, links, wanted);
        collectTrainDemand(level, links, wanted, limit);

        // Player demand (priority below 10) ranks ahead of train demand when the budget
        // is full; the stable sort keeps insertion order within the same priority.
        List<Map.Entry<Long, Integer>> ordered = new ArrayList<>(wanted.entrySet());
        ordered.sort(Comparator.comparingInt(Map.Entry::getValue));
        LinkedHashSet<Long> admitted = new LinkedHashSet<>();
        // For example, with a limit of 3 and priorities 0, 1, 10 and 11, the chunks at 0, 1 and 10
        // are admitted and the one at 11 is left out of this pass.
        for (var e : ordered) {
            if (admitted.size() >= limit)
                break;
            admitted.add(e.getKey());
        }

        for (long packed : admitted) {
            ChunkPos cp = new ChunkPos(packed);
            // containsKey is checked first, so an already forced chunk is not forced again. The
            // debug line only marks newly added tickets, since forceChunk reports true for a
            // change.
            if (!FORCED.containsKey(packed) && TICKETS.forceChunk(level, OWNER, cp.x, cp.z, true, false) && CommonConfig.signalDebug()) {
                CreateSignallingAdditions.LOGGER.debug("Adaptive signalling loaded chunk {} {}", cp.x, cp.z);
            }
            // Refresh already-forced chunks too, so their release keeps being deferred.
            FORCED.put(packed, now);
        }

        // Pressure means the limit is filled; grace is then skipped and every forced chunk that
        // was not admitted is released now. Without pressure, a chunk last stamped at 1000 stays
        // until game time reaches 1600.
        boolean pressure = admitted.size() >= limit;
        var it = FORCED.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (admitted.contains(e.getKey()) || (!pressure && now - e.getValue() < GRACE_TICKS))
                continue;
            ChunkPos cp = new ChunkPos(e.getKey());
            TICKETS.forceChunk(level, OWNER, cp.x, cp.z, false, false);
            // Removing through the iterator lets FORCED be pruned during iteration without a
            // ConcurrentModificationException.
            it.remove();
            if (CommonConfig.signalDebug()) {
                CreateSignallingAdditions.LOGGER.debug("Adaptive signalling released chunk {} {}", cp.x, cp.z);
            }
        }
    }

    private static void collectPlayerDemand(ServerLevel level, SignalAspectLinkManager data, Map<Long, Integer> wanted) {
        // A display counts as seen when some player's chunk is within view distance on both axes,
        // which is a square around each player rather than a circle.
        int view = level.getServer().getPlayerList().getViewDistance();
        for (var source : data.linkedDisplays()) {
            ChunkPos sourceChunk = new ChunkPos(source);
            if (!level.players().stream().anyMatch(player -> {
                ChunkPos pc = player.chunkPosition();
                return Math.abs(pc.x - sourceChunk.x) <= view && Math.abs(pc.z - sourceChunk.z) <= view;
            }))
                continue;
            // Only the displays following the source are requested, not the source itself.
            collectAllBranches(data, source, PLAYER_LOOKAHEAD, 0, wanted, new HashSet<>());
        }
    }

    /**
     * remaining caps the depth of the walk: starting at 2, displays one and two links ahead are
     * added at depths 0 and 1. visited is shared across the whole walk from one source, so it
     * stops cycles and expands a display reached twice only once.
     */
    private static void collectAllBranches(SignalAspectLinkManager data, BlockPos source, int remaining, int depth, Map<Long, Integer> wanted, Set<BlockPos> visited) {
        if (remaining <= 0 || !visited.add(source)) {
            return;
        }
        for (BlockPos next : data.followingDisplaysRaw(source)) {
            addEquipment(data, next, depth, wanted);
            collectAllBranches(data, next, remaining - 1, depth + 1, wanted, visited);
        }
    }

    private static void collectTrainDemand(ServerLevel level, SignalAspectLinkManager data, Map<Long, Integer> wanted, int limit) {
        for (BlockPos sourceDisplay : data.linkedDisplays()) {
            // Displays or signals in unloaded chunks are skipped; this pass never loads a chunk
            // just to look.
            if (!level.hasChunkAt(sourceDisplay)) {
                continue;
            }
            BlockPos sourceSignal = data.linkedSignal(sourceDisplay);
            if (sourceSignal == null || !level.hasChunkAt(sourceSignal) || !(level.getBlockEntity(sourceSignal) instanceof SignalBlockEntity current)) {
                continue;
            }
            // Only a resolved route from this signal produces train demand; an unresolved probe
            // adds nothing for this source.
            RouteProbe.Result active = RouteProbe.probe(current.getSignal(), sourceSignal);
            if (!active.resolved())
                continue;

            // Follow the route ahead, up to TRAIN_LOOKAHEAD displays.
            addEquipment(data, sourceDisplay, 10, wanted);
            BlockPos display = sourceDisplay;
            Set<BlockPos> visited = new HashSet<>();
            visited.add(display);
            // Depth runs from 1 to 5, giving priorities 11 to 15. The walk stops at a dead end, at
            // an unchosen branch, or at a display already visited on this route.
            for (int depth = 1; depth <= TRAIN_LOOKAHEAD; depth++) {
                BlockPos next = chooseTrainFollowing(level, data, display, wanted, limit, depth);
                if (next == null || !visited.add(next))
                    break;
                addEquipment(data, next, 10 + depth, wanted);
                display = next;
            }
        }
    }

    /**
     * Returns the display the route takes after display, or null. A single follower is returned
     * without probing; with several, the display's own signal must be loaded so the probe can
     * start from it.
     */
    private static BlockPos chooseTrainFollowing(ServerLevel level, SignalAspectLinkManager data, BlockPos display, Map<Long, Integer> wanted, int limit, int depth) {
        List<BlockPos> following = data.followingDisplaysRaw(display);
        if (following.isEmpty())
            return null;
        if (following.size() == 1)
            return following.get(0);

        BlockPos signalPos = data.linkedSignal(display);
        if (signalPos == null || !level.hasChunkAt(signalPos) || !(level.getBlockEntity(signalPos) instanceof SignalBlockEntity current))
            return null;

        // Force each candidate signal's chunk while train capacity remains, then
        // follow the display whose signal the route probe selects.
        List<BlockPos> candidateSignals = new ArrayList<>();
        for (BlockPos targetDisplay : following) {
            BlockPos targetSignal = data.linkedSignal(targetDisplay);
            if (targetSignal == null)
                continue;
            addChunk(targetSignal, 10 + depth, wanted);
            // Chunks wanted at a priority below 10 come from players. Those already forced count in
            // FORCED.size(), so only the rest are subtracted here: with a limit of 8 and 3 player
            // chunks, trains may hold 5.
            long playerReserved = wanted.entrySet().stream().filter(e -> e.getValue() < 10 && !FORCED.containsKey(e.getKey())).map(Map.Entry::getKey).distinct().count();
            // playerReserved is capped at limit so capacity never goes below zero; with a limit of
            // 8 and 10 unforced player chunks, trains get 0.
            int trainCapacity = Math.max(0, limit - (int) Math.min(playerReserved, limit));
            // These candidate chunks are forced immediately, outside the admit step in tick, and
            // putIfAbsent keeps any older stamp. They remain subject to the same release pass
            // later.
            if (FORCED.size() < trainCapacity) {
                ChunkPos cp = new ChunkPos(targetSignal);
                TICKETS.forceChunk(level, OWNER, cp.x, cp.z, true, false);
                FORCED.putIfAbsent(cp.toLong(), level.getGameTime());
            }
            candidateSignals.add(targetSignal);
        }
        if (candidateSignals.isEmpty())
            return null;

        // The probe picks among signal positions, so the chosen display is recovered by comparing
        // each follower's linked signal.
        BlockPos selectedSignal = RouteProbe.findNextLinkedSignal(current.getSignal(), signalPos, candidateSignals, level);
        if (selectedSignal == null)
            return null;
        for (BlockPos targetDisplay : following) {
            if (selectedSignal.equals(data.linkedSignal(targetDisplay)))
                return targetDisplay;
        }
        return null;
    }

    /**
     * Adds the chunks of the display, its linked signal and that signal's route interface, all at
     * one priority.
     */
    private static void addEquipment(SignalAspectLinkManager data, BlockPos display, int priority, Map<Long, Integer> wanted) {
        addChunk(display, priority, wanted);
        BlockPos createSignal = data.linkedSignal(display);
        if (createSignal != null) {
            addChunk(createSignal, priority, wanted);
        }
        BlockPos ri = data.routeInterfacePosition(createSignal);
        if (ri != null) {
            addChunk(ri, priority, wanted);
        }
    }

    private static void addChunk(BlockPos pos, int priority, Map<Long, Integer> wanted) {
        // Block positions map to chunks by dividing by 16, so x 35 lands in chunk 2. Merging with
        // min keeps the most urgent priority when two requests share a chunk.
        long key = new ChunkPos(pos).toLong();
        wanted.merge(key, priority, Math::min);
    }
}
