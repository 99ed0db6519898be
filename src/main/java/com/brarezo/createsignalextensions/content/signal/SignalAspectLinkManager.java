/*
 * Keeps the world-wide links between custom aspect displays and Create signal blocks, and on
 * server ticks drives each display's block state from the linked signal's state. The link maps are
 * edited by toggle and set methods, marked dirty, and written to and read from NBT by save and
 * load; the data always lives in the overworld's storage, whatever level is passed to get.
 * onServerTick runs the chunk manager every tick, then every signalRefreshTicks ticks redraws or
 * expires look-ahead previews and calls refresh. refresh walks each display-to-signal link,
 * chooses the signal ahead from following links, route probes or manual choices, resolves a
 * SignalReading and writes it into whichever block type the display is. It then drives distant
 * lamps that have no Create link of their own and prunes links whose display block is gone.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;
import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.brarezo.createsignalextensions.content.route.RouteProbe;
import com.brarezo.createsignalextensions.content.speed.TrainMovementModeManager;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlockEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SignalAspectLinkManager extends SavedData {
    /**
     * Key under which this data is stored in the overworld's data storage; a different key would
     * leave links saved under this one unread.
     */
    private static final String DATA_NAME = "create_signalling_additions_signal_links";

    /**
     * Builds an empty manager when no saved data exists and uses load otherwise; the third
     * argument is null, so no data-fixer type is applied to the saved tag.
     */
    private static final Factory<SignalAspectLinkManager> FACTORY =
            new Factory<>(SignalAspectLinkManager::new, SignalAspectLinkManager::load, null);

    /**
     * A particle preview from a source display to its chosen target; expiresAt is a game time in
     * ticks after which tickLookAheadPreviews drops the entry.
     */
    private record LookAheadPreview(BlockPos targetDisplay, long expiresAt) {
    }

    /**
     * Display position to the Create signal position it mirrors. Because the display is the key, a
     * display links to at most one signal, while one signal may feed many displays. Insertion
     * order fixes the order in which refresh visits displays and save writes them.
     */
    private final Map<BlockPos, BlockPos> links = new LinkedHashMap<>();
    /**
     * Create signal to the signals linked as following it; refresh adds these to the look-ahead
     * candidates after the ones derived from following displays. A source key is removed as soon
     * as its set becomes empty.
     */
    private final Map<BlockPos, LinkedHashSet<BlockPos>> followingSignals = new LinkedHashMap<>();
    /**
     * Source display to the displays linked as following it. refresh pools these sets across all
     * displays on the same Create signal, and a source display with no Create link of its own is
     * driven as a distant lamp by the second loop in refresh.
     */
    private final Map<BlockPos, LinkedHashSet<BlockPos>> followingDisplays = new LinkedHashMap<>();
    /**
     * Turnout direction chosen for single-colour converging displays; setConvergingDirection never
     * stores NONE, and a missing entry reads as LEFT.
     */
    private final Map<BlockPos, TurnoutDirection> convergingDirections = new LinkedHashMap<>();
    /**
     * Displays with display mode switched on; link and adding a following display link both clear
     * the flag for that display.
     */
    private final LinkedHashSet<BlockPos> displayModeSignals = new LinkedHashSet<>();
    /**
     * Source display to the following display picked by cycleLookAheadMode; refresh removes the
     * entry once it no longer names a current candidate signal.
     */
    private final Map<BlockPos, BlockPos> manualLookAheadDisplays = new LinkedHashMap<>();
    /**
     * Active previews keyed by source display; save does not write them, so they live only in
     * memory.
     */
    private final Map<BlockPos, LookAheadPreview> lookAheadPreviews = new LinkedHashMap<>();
    /**
     * Create signal to its registered route interface. Only registerRouteInterface adds entries
     * and save does not write them; routeInterfaceFor removes entries that no longer check out.
     */
    private final Map<BlockPos, BlockPos> routeInterfacesBySignal = new LinkedHashMap<>();
    /**
     * Counts server ticks so onServerTick can run refresh every signalRefreshTicks ticks; it is
     * not saved and starts again at zero after a load.
     */
    private int tickCounter;
    /**
     * Last debug text built for each display, so a diagnostic line is logged only when it differs
     * from the previous one.
     */
    private final Map<BlockPos, String> lastDiagnostics = new LinkedHashMap<>();
    /**
     * Last reading refresh resolved for each display it drove; kept only in memory.
     */
    private final Map<BlockPos, SignalReading> lastResolvedReadings = new LinkedHashMap<>();
    /** Per-signal memory of whether a chain signal has been seen proceeding. Set while
     *  the chain signal is not at stop; cleared once it is at stop with no train
     *  approaching. */
    private final Map<BlockPos, Boolean> chainPermissiveSeen = new LinkedHashMap<>();

    /**
     * Always reads the overworld's data storage, so all dimensions share one manager and the level
     * argument is used only to reach the server; computeIfAbsent builds it through FACTORY on
     * first use.
     */
    public static SignalAspectLinkManager get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Stores immutable copies so a mutable position passed in cannot change a key later. Relinking
     * a display replaces its previous signal and switches display mode off.
     */
    public void link(BlockPos display, BlockPos signal) {
        links.put(display.immutable(), signal.immutable());
        displayModeSignals.remove(display);
        setDirty();
    }

    public BlockPos linkedSignal(BlockPos display) {
        return links.get(display);
    }

    public boolean isDisplayMode(BlockPos display) {
        return displayModeSignals.contains(display);
    }

    /**
     * Flips the flag and returns the new state, true when display mode is now on; the change is
     * always marked dirty.
     */
    public boolean toggleDisplayMode(BlockPos display) {
        BlockPos key = display.immutable();
        boolean enabled;
        if (displayModeSignals.remove(key)) {
            enabled = false;
        } else {
            displayModeSignals.add(key);
            enabled = true;
        }
        setDirty();
        return enabled;
    }

    /**
     * Marks the data dirty only when the flag was actually set, so repeated calls cause no extra
     * saves.
     */
    public void disableDisplayMode(BlockPos display) {
        if (displayModeSignals.remove(display)) {
            setDirty();
        }
    }

    /**
     * Returns a snapshot copy, so a caller can iterate it while links change.
     */
    public Set<BlockPos> linkedDisplays() {
        return Set.copyOf(links.keySet());
    }

    /**
     * Gives the same result as followingDisplays: an immutable copy in insertion order, or an
     * empty list when the display has no following links.
     */
    public List<BlockPos> followingDisplaysRaw(BlockPos display) {
        Set<BlockPos> set = followingDisplays.get(display);
        return set == null ? List.of() : List.copyOf(set);
    }

    /**
     * Position of the route interface registered for a Create signal, or null if
     * none. If more than one interface registers for the same signal, the last one
     * registered wins.
     */
    public BlockPos routeInterfacePosition(BlockPos signal) {
        return signal == null ? null : routeInterfacesBySignal.get(signal);
    }

    /**
     * Null arguments are ignored, and a later call for the same signal replaces the earlier
     * interface. No setDirty call is needed because this map is not saved.
     */
    public void registerRouteInterface(BlockPos signal, BlockPos routeInterface) {
        if (signal == null || routeInterface == null) return;
        routeInterfacesBySignal.put(signal.immutable(), routeInterface.immutable());
    }

    /**
     * Resolves the {@link RouteInterfaceBlockEntity} bound to a Create signal,
     * or null if no interface is linked or its chunk is not loaded. If the loaded
     * interface no longer exists or doesn't point back at the signal, the cache
     * entry is dropped and null is returned.
     */
    private RouteInterfaceBlockEntity routeInterfaceFor(ServerLevel level, BlockPos signalPos) {
        BlockPos riPos = routeInterfacesBySignal.get(signalPos);
        if (riPos == null || !level.hasChunkAt(riPos)) return null;
        // The back-pointer check means an interface relinked to another signal invalidates this
        // old entry the next time it is looked up.
        if (!(level.getBlockEntity(riPos) instanceof RouteInterfaceBlockEntity ri)
                || !signalPos.equals(ri.getLinkedSignalPos())) {
            routeInterfacesBySignal.remove(signalPos);
            return null;
        }
        return ri;
    }

    /**
     * Maps a route type to its turnout direction.
     */
    private static TurnoutDirection directionFromRouteType(String routeType) {
        // Only the two diverging route types map to a direction, compared without case; STRAIGHT,
        // null or any other text gives NONE.
        if ("DIVERGING LEFT".equalsIgnoreCase(routeType)) return TurnoutDirection.LEFT;
        if ("DIVERGING RIGHT".equalsIgnoreCase(routeType)) return TurnoutDirection.RIGHT;
        return TurnoutDirection.NONE;
    }

    /**
     * Adds the link if absent and removes it if present, returning true when it now exists.
     * computeIfAbsent may create an empty set first, but the add branch fills it at once and the
     * remove branch deletes the key when the set empties, so no empty set stays in the map.
     */
    public boolean toggleFollowingSignal(BlockPos source, BlockPos following) {
        BlockPos sourceKey = source.immutable();
        BlockPos followingKey = following.immutable();
        LinkedHashSet<BlockPos> set = followingSignals.computeIfAbsent(sourceKey, ignored -> new LinkedHashSet<>());
        boolean linked;
        if (set.contains(followingKey)) {
            set.remove(followingKey);
            linked = false;
            if (set.isEmpty()) followingSignals.remove(sourceKey);
        } else {
            set.add(followingKey);
            linked = true;
        }
        setDirty();
        return linked;
    }

    /**
     * Immutable copy in insertion order, or an empty list when the signal has no following
     * signals.
     */
    public List<BlockPos> followingSignals(BlockPos source) {
        Set<BlockPos> set = followingSignals.get(source);
        return set == null ? List.of() : List.copyOf(set);
    }

    /**
     * Toggles like toggleFollowingSignal and returns true when the link now exists; removing the
     * last target also removes the source key.
     */
    public boolean toggleFollowingDisplay(BlockPos sourceDisplay, BlockPos followingDisplay) {
        BlockPos sourceKey = sourceDisplay.immutable();
        BlockPos followingKey = followingDisplay.immutable();
        LinkedHashSet<BlockPos> set = followingDisplays.computeIfAbsent(sourceKey, ignored -> new LinkedHashSet<>());
        boolean linked;
        if (set.contains(followingKey)) {
            set.remove(followingKey);
            linked = false;
            if (set.isEmpty()) followingDisplays.remove(sourceKey);
        } else {
            set.add(followingKey);
            linked = true;
            // Following links and display mode are mutually exclusive. Clear display mode the
            // moment a following link is added.
            displayModeSignals.remove(sourceKey);
        }
        setDirty();
        return linked;
    }

    public List<BlockPos> followingDisplays(BlockPos sourceDisplay) {
        Set<BlockPos> set = followingDisplays.get(sourceDisplay);
        return set == null ? List.of() : List.copyOf(set);
    }

    /**
     * Null means selection is automatic for this display.
     */
    public BlockPos manualLookAheadDisplay(BlockPos sourceDisplay) {
        return manualLookAheadDisplays.get(sourceDisplay);
    }

    /**
     * Steps from AUTO to each following display in insertion order and then back to AUTO,
     * returning a status text. Example with following displays A and B: no entry stores A; A moves
     * to B; B is the last option, so the entry is removed and AUTO returned. A stored target that
     * is no longer a following display also falls back to AUTO.
     */
    public String cycleLookAheadMode(BlockPos sourceDisplay) {
        List<BlockPos> options = followingDisplays(sourceDisplay);
        // With no following displays there is nothing to choose, so any leftover manual choice is
        // cleared.
        if (options.isEmpty()) {
            manualLookAheadDisplays.remove(sourceDisplay);
            setDirty();
            return "AUTO (no following NSW signal links configured)";
        }

        BlockPos current = manualLookAheadDisplays.get(sourceDisplay);
        if (current == null) {
            manualLookAheadDisplays.put(sourceDisplay.immutable(), options.get(0).immutable());
            setDirty();
            return "MANUAL -> " + options.get(0).toShortString();
        }

        int index = options.indexOf(current);
        // index < 0 covers a stored target that has since been unlinked from the following set.
        if (index < 0 || index + 1 >= options.size()) {
            manualLookAheadDisplays.remove(sourceDisplay);
            setDirty();
            return "AUTO";
        }

        BlockPos next = options.get(index + 1);
        manualLookAheadDisplays.put(sourceDisplay.immutable(), next.immutable());
        setDirty();
        return "MANUAL -> " + next.toShortString();
    }

    /**
     * Works out which following display would be used, stores a preview and draws it once at once;
     * tickLookAheadPreviews redraws it on refresh ticks until it expires. Returns null and clears
     * any old preview only when the display has no following displays, since
     * previewLookAheadDisplay falls back to the first option in every other case.
     */
    public BlockPos showLookAheadPreview(ServerLevel level, BlockPos sourceDisplay) {
        BlockPos target = previewLookAheadDisplay(level, sourceDisplay);
        if (target == null) {
            lookAheadPreviews.remove(sourceDisplay);
            return null;
        }
        // 100 game ticks is five seconds at the normal rate of 20 ticks per second.
        lookAheadPreviews.put(sourceDisplay.immutable(), new LookAheadPreview(
                target.immutable(),
                level.getGameTime() + 100L));
        spawnLookAheadPreview(level, sourceDisplay, target);
        return target;
    }

    /**
     * Picks the preview target in this order: a manual choice still in the list, the display of
     * the only distinct candidate signal, then the topology probe along the source signal's route
     * type. The first following display is the answer whenever a step cannot decide.
     */
    private BlockPos previewLookAheadDisplay(ServerLevel level, BlockPos sourceDisplay) {
        List<BlockPos> options = followingDisplays(sourceDisplay);
        if (options.isEmpty()) return null;

        BlockPos manual = manualLookAheadDisplays.get(sourceDisplay);
        // A manual choice counts only while it is still one of the following displays.
        if (manual != null && options.contains(manual)) return manual;

        BlockPos sourceSignal = links.get(sourceDisplay);
        // Without a loaded Create signal block there is nothing to probe from, so the first
        // following display is shown.
        if (sourceSignal == null || !level.hasChunkAt(sourceSignal)
                || !(level.getBlockEntity(sourceSignal) instanceof SignalBlockEntity current)) {
            return options.get(0);
        }

        // Collects the distinct Create signals behind the following displays, skipping displays
        // with no link and any that link back to the source signal. Two following displays on the
        // same signal add it once.
        List<BlockPos> candidateSignals = new ArrayList<>();
        for (BlockPos display : options) {
            BlockPos signal = links.get(display);
            if (signal != null && !signal.equals(sourceSignal) && !candidateSignals.contains(signal)) {
                candidateSignals.add(signal);
            }
        }
        if (candidateSignals.isEmpty()) return options.get(0);
        // With one candidate signal no probe is needed; the first following display linked to it
        // is returned.
        if (candidateSignals.size() == 1) {
            BlockPos only = candidateSignals.get(0);
            for (BlockPos display : options) {
                if (only.equals(links.get(display))) return display;
            }
            return options.get(0);
        }

        // Only the two diverging route types are passed to the topology probe; any other type, or
        // no bound route interface, is probed as STRAIGHT.
        String topologyRouteType = "STRAIGHT";
        RouteInterfaceBlockEntity routeInterface = routeInterfaceFor(level, sourceSignal);
        if (routeInterface != null) {
            String routeType = routeInterface.getSelectedRouteType();
            if ("DIVERGING LEFT".equalsIgnoreCase(routeType) || "DIVERGING RIGHT".equalsIgnoreCase(routeType)) {
                topologyRouteType = routeType;
            }
        }

        BlockPos selectedSignal = RouteProbe.findNextLinkedSignalByTopology(
                current.getSignal(), sourceSignal, candidateSignals, topologyRouteType, level);
        // The probe answers with a signal position, which is mapped back to the first following
        // display linked to that signal.
        if (selectedSignal != null) {
            for (BlockPos display : options) {
                if (selectedSignal.equals(links.get(display))) return display;
            }
        }
        return options.get(0);
    }

    /**
     * Called only on refresh ticks, so each preview is redrawn every signalRefreshTicks ticks. An
     * entry expires when its time has passed or either end's chunk is unloaded.
     */
    private void tickLookAheadPreviews(ServerLevel level) {
        if (lookAheadPreviews.isEmpty()) return;
        long now = level.getGameTime();
        List<BlockPos> expired = new ArrayList<>();
        lookAheadPreviews.forEach((source, preview) -> {
            if (now >= preview.expiresAt()
                    || !level.hasChunkAt(source)
                    || !level.hasChunkAt(preview.targetDisplay())) {
                expired.add(source);
                return;
            }
            spawnLookAheadPreview(level, source, preview.targetDisplay());
        });
        // Expired keys are collected during forEach and removed afterwards, because removing from
        // a LinkedHashMap inside its own forEach throws ConcurrentModificationException.
        expired.forEach(lookAheadPreviews::remove);
    }

    /**
     * Draws a line of END_ROD particles from one block above the source centre to one block above
     * the target centre, then a particle outline around the target. With 20 steps, i runs from 1
     * to 19, giving 19 points at t = 0.05 to 0.95, so both end points stay empty.
     */
    private static void spawnLookAheadPreview(ServerLevel level, BlockPos source, BlockPos target) {
        double sx = source.getX() + 0.5;
        double sy = source.getY() + 1.0;
        double sz = source.getZ() + 0.5;
        double tx = target.getX() + 0.5;
        double ty = target.getY() + 1.0;
        double tz = target.getZ() + 0.5;
        int steps = 20;
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            // A count of 1 with zero offsets and zero speed places each particle exactly on the
            // computed point.
            level.sendParticles(ParticleTypes.END_ROD,
                    sx + (tx - sx) * t,
                    sy + (ty - sy) * t,
                    sz + (tz - sz) * t,
                    1, 0, 0, 0, 0);
        }

        // Highlight the target without filling the lamp face: trace an outline
        // of alternating particles around the selected signal block.
        int outlineIndex = 0;
        double minX = target.getX() + 0.08;
        double maxX = target.getX() + 0.92;
        double minY = target.getY() + 0.08;
        // The box spans almost two blocks in height and just under one in width. For example, a
        // target at x 10, y 64 spans 10.08 to 10.92 horizontally and 64.08 to 65.92 vertically.
        double maxY = target.getY() + 1.92;
        double minZ = target.getZ() + 0.08;
        double maxZ = target.getZ() + 0.92;
        // Five evenly spaced points per axis: both ends, both quarters and the middle. For the
        // 10.08 to 10.92 span this gives 10.08, 10.29, 10.5, 10.71 and 10.92.
        double[] xs = {minX, minX + (maxX - minX) * 0.25, (minX + maxX) * 0.5, minX + (maxX - minX) * 0.75, maxX};
        double[] ys = {minY, minY + (maxY - minY) * 0.25, (minY + maxY) * 0.5, minY + (maxY - minY) * 0.75, maxY};
        double[] zs = {minZ, minZ + (maxZ - minZ) * 0.25, (minZ + maxZ) * 0.5, minZ + (maxZ - minZ) * 0.75, maxZ};
        // Each of the three loops walks one axis along the four box edges parallel to it: 3 axes,
        // 5 points and 4 edges give 60 particles, with each corner drawn once by every loop.
        for (double x : xs) {
            // outlineIndex is carried through every call so smoke and sparks alternate along the
            // whole outline instead of restarting on each edge.
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, x, minY, minZ);
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, x, minY, maxZ);
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, x, maxY, minZ);
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, x, maxY, maxZ);
        }
        for (double y : ys) {
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, minX, y, minZ);
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, minX, y, maxZ);
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, maxX, y, minZ);
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, maxX, y, maxZ);
        }
        for (double z : zs) {
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, minX, minY, z);
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, minX, maxY, z);
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, maxX, minY, z);
            outlineIndex = spawnAlternatingOutlineParticle(level, outlineIndex, maxX, maxY, z);
        }
    }

    /**
     * An even index gives smoke and an odd one an electric spark; the next index is returned for
     * the following call.
     */
    private static int spawnAlternatingOutlineParticle(ServerLevel level, int index, double x, double y, double z) {
        level.sendParticles((index & 1) == 0 ? ParticleTypes.SMOKE : ParticleTypes.ELECTRIC_SPARK,
                x, y, z,
                1, 0, 0, 0, 0);
        return index + 1;
    }

    /**
     * refresh reads this only for single-colour converging lamps; double-colour converging lamps
     * use LEFT there regardless of this map.
     */
    public TurnoutDirection convergingDirection(BlockPos display) {
        // Defaults to LEFT when no direction has been configured for this display.
        return convergingDirections.getOrDefault(display, TurnoutDirection.LEFT);
    }

    /**
     * Null arguments and NONE are ignored, so a stored converging direction is always LEFT or
     * RIGHT.
     */
    public void setConvergingDirection(BlockPos display, TurnoutDirection direction) {
        if (display == null || direction == null || direction == TurnoutDirection.NONE) return;
        convergingDirections.put(display.immutable(), direction);
        setDirty();
    }

    /**
     * The turnout direction a double-colour signal is currently showing. Returns
     * {@link TurnoutDirection#NONE} unless it shows a turnout aspect. A converging
     * signal always reports LEFT; any other signal resolves the direction through
     * the route interface bound to its linked Create signal, reporting NONE while
     * no route interface is bound.
     */
    public TurnoutDirection displayedTurnoutDirection(ServerLevel level, BlockPos display) {
        if (display == null || level == null || !level.hasChunkAt(display)) return TurnoutDirection.NONE;
        BlockState state = level.getBlockState(display);
        if (!(state.getBlock() instanceof DoubleColourLightSignalBlock signal)) return TurnoutDirection.NONE;
        DoubleColourDisplayedAspect shown = state.getValue(DoubleColourLightSignalBlock.ASPECT);
        if (shown != DoubleColourDisplayedAspect.CAUTION_TURNOUT
                && shown != DoubleColourDisplayedAspect.MEDIUM_TURNOUT) {
            return TurnoutDirection.NONE;
        }
        if (signal.physicalType() == DoubleColourLightSignalBlock.PhysicalType.CONVERGING) {
            return TurnoutDirection.LEFT;
        }
        // Resolve through the linked Create signal's own route interface.
        BlockPos createSignal = links.get(display);
        RouteInterfaceBlockEntity ri = createSignal == null ? null
                : routeInterfaceFor(level, createSignal);
        // A route type other than the two diverging ones gives NONE even while the lamp shows a
        // turnout aspect.
        return ri == null ? TurnoutDirection.NONE : directionFromRouteType(ri.getSelectedRouteType());
    }

    /**
     * Pools the following displays of every display linked to this signal, so all displays on one
     * signal share one look-ahead set. The LinkedHashSet drops duplicates while keeping first-seen
     * order, which fixes candidate order in refresh.
     */
    private List<BlockPos> followingDisplaysForSignal(BlockPos sourceSignal) {
        LinkedHashSet<BlockPos> pooled = new LinkedHashSet<>();
        for (Map.Entry<BlockPos, BlockPos> entry : links.entrySet()) {
            if (!sourceSignal.equals(entry.getValue())) continue;
            Set<BlockPos> set = followingDisplays.get(entry.getKey());
            if (set != null) pooled.addAll(set);
        }
        return pooled.isEmpty() ? List.of() : List.copyOf(pooled);
    }

    /**
     * Rebuilds the maps from the same keys save writes. A missing list reads as empty, so a tag
     * without some section loads with that map empty. Following-link sources with no targets are
     * skipped, keeping the rule that no stored set is empty.
     */
    public static SignalAspectLinkManager load(CompoundTag tag, HolderLookup.Provider registries) {
        SignalAspectLinkManager data = new SignalAspectLinkManager();
        ListTag list = tag.getList("Links", Tag.TAG_COMPOUND);
        for (Tag raw : list) {
            // getList returns an empty list unless the stored list holds compounds, so each
            // element here is a CompoundTag.
            CompoundTag e = (CompoundTag) raw;
            data.links.put(BlockPos.of(e.getLong("Display")), BlockPos.of(e.getLong("Signal")));
        }
        ListTag followingList = tag.getList("FollowingSignals", Tag.TAG_COMPOUND);
        for (Tag raw : followingList) {
            CompoundTag e = (CompoundTag) raw;
            BlockPos source = BlockPos.of(e.getLong("Source"));
            ListTag targets = e.getList("Targets", Tag.TAG_COMPOUND);
            LinkedHashSet<BlockPos> set = new LinkedHashSet<>();
            for (Tag targetRaw : targets) {
                CompoundTag target = (CompoundTag) targetRaw;
                set.add(BlockPos.of(target.getLong("Pos")));
            }
            if (!set.isEmpty()) data.followingSignals.put(source, set);
        }
        ListTag convergingDirectionList = tag.getList("ConvergingDirections", Tag.TAG_COMPOUND);
        for (Tag raw : convergingDirectionList) {
            CompoundTag e = (CompoundTag) raw;
            BlockPos display = BlockPos.of(e.getLong("Display"));
            String rawDirection = e.getString("Direction");
            // Any text other than RIGHT, compared without case, loads as LEFT, which matches the
            // default convergingDirection returns.
            TurnoutDirection direction = "RIGHT".equalsIgnoreCase(rawDirection)
                    ? TurnoutDirection.RIGHT : TurnoutDirection.LEFT;
            data.convergingDirections.put(display, direction);
        }
        ListTag displayModeList = tag.getList("DisplayModeSignals", Tag.TAG_COMPOUND);
        for (Tag raw : displayModeList) {
            CompoundTag e = (CompoundTag) raw;
            data.displayModeSignals.add(BlockPos.of(e.getLong("Display")));
        }
        ListTag displayFollowingList = tag.getList("FollowingDisplays", Tag.TAG_COMPOUND);
        for (Tag raw : displayFollowingList) {
            CompoundTag e = (CompoundTag) raw;
            BlockPos source = BlockPos.of(e.getLong("SourceDisplay"));
            ListTag targets = e.getList("Targets", Tag.TAG_COMPOUND);
            LinkedHashSet<BlockPos> set = new LinkedHashSet<>();
            for (Tag targetRaw : targets) {
                CompoundTag target = (CompoundTag) targetRaw;
                set.add(BlockPos.of(target.getLong("Pos")));
            }
            if (!set.isEmpty()) data.followingDisplays.put(source, set);
        }
        ListTag manualLookAheadList = tag.getList("ManualLookAheadDisplays", Tag.TAG_COMPOUND);
        for (Tag raw : manualLookAheadList) {
            CompoundTag e = (CompoundTag) raw;
            data.manualLookAheadDisplays.put(
                    BlockPos.of(e.getLong("SourceDisplay")),
                    BlockPos.of(e.getLong("TargetDisplay")));
        }
        return data;
    }

    /**
     * Writes each saved map as a list of compounds, with positions packed by BlockPos.asLong.
     * Previews, route interfaces, the tick counter, diagnostics, readings and chain memory are not
     * written.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        links.forEach((display, signal) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("Display", display.asLong());
            e.putLong("Signal", signal.asLong());
            list.add(e);
        });
        tag.put("Links", list);
        ListTag followingList = new ListTag();
        followingSignals.forEach((source, targets) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("Source", source.asLong());
            ListTag targetList = new ListTag();
            for (BlockPos target : targets) {
                CompoundTag t = new CompoundTag();
                t.putLong("Pos", target.asLong());
                targetList.add(t);
            }
            e.put("Targets", targetList);
            followingList.add(e);
        });
        tag.put("FollowingSignals", followingList);
        ListTag displayFollowingList = new ListTag();
        followingDisplays.forEach((source, targets) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("SourceDisplay", source.asLong());
            ListTag targetList = new ListTag();
            for (BlockPos target : targets) {
                CompoundTag t = new CompoundTag();
                t.putLong("Pos", target.asLong());
                targetList.add(t);
            }
            e.put("Targets", targetList);
            displayFollowingList.add(e);
        });
        tag.put("FollowingDisplays", displayFollowingList);
        ListTag manualLookAheadList = new ListTag();
        manualLookAheadDisplays.forEach((source, target) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("SourceDisplay", source.asLong());
            e.putLong("TargetDisplay", target.asLong());
            manualLookAheadList.add(e);
        });
        tag.put("ManualLookAheadDisplays", manualLookAheadList);
        ListTag convergingDirectionList = new ListTag();
        convergingDirections.forEach((display, direction) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("Display", display.asLong());
            // Stored by enum name, which load parses back without case.
            e.putString("Direction", direction.name());
            convergingDirectionList.add(e);
        });
        tag.put("ConvergingDirections", convergingDirectionList);
        ListTag displayModeList = new ListTag();
        for (BlockPos display : displayModeSignals) {
            CompoundTag e = new CompoundTag();
            e.putLong("Display", display.asLong());
            displayModeList.add(e);
        }
        tag.put("DisplayModeSignals", displayModeList);
        return tag;
    }

    /**
     * Handler for the end of each server tick; the data always comes from the overworld, so one
     * manager serves the whole server.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        SignalAspectLinkManager data = get(server.overworld());
        // The chunk manager runs every tick; previews and display refresh only
        // run every signalRefreshTicks.
        SignallingChunkManager.tick(server, data);
        // Pre-increment makes the first refresh land on the Nth tick: with signalRefreshTicks of
        // 4, ticks with counter values 4, 8 and 12 pass. The config value has to be positive,
        // since a zero divisor would throw ArithmeticException here.
        if (++data.tickCounter % CommonConfig.signalRefreshTicks() != 0) return;
        data.tickLookAheadPreviews(server.overworld());
        data.refresh(server);
    }

    /**
     * Whether some display linked to this Create signal is a {@link MainlineAddonLampBlock}
     * containing a lamp of the given {@link MainlineAddonLampBlock.Kind}.
     */
    private boolean hasLinkedAddon(ServerLevel level, BlockPos signalPos, MainlineAddonLampBlock.Kind kind) {
        // Displays in unloaded chunks are skipped, so an add-on lamp there reads as absent;
        // refresh caches the answer per signal in deadEndAddonCache.
        for (Map.Entry<BlockPos, BlockPos> e : links.entrySet()) {
            if (signalPos.equals(e.getValue())
                    && level.hasChunkAt(e.getKey())
                    && level.getBlockState(e.getKey()).getBlock() instanceof MainlineAddonLampBlock lamp
                    && lamp.contains(level.getBlockState(e.getKey()), kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One pass over all links that resolves and writes each display's aspect. The per-pass caches
     * keyed by Create signal make the route probes, the approaching-train search and the add-on
     * scan run at most once per signal, even when several displays share that signal. Stale links
     * are removed only after both loops, because removing from links while iterating it would
     * throw.
     */
    private void refresh(MinecraftServer server) {
        ServerLevel level = server.overworld();
        List<BlockPos> stale = new ArrayList<>();
        Map<BlockPos, BlockPos> activeNextSignalCache = new HashMap<>();
        // The separate Cached sets are needed because a probe may return null, and get cannot tell
        // a stored null from a missing key.
        Set<BlockPos> activeNextSignalCached = new HashSet<>();
        Map<BlockPos, Train> approachingTrainCache = new HashMap<>();
        Set<BlockPos> approachingTrainCached = new HashSet<>();
        Map<BlockPos, List<BlockPos>> followingDisplayPoolCache = new HashMap<>();
        Map<BlockPos, Boolean> deadEndAddonCache = new HashMap<>();
        for (Map.Entry<BlockPos, BlockPos> entry : links.entrySet()) {
            BlockPos displayPos = entry.getKey();
            BlockPos signalPos = entry.getValue();
            // A display in an unloaded chunk is left untouched and keeps its link.
            if (!level.hasChunkAt(displayPos)) continue;
            // A loaded display whose signal chunk is unloaded is forced to stop, but its link is
            // kept.
            if (!level.hasChunkAt(signalPos)) {
                applySignalOutput(level, displayPos, SignalReading.stop());
                continue;
            }
            // A position that no longer holds a supported display block is queued for unlinking
            // and nothing is written to it.
            if (!isAspectDisplay(level, displayPos)) {
                stale.add(displayPos);
                continue;
            }
            // When the signal block is gone, the display is set to stop once and then unlinked at
            // the end of the pass.
            if (!(level.getBlockEntity(signalPos) instanceof SignalBlockEntity current)) {
                applySignalOutput(level, displayPos, SignalReading.stop());
                stale.add(displayPos);
                continue;
            }

            BlockState displayState = level.getBlockState(displayPos);
            // Every display on the same signal reuses one pooled following-display list per pass.
            List<BlockPos> linkedDisplays = followingDisplayPoolCache.computeIfAbsent(
                    signalPos, this::followingDisplaysForSignal);
            boolean endOfLineFollowing = false;
            List<BlockPos> candidates = new ArrayList<>();
            if (!linkedDisplays.isEmpty()) {
                // An end-of-line marker among the following displays is not a candidate; it only
                // sets endOfLineFollowing, which counts later only when no real candidate exists.
                for (BlockPos targetDisplay : linkedDisplays) {
                    if (level.hasChunkAt(targetDisplay)
                            && level.getBlockState(targetDisplay).getBlock() instanceof EndOfLineMarkerBlock) {
                        endOfLineFollowing = true;
                        continue;
                    }
                    // Each following display contributes the Create signal it links to, without
                    // duplicates and never the current signal itself.
                    BlockPos targetSignal = links.get(targetDisplay);
                    if (targetSignal != null && !targetSignal.equals(signalPos)
                            && !candidates.contains(targetSignal)) {
                        candidates.add(targetSignal);
                    }
                }
            }
            // Signal-to-signal following links are appended after the display-derived candidates,
            // so the display-derived ones come first in candidate order.
            for (BlockPos targetSignal : followingSignals(signalPos)) {
                if (targetSignal == null || targetSignal.equals(signalPos) || candidates.contains(targetSignal)) continue;
                candidates.add(targetSignal);
            }

            // Read the route probe result up front so the lights below can use
            // both the resolved state and the selected route type.
            RouteInterfaceBlockEntity ri = routeInterfaceFor(level, signalPos);
            // Defaults used while no route interface is bound: no route type, no route key, no
            // direction and unresolved.
            String routeType = "NONE";
            String routeKey = "";
            TurnoutDirection routeDirection = TurnoutDirection.NONE;
            boolean routeResolved = false;
            // The direction is derived from the selected route type via
            // directionFromRouteType.
            if (ri != null) {
                RouteProbe.Result riRoute = ri.getRouteProbeResult();
                // A route counts as resolved only when a probe result exists and reports resolved.
                routeResolved = riRoute != null && riRoute.resolved();
                routeKey = riRoute == null ? "" : riRoute.routeKey();
                routeType = ri.getSelectedRouteType();
                routeDirection = directionFromRouteType(routeType);
            }

            // Chain signals: remember when the chain signal has been seen proceeding.
            // While it is at stop after that, look up the approaching train; the
            // memory is dropped once it is at stop with no train approaching.
            boolean currentIsChain = SignalAspectResolver.isChain(current);
            if (currentIsChain && !SignalAspectResolver.isStop(current)) {
                chainPermissiveSeen.put(signalPos.immutable(), true);
            }
            Train sharedChainTrain = null;
            // The approaching-train search runs only for a chain signal now at stop that was seen
            // proceeding earlier, and at most once per signal per pass.
            if (currentIsChain && SignalAspectResolver.isStop(current)
                    && Boolean.TRUE.equals(chainPermissiveSeen.get(signalPos))) {
                if (!approachingTrainCached.contains(signalPos)) {
                    approachingTrainCache.put(signalPos.immutable(),
                            RouteProbe.findApproachingTrain(current.getSignal(), signalPos));
                    approachingTrainCached.add(signalPos.immutable());
                }
                sharedChainTrain = approachingTrainCache.get(signalPos);
            }
            boolean sharedChainPassageHold = sharedChainTrain != null;
            if (currentIsChain && SignalAspectResolver.isStop(current)
                    && !sharedChainPassageHold) {
                chainPermissiveSeen.remove(signalPos);
            }
            // Taken from the Create signal's own state; each display type below starts from this
            // stop test.
            boolean effectiveStop = SignalAspectResolver.isStop(current);

            // Two-aspect single-colour lamps need only stop or proceed, so they skip look-ahead
            // and route handling and move to the next link.
            if (displayState.getBlock() instanceof SingleColourLightSignalBlock twoAspectBlock
                    && twoAspectBlock.physicalType() == SingleColourLightSignalBlock.PhysicalType.TWO_ASPECT) {
                SignalReading twoAspectReading = effectiveStop
                        ? SignalReading.stop() : SignalReading.proceed();
                lastResolvedReadings.put(displayPos.immutable(), twoAspectReading);
                applySingleColourOutput(level, displayPos, twoAspectReading);
                continue;
            }
            if (displayState.getBlock() instanceof RepeaterSignalBlock) {
                // Mirror the linked Create signal's stop state onto the repeater's
                // PROCEED property.
                BlockState repeaterState = displayState;
                boolean proceed = !effectiveStop;
                // setBlock runs only when the property actually changes, so an unchanged repeater
                // gets no block update each refresh.
                if (repeaterState.getValue(RepeaterSignalBlock.PROCEED) != proceed) {
                    level.setBlock(displayPos, repeaterState.setValue(RepeaterSignalBlock.PROCEED, proceed), Block.UPDATE_ALL);
                }
                continue;
            }
            if (displayState.getBlock() instanceof MainlineAddonLampBlock lamp) {
                // An add-on lamp lights its shunt or dead-end half only while the Create
                // signal is clear with a resolved route whose indication matches a lamp
                // the block contains.
                String indication = ri == null ? "NORMAL" : ri.getSelectedRouteIndication();
                boolean authority = !effectiveStop && routeResolved;
                BlockState addonState = displayState;
                boolean shuntLit = authority && lamp.contains(addonState, MainlineAddonLampBlock.Kind.SHUNT)
                        && "SHUNT".equals(indication);
                boolean deadEndLit = authority && lamp.contains(addonState, MainlineAddonLampBlock.Kind.DEAD_END)
                        && "DEAD_END".equals(indication);
                // LIT is on when either half is lit; all three properties are compared so a change
                // in any one is written with a single setBlock.
                boolean lit = shuntLit || deadEndLit;
                if (addonState.getValue(MainlineAddonLampBlock.LIT) != lit
                        || addonState.getValue(MainlineAddonLampBlock.SHUNT_LIT) != shuntLit
                        || addonState.getValue(MainlineAddonLampBlock.DEAD_END_LIT) != deadEndLit) {
                    level.setBlock(displayPos, addonState
                            .setValue(MainlineAddonLampBlock.LIT, lit)
                            .setValue(MainlineAddonLampBlock.SHUNT_LIT, shuntLit)
                            .setValue(MainlineAddonLampBlock.DEAD_END_LIT, deadEndLit), Block.UPDATE_ALL);
                }
                continue;
            }
            // Chooses the signal ahead in priority order: end of line when only a marker follows,
            // the sole candidate, then for several candidates the active-path probe, a still-valid
            // manual choice and last the topology probe. nextSelection records which case won, for
            // the diagnostics and the chain logic below.
            BlockPos nextPos = null;
            String nextSelection = "NONE";
            // Example: if the only following display is an end-of-line marker, this gives
            // END_OF_LINE; a marker plus one linked display gives ONLY, because a real candidate
            // outranks the marker.
            boolean endOfLineSelected = endOfLineFollowing && candidates.isEmpty();
            if (endOfLineSelected) {
                nextSelection = "END_OF_LINE";
            } else if (candidates.size() == 1) {
                nextPos = candidates.get(0);
                nextSelection = "ONLY";
            } else if (candidates.size() > 1) {
                // Candidates depend only on the signal, so one active-path result per signal
                // serves every display linked to it.
                if (!activeNextSignalCached.contains(signalPos)) {
                    activeNextSignalCache.put(signalPos.immutable(),
                            RouteProbe.findNextLinkedSignal(current.getSignal(), signalPos, candidates, level));
                    activeNextSignalCached.add(signalPos.immutable());
                }
                nextPos = activeNextSignalCache.get(signalPos);
                if (nextPos != null) {
                    nextSelection = "ACTIVE_PATH";
                } else {
                    // The manual choice is keyed by this display and turned into a signal through
                    // the chosen display's link; it is used only while that signal is still a
                    // candidate.
                    BlockPos manualDisplay = manualLookAheadDisplays.get(displayPos);
                    BlockPos manualSignal = manualDisplay == null ? null : links.get(manualDisplay);
                    if (manualSignal != null && candidates.contains(manualSignal)) {
                        nextPos = manualSignal;
                        nextSelection = "MANUAL";
                    } else {
                        // A manual choice that no longer matches is removed and the change saved,
                        // so this display goes back to automatic selection.
                        if (manualDisplay != null) {
                            manualLookAheadDisplays.remove(displayPos);
                            setDirty();
                        }
                        // Same rule as the preview: only the two diverging route types are passed
                        // on, and anything else, including null, probes as STRAIGHT.
                        String topologyRouteType = routeType != null
                                && (routeType.equalsIgnoreCase("DIVERGING LEFT") || routeType.equalsIgnoreCase("DIVERGING RIGHT"))
                                ? routeType
                                : "STRAIGHT";
                        nextPos = RouteProbe.findNextLinkedSignalByTopology(
                                current.getSignal(), signalPos, candidates, topologyRouteType, level);
                        // When the topology probe also finds nothing, nextPos stays null and
                        // nextSelection stays NONE.
                        if (nextPos != null) nextSelection = "AUTO_TOPOLOGY";
                    }
                }
            }

            PassiveChainTarget passiveTarget = null;
            // A resolved LEFT or RIGHT route, or a path chosen by the active-path probe or by
            // hand, takes precedence over the passive chain walk below.
            boolean activeDivergingRoute = routeResolved
                    && (routeDirection == TurnoutDirection.LEFT
                    || routeDirection == TurnoutDirection.RIGHT);
            boolean activeSelectedPath =
                    "ACTIVE_PATH".equals(nextSelection);
            boolean manualSelectedPath =
                    "MANUAL".equals(nextSelection);
            if (currentIsChain && !activeDivergingRoute && !activeSelectedPath && !manualSelectedPath) {
                // For a chain signal without a diverging route or selected path, follow
                // the straight route through the signal graph to the next signal whose
                // aspect should be mirrored.
                passiveTarget = resolvePassiveStraightTarget(level, current);
                // When the passive walk finds nothing, nextPos keeps whatever the selection above
                // chose.
                if (passiveTarget != null) {
                    nextPos = passiveTarget.signalPos();
                    nextSelection = passiveTarget.nswAspect() != null
                            ? "PASSIVE_STRAIGHT_NSW" : "PASSIVE_STRAIGHT_CREATE";
                }
            }
            // next stays null when no signal ahead was chosen or the block at nextPos is not a
            // Create signal block entity.
            SignalBlockEntity next = nextPos == null || !(level.getBlockEntity(nextPos) instanceof SignalBlockEntity s)
                    ? null : s;
            // The aspect ahead comes from the passive walk when it found a display showing one,
            // otherwise from whichever display linked to nextPos shows an aspect; it is null when
            // neither yields one.
            SignalAspect nextNswAspect = passiveTarget != null && passiveTarget.nswAspect() != null
                    ? passiveTarget.nswAspect() : logicalAspectShownForSignal(level, nextPos);
            // Shunt signals get their aspect here from their own rules and skip the mainline
            // resolution below.
            if (displayState.getBlock() instanceof GroundShuntSignalBlock) {
                boolean shuntStop = effectiveStop;
                // Running-equipped shunts are the ground, post and hanging running variants; a
                // plain shunt always shows SHUNT_PROCEED when clear.
                boolean runningEquipped = displayState.getBlock() instanceof GroundRunningShuntSignalBlock
                        || displayState.getBlock() instanceof PostRunningShuntSignalBlock
                        || displayState.getBlock() instanceof HangingRunningShuntSignalBlock;
                String routeIndication = ri == null ? "NORMAL" : ri.getSelectedRouteIndication();
                boolean routeShuntAuthority = runningEquipped
                        && !shuntStop
                        && routeResolved
                        && "SHUNT".equals(routeIndication);
                // A plain shunt always counts as a shunt movement; a running-equipped one does
                // when a resolved SHUNT route gives it authority, and otherwise the approaching
                // train decides below.
                boolean shuntMovement = !runningEquipped || routeShuntAuthority;
                // The train's movement mode is consulted only for a clear running shunt without
                // shunt route authority; the search result is cached per signal for the pass.
                if (runningEquipped && !shuntStop && !routeShuntAuthority) {
                    if (!approachingTrainCached.contains(signalPos)) {
                        approachingTrainCache.put(signalPos.immutable(),
                                RouteProbe.findApproachingTrain(current.getSignal(), signalPos));
                        approachingTrainCached.add(signalPos.immutable());
                    }
                    Train approaching = approachingTrainCache.get(signalPos);
                    // With no approaching train shuntMovement stays false, so a clear running
                    // shunt without route authority shows RUNNING_PROCEED.
                    if (approaching != null) {
                        // Activate a pending movement mode for the approaching train,
                        // then show whether it is shunting.
                        if (TrainMovementModeManager.isPending(level, approaching)) {
                            TrainMovementModeManager.activateIfPending(level, approaching);
                        }
                        shuntMovement = TrainMovementModeManager.isShunting(level, approaching);
                    }
                }
                // Example: a clear running shunt with no shunt route and a train in shunting mode
                // shows SHUNT_PROCEED, the same train not shunting gives RUNNING_PROCEED, and any
                // stop gives STOP.
                ShuntDisplayedAspect resolved = shuntStop
                        ? ShuntDisplayedAspect.STOP
                        : runningEquipped && !shuntMovement
                            ? ShuntDisplayedAspect.RUNNING_PROCEED
                            : ShuntDisplayedAspect.SHUNT_PROCEED;
                // The diagnostic text is built only while debug is on, and logged only when it
                // differs from the last text stored for this display.
                if (CommonConfig.signalDebug()) {
                    String diagnostic = "linked=true"
                            + ", createState=" + SignalAspectResolver.createState(current)
                            + ", occupied=" + SignalAspectResolver.isProtectedBlockOccupied(current)
                            + ", routeIndication=" + routeIndication
                            + ", routeResolved=" + routeResolved
                            + ", routeShuntAuthority=" + routeShuntAuthority
                            + ", chainPassageHold=" + sharedChainPassageHold
                            + ", chainTrain=" + (sharedChainTrain == null ? "NONE"
                            : (sharedChainTrain.name == null ? sharedChainTrain.id : sharedChainTrain.name.getString()))
                            + ", resolved=" + resolved.getSerializedName();
                    String previous = lastDiagnostics.put(displayPos, diagnostic);
                    if (!diagnostic.equals(previous)) {
                        CreateSignallingAdditions.LOGGER.debug("Ground shunt {} linked to Create signal {}: {}",
                                displayPos, signalPos, diagnostic);
                    }
                }
                if (displayState.getValue(GroundShuntSignalBlock.ASPECT) != resolved) {
                    level.setBlock(displayPos, displayState.setValue(GroundShuntSignalBlock.ASPECT, resolved), Block.UPDATE_ALL);
                }
                continue;
            }

            // Route-driven overrides for mainline displays: a SHUNT or DEAD_END indication counts
            // only while the route is resolved and the signal is clear.
            String specialIndication = ri == null ? "NORMAL"
                    : ri.getSelectedRouteIndication();
            boolean specialAuthority = routeResolved && !effectiveStop;
            boolean shuntRoute = specialAuthority && "SHUNT".equals(specialIndication);
            boolean deadEndRoute = specialAuthority && "DEAD_END".equals(specialIndication);
            // The add-on scan runs only for a dead-end route, and its answer is cached per signal
            // for the pass.
            boolean deadEndLampPresent = deadEndRoute && deadEndAddonCache.computeIfAbsent(signalPos,
                    pos -> hasLinkedAddon(level, pos, MainlineAddonLampBlock.Kind.DEAD_END));
            boolean singleConverging = displayState.getBlock() instanceof SingleColourLightSignalBlock single
                    && single.physicalType() == SingleColourLightSignalBlock.PhysicalType.CONVERGING;
            boolean doubleConverging = displayState.getBlock() instanceof DoubleColourLightSignalBlock dual
                    && dual.physicalType() == DoubleColourLightSignalBlock.PhysicalType.CONVERGING;
            boolean converging = singleConverging || doubleConverging;
            SignalReading reading;
                    // Converging lamps ignore the route: stop when the signal is at stop, caution
                    // turnout when the signal ahead is at stop or end of line was selected, and
                    // medium turnout otherwise.
                    if (converging) {
                        // Single-colour converging lamps use their configured direction, while
                        // double-colour converging lamps always use LEFT.
                        TurnoutDirection configuredDirection = singleConverging
                                ? convergingDirection(displayPos)
                                : TurnoutDirection.LEFT;
                        if (SignalAspectResolver.isStop(current)) {
                            reading = SignalReading.stop();
                        } else {
                            boolean nextIsStop = endOfLineSelected
                                    || (next != null && SignalAspectResolver.isStop(next));
                            // A display ahead showing STOP also counts as stop, even when the
                            // Create signal ahead reads clear.
                            if (nextNswAspect == SignalAspect.STOP) nextIsStop = true;
                            reading = nextIsStop
                                    ? SignalReading.cautionTurnout(configuredDirection)
                                    : SignalReading.mediumTurnout(configuredDirection);
                        }
                        // These overwrite the route values so the diagnostics and the dead-end
                        // caution below use the converging direction.
                        routeDirection = configuredDirection;
                        routeType = "CONVERGING " + configuredDirection.name();
                        routeKey = "";
            } else if (endOfLineSelected) {
                // At end of line a clear signal shows caution, or caution turnout when the
                // selected route type is diverging LEFT or RIGHT, whether or not that route is
                // resolved.
                if (SignalAspectResolver.isStop(current)) {
                    reading = SignalReading.stop();
                } else if (routeDirection == TurnoutDirection.LEFT
                        || routeDirection == TurnoutDirection.RIGHT) {
                    reading = SignalReading.cautionTurnout(routeDirection);
                } else {
                    reading = SignalReading.caution();
                }
            } else if (currentIsChain && !activeDivergingRoute && !activeSelectedPath
                    && !manualSelectedPath && passiveTarget != null) {
                // A passive chain target with a display aspect is resolved with no turnout;
                // otherwise the lamp shows stop when the Create signal ahead is at stop and
                // proceed when it is clear or was not found.
                if (SignalAspectResolver.isStop(current)) {
                    reading = SignalReading.stop();
                } else if (passiveTarget.nswAspect() != null) {
                    reading = SignalAspectResolver.resolve(
                            current, passiveTarget.createSignal(),
                            TurnoutDirection.NONE, passiveTarget.nswAspect());
                } else if (passiveTarget.createSignal() != null
                        && SignalAspectResolver.isStop(passiveTarget.createSignal())) {
                    reading = SignalReading.stop();
                } else {
                    reading = SignalReading.proceed();
                }
            } else {
                // Pass the route direction down so non-converging signals can
                // show a turnout indication for a diverging route.
                reading = SignalAspectResolver.resolve(current, next, routeDirection, nextNswAspect);
            }
            // The shunt and dead-end overrides run after the converging, end-of-line and chain
            // branches, so they replace the reading those branches produced. The STOP override
            // below still applies after them.
            if (shuntRoute || deadEndLampPresent) {
                // A shunt route, or a dead-end route shown by a linked add-on lamp,
                // holds this mainline aspect at stop.
                reading = SignalReading.stop();
            } else if (deadEndRoute) {
                // A dead-end route without an add-on lamp shows a caution indication.
                reading = routeDirection == TurnoutDirection.NONE
                        ? SignalReading.caution()
                        : SignalReading.cautionTurnout(routeDirection);
            }
            // Copies of the shared chain values, read only by the diagnostic text below.
            boolean chainPassageHold = sharedChainPassageHold;
            Train chainApproachingTrain = sharedChainTrain;
            // A Create signal at stop always wins over whatever any branch above produced.
            if (SignalAspectResolver.isStop(current)) reading = SignalReading.stop();
            // Same change-only logging as in the shunt branch, with the full selection and route
            // state for this display.
            if (CommonConfig.signalDebug()) {
                String diagnostic = "current=" + SignalAspectResolver.createState(current)
                        + ", protectedOccupied=" + SignalAspectResolver.isProtectedBlockOccupied(current)
                        + ", followingLinks=" + candidates.size()
                        + ", next=" + SignalAspectResolver.createState(next)
                        + (nextPos == null ? "" : "@" + nextPos.toShortString())
                        + ", nextSelection=" + nextSelection
                        + ", nextNswAspect=" + (nextNswAspect == null ? "NONE" : nextNswAspect)
                        + ", routeInterface=" + (ri == null ? "NONE" : ri.getBlockPos().toShortString())
                        + ", route='" + (routeKey == null ? "" : routeKey) + "'"
                        + ", routeType=" + routeType
                        + ", routeResolved=" + routeResolved
                        + ", chain=" + currentIsChain
                        + ", chainPassageHold=" + chainPassageHold
                        + ", chainTrain=" + (chainApproachingTrain == null
                        ? "NONE" : (chainApproachingTrain.name == null
                        ? chainApproachingTrain.id : chainApproachingTrain.name.getString()))
                        + ", passiveSkippedChains=" + (passiveTarget == null ? 0 : passiveTarget.skippedChains())
                        + ", direction=" + reading.direction()
                        + ", resolved=" + reading.aspect();
                String previous = lastDiagnostics.put(displayPos, diagnostic);
                if (!diagnostic.equals(previous)) {
                    CreateSignallingAdditions.LOGGER.debug("Aspect signal {} linked to {}: {}", displayPos, signalPos, diagnostic);
                }
            }
            // Each display reaching this point records its reading; applySignalOutput writes it to
            // whichever lamp type the block is and the nixie writer handles Create nixie tubes,
            // each writer returning at once for other block types.
            lastResolvedReadings.put(displayPos.immutable(), reading);
            applySignalOutput(level, displayPos, reading);
            applyTemporaryNixieOutput(level, displayPos, reading);
        }

        // Distant signals can be following-linked without a Create signal link of
        // their own. The loop above never visits these positions, so drive their
        // aspect here from the logical aspect shown by the first following display.
        for (Map.Entry<BlockPos, LinkedHashSet<BlockPos>> entry : followingDisplays.entrySet()) {
            BlockPos distantPos = entry.getKey();
            // Displays with a Create link of their own were already driven by the loop above.
            if (links.containsKey(distantPos)) continue;
            if (!level.hasChunkAt(distantPos)) continue;
            BlockState distantState = level.getBlockState(distantPos);
            if (!(distantState.getBlock() instanceof SingleColourLightSignalBlock distantBlock)
                    || distantBlock.physicalType() != SingleColourLightSignalBlock.PhysicalType.DISTANT) {
                continue;
            }
            // Only the first following display, in insertion order, drives the distant lamp.
            BlockPos followingDisplay = entry.getValue().stream().findFirst().orElse(null);
            SignalAspect followingAspect = logicalAspectShownByDisplay(level, followingDisplay);
            // When nothing readable lies ahead, such as an unloaded, dark or unlinked display, the
            // lamp shows UNLINKED.
            if (followingAspect == null) {
                setSingleColourDisplayedAspect(level, distantPos, SingleColourDisplayedAspect.UNLINKED);
                continue;
            }
            // A distant lamp shows one step more permissive than the signal ahead: STOP ahead
            // gives CAUTION, CAUTION or caution turnout gives MEDIUM, and anything from MEDIUM
            // upward gives PROCEED.
            SignalAspect distantAspect = switch (followingAspect) {
                case STOP -> SignalAspect.CAUTION;
                case CAUTION, CAUTION_TURNOUT -> SignalAspect.MEDIUM;
                case MEDIUM, PRELIMINARY_MEDIUM, MEDIUM_TURNOUT, PROCEED -> SignalAspect.PROCEED;
            };
            applySingleColourOutput(level, distantPos, new SignalReading(distantAspect, TurnoutDirection.NONE));
        }

        // Stale displays lose their link, display mode, manual choice and last diagnostic; their
        // following-display sets and last readings are kept.
        if (!stale.isEmpty()) {
            stale.forEach(pos -> {
                links.remove(pos);
                displayModeSignals.remove(pos);
                manualLookAheadDisplays.remove(pos);
                lastDiagnostics.remove(pos);
            });
            setDirty();
        }
    }

    /**
     * Writes a raw displayed aspect directly, bypassing the reading mapping, and only when it
     * differs from the current one.
     */
    private static void setSingleColourDisplayedAspect(ServerLevel level, BlockPos pos, SingleColourDisplayedAspect aspect) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SingleColourLightSignalBlock)) return;
        if (state.getValue(SingleColourLightSignalBlock.ASPECT) != aspect) {
            level.setBlock(pos, state.setValue(SingleColourLightSignalBlock.ASPECT, aspect), Block.UPDATE_ALL);
        }
    }

    /**
     * Turns a display's block state back into a logical aspect: both flash phases give the same
     * aspect, dark, out-of-use and unlinked lamps give null, a shunt signal reads as STOP or
     * CAUTION, and other blocks give null. A single-colour lamp given PRELIMINARY_MEDIUM shows
     * PROCEED and so reads back as PROCEED.
     */
    private static SignalAspect logicalAspectShownByDisplay(ServerLevel level, BlockPos display) {
        if (display == null || !level.hasChunkAt(display)) return null;
        BlockState state = level.getBlockState(display);
        if (state.getBlock() instanceof SingleColourLightSignalBlock) {
            return switch (state.getValue(SingleColourLightSignalBlock.ASPECT)) {
                case UNLINKED, DARK, OUT_OF_USE -> null;
                case STOP -> SignalAspect.STOP;
                case CAUTION -> SignalAspect.CAUTION;
                case MEDIUM_ON, MEDIUM_OFF -> SignalAspect.MEDIUM;
                case TURNOUT_LEFT, TURNOUT_RIGHT -> SignalAspect.CAUTION_TURNOUT;
                case MEDIUM_TURNOUT_LEFT_ON, MEDIUM_TURNOUT_LEFT_OFF,
                        MEDIUM_TURNOUT_RIGHT_ON, MEDIUM_TURNOUT_RIGHT_OFF ->
                        SignalAspect.MEDIUM_TURNOUT;
                case PROCEED -> SignalAspect.PROCEED;
            };
        }
        if (state.getBlock() instanceof DoubleColourLightSignalBlock) {
            return switch (state.getValue(DoubleColourLightSignalBlock.ASPECT)) {
                case DARK, OUT_OF_USE -> null;
                case STOP -> SignalAspect.STOP;
                case CAUTION -> SignalAspect.CAUTION;
                case MEDIUM -> SignalAspect.MEDIUM;
                case PRELIMINARY_MEDIUM_ON, PRELIMINARY_MEDIUM_OFF -> SignalAspect.PRELIMINARY_MEDIUM;
                case CAUTION_TURNOUT -> SignalAspect.CAUTION_TURNOUT;
                case MEDIUM_TURNOUT -> SignalAspect.MEDIUM_TURNOUT;
                case PROCEED -> SignalAspect.PROCEED;
            };
        }
        if (state.getBlock() instanceof GroundShuntSignalBlock) {
            return state.getValue(GroundShuntSignalBlock.ASPECT) == ShuntDisplayedAspect.STOP
                    ? SignalAspect.STOP : SignalAspect.CAUTION;
        }
        return null;
    }

    /**
     * Result of the straight walk: the signal position reached, its Create block entity when
     * loaded, the aspect a display linked there shows or null, and how many chain signals were
     * passed.
     */
    private record PassiveChainTarget(BlockPos signalPos, SignalBlockEntity createSignal,
                                      SignalAspect nswAspect, int skippedChains) {
    }

    /**
     * Walks straight ahead one boundary at a time from the starting signal. At each step, the
     * first signal on the facing side whose display shows an aspect ends the walk with that
     * aspect; otherwise a non-chain signal at stop or with an occupied block ends it with a null
     * aspect. A clear non-chain signal, a chain signal, or a non-chain signal not loaded is passed
     * and the walk goes on.
     */
    private PassiveChainTarget resolvePassiveStraightTarget(ServerLevel level,
                                                            SignalBlockEntity startingSignal) {
        if (startingSignal == null || startingSignal.getSignal() == null) return null;
        SignalBoundary boundary = startingSignal.getSignal();
        BlockPos signalPos = startingSignal.getBlockPos();
        Set<UUID> visited = new HashSet<>();
        int skipped = 0;
        // The guard caps the walk at 32 boundaries, so a long track returns null instead of
        // stalling the tick.
        for (int guard = 0; guard < 32; guard++) {
            // A boundary seen before means the track loops, so the walk returns null.
            if (!visited.add(boundary.getId())) return null;
            RouteProbe.StraightSignalTarget target =
                    RouteProbe.findNextStraightSignal(boundary, signalPos, level);
            if (target == null) return null;

            SignalAspect linkedNsw = null;
            BlockPos selectedPos = target.signalPos();
            // Checks each Create signal on the facing side of the boundary in map order and takes
            // the first whose linked display shows an aspect.
            for (BlockPos candidatePos : target.boundary().blockEntities.get(target.side()).keySet()) {
                SignalAspect candidateAspect = logicalAspectShownForSignal(level, candidatePos);
                if (candidateAspect != null) {
                    linkedNsw = candidateAspect;
                    selectedPos = candidatePos.immutable();
                    break;
                }
            }

            // The block entity is read only in a loaded chunk; null lets the walk continue past a
            // non-chain signal when no display there shows an aspect.
            SignalBlockEntity createSignal =
                    level.hasChunkAt(selectedPos) && level.getBlockEntity(selectedPos) instanceof SignalBlockEntity s
                            ? s : null;
            if (linkedNsw != null) {
                return new PassiveChainTarget(selectedPos, createSignal, linkedNsw, skipped);
            }
            if (!target.chain()) {
                if (createSignal != null
                        && (SignalAspectResolver.isStop(createSignal)
                        || SignalAspectResolver.isProtectedBlockOccupied(createSignal))) {
                    // Ends the walk with a null aspect, and refresh then derives the reading from
                    // this Create signal's own stop state.
                    return new PassiveChainTarget(selectedPos, createSignal, null, skipped);
                }
                boundary = target.boundary();
                signalPos = target.signalPos();
                continue;
            }
            // Only chain signals increase skippedChains; clear non-chain signals passed above are
            // not counted.
            skipped++;
            boundary = target.boundary();
            signalPos = target.signalPos();
        }
        return null;
    }

    private static SignalReading mirrorChainAspect(SignalAspect aspect) {
        if (aspect == null) return SignalReading.stop();
        return switch (aspect) {
            case STOP -> SignalReading.stop();
            case CAUTION, CAUTION_TURNOUT -> SignalReading.caution();
            case MEDIUM, MEDIUM_TURNOUT -> SignalReading.medium();
            case PRELIMINARY_MEDIUM -> SignalReading.preliminaryMedium();
            case PROCEED -> SignalReading.proceed();
        };
    }

    private static boolean isAspectDisplay(ServerLevel level, BlockPos pos) {
        // Single- and double-colour lamps, shunt signals, add-on lamps, repeaters and
        // Create nixie tubes can all act as linked displays.
        if (level.getBlockState(pos).getBlock() instanceof SingleColourLightSignalBlock) return true;
        if (level.getBlockState(pos).getBlock() instanceof DoubleColourLightSignalBlock) return true;
        if (level.getBlockState(pos).getBlock() instanceof GroundShuntSignalBlock) return true;
        if (level.getBlockState(pos).getBlock() instanceof MainlineAddonLampBlock) return true;
        if (level.getBlockState(pos).getBlock() instanceof RepeaterSignalBlock) return true;
        // Create nixie tubes are matched by registry id: the create namespace and a path ending in
        // nixie_tube.
        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
        return id.startsWith("create:") && id.endsWith("nixie_tube");
    }

    /**
     * Returns the logical aspect that a display linked to the given Create signal is
     * currently showing (e.g. PRELIMINARY_MEDIUM, MEDIUM_TURNOUT), or null if no linked
     * display at that signal shows one.
     */
    private SignalAspect logicalAspectShownForSignal(ServerLevel level, BlockPos signalPos) {
        if (signalPos == null) return null;
        // Scans links in insertion order; when several displays on the signal show different
        // aspects, the first readable one wins.
        for (Map.Entry<BlockPos, BlockPos> e : links.entrySet()) {
            if (!signalPos.equals(e.getValue())) continue;
            BlockPos display = e.getKey();
            SignalAspect aspect = logicalAspectShownByDisplay(level, display);
            if (aspect != null) return aspect;
        }
        return null;
    }

    /**
     * Hands the reading to every lamp writer; each returns at once when the block is not its type,
     * so the caller need not know the display type.
     */
    private static void applySignalOutput(ServerLevel level, BlockPos pos, SignalReading reading) {
        applySingleColourOutput(level, pos, reading);
        applyDoubleColourOutput(level, pos, reading);
        applyGroundShuntOutput(level, pos, reading);
    }

    /**
     * Any non-stop reading becomes RUNNING_PROCEED on running-equipped shunts and SHUNT_PROCEED on
     * the others; route and train mode are not consulted here.
     */
    private static void applyGroundShuntOutput(ServerLevel level, BlockPos pos, SignalReading reading) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof GroundShuntSignalBlock)) return;
        boolean running = state.getBlock() instanceof GroundRunningShuntSignalBlock
                || state.getBlock() instanceof PostRunningShuntSignalBlock
                || state.getBlock() instanceof HangingRunningShuntSignalBlock;
        ShuntDisplayedAspect displayed = reading.aspect() == SignalAspect.STOP
                ? ShuntDisplayedAspect.STOP
                : running ? ShuntDisplayedAspect.RUNNING_PROCEED : ShuntDisplayedAspect.SHUNT_PROCEED;
        if (state.getValue(GroundShuntSignalBlock.ASPECT) != displayed) {
            level.setBlock(pos, state.setValue(GroundShuntSignalBlock.ASPECT, displayed), Block.UPDATE_ALL);
        }
    }

    /**
     * FIXED_RED lamps always show STOP and TWO_ASPECT lamps only STOP or PROCEED; every other type
     * maps the full reading below.
     */
    private static void applySingleColourOutput(ServerLevel level, BlockPos pos, SignalReading reading) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SingleColourLightSignalBlock signalBlock)) return;
        if (signalBlock.physicalType() == SingleColourLightSignalBlock.PhysicalType.FIXED_RED) {
            if (state.getValue(SingleColourLightSignalBlock.ASPECT) != SingleColourDisplayedAspect.STOP) {
                level.setBlock(pos, state.setValue(SingleColourLightSignalBlock.ASPECT,
                        SingleColourDisplayedAspect.STOP), Block.UPDATE_ALL);
            }
            return;
        }
        if (signalBlock.physicalType() == SingleColourLightSignalBlock.PhysicalType.TWO_ASPECT) {
            SingleColourDisplayedAspect twoAspect = reading.aspect() == SignalAspect.STOP
                    ? SingleColourDisplayedAspect.STOP : SingleColourDisplayedAspect.PROCEED;
            if (state.getValue(SingleColourLightSignalBlock.ASPECT) != twoAspect) {
                level.setBlock(pos, state.setValue(SingleColourLightSignalBlock.ASPECT, twoAspect), Block.UPDATE_ALL);
            }
            return;
        }
        TurnoutCapability capability = state.getValue(SingleColourLightSignalBlock.TURNOUT_CAPABILITY);
        // The flash phase flips every 20 game ticks, on for ticks 0 to 19 and off for 20 to 39;
        // since it comes from game time, all lamps flash in step.
        boolean flashOn = (level.getGameTime() / 20L) % 2L == 0L;
        SignalReading physicalReading = reading;
        // A distant lamp cannot show stop, so a STOP reading is shown as CAUTION.
        if (signalBlock.physicalType() == SingleColourLightSignalBlock.PhysicalType.DISTANT
                && reading.aspect() == SignalAspect.STOP) {
            physicalReading = new SignalReading(SignalAspect.CAUTION, TurnoutDirection.NONE);
        }
        SignalReading shownReading = physicalReading;
        SingleColourDisplayedAspect displayed = switch (shownReading.aspect()) {
            case STOP -> SingleColourDisplayedAspect.STOP;
            case CAUTION -> SingleColourDisplayedAspect.CAUTION;
            // Caution turnout: capability-gated direction, no flash.
            case CAUTION_TURNOUT -> !capability.supports(shownReading.direction())
                    ? SingleColourDisplayedAspect.STOP
                    : shownReading.direction() == TurnoutDirection.RIGHT
                        ? SingleColourDisplayedAspect.TURNOUT_RIGHT
                        : shownReading.direction() == TurnoutDirection.LEFT
                            ? SingleColourDisplayedAspect.TURNOUT_LEFT
                            : SingleColourDisplayedAspect.STOP;
            case MEDIUM -> flashOn ? SingleColourDisplayedAspect.MEDIUM_ON : SingleColourDisplayedAspect.MEDIUM_OFF;
            // Single-colour lamps have no preliminary medium indication and show PROCEED instead.
            case PRELIMINARY_MEDIUM -> SingleColourDisplayedAspect.PROCEED;
            // Medium turnout: capability-gated, flashing direction indication.
            case MEDIUM_TURNOUT -> !capability.supports(shownReading.direction())
                    ? SingleColourDisplayedAspect.STOP
                    : shownReading.direction() == TurnoutDirection.RIGHT
                        ? (flashOn ? SingleColourDisplayedAspect.MEDIUM_TURNOUT_RIGHT_ON
                            : SingleColourDisplayedAspect.MEDIUM_TURNOUT_RIGHT_OFF)
                        : shownReading.direction() == TurnoutDirection.LEFT
                            ? (flashOn ? SingleColourDisplayedAspect.MEDIUM_TURNOUT_LEFT_ON
                                : SingleColourDisplayedAspect.MEDIUM_TURNOUT_LEFT_OFF)
                            : SingleColourDisplayedAspect.STOP;
            case PROCEED -> SingleColourDisplayedAspect.PROCEED;
        };
        if (state.getValue(SingleColourLightSignalBlock.ASPECT) != displayed) {
            level.setBlock(pos, state.setValue(SingleColourLightSignalBlock.ASPECT, displayed), Block.UPDATE_ALL);
        }
    }

    // Double-colour lamp: FIXED_RED always shows STOP, NORMAL shows turnout aspects as
    // MEDIUM, and CONVERGING shows every non-stop, non-turnout aspect as MEDIUM_TURNOUT.
    private static void applyDoubleColourOutput(ServerLevel level, BlockPos pos, SignalReading reading) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof DoubleColourLightSignalBlock signalBlock)) return;
        if (signalBlock.physicalType() == DoubleColourLightSignalBlock.PhysicalType.FIXED_RED) {
            if (state.getValue(DoubleColourLightSignalBlock.ASPECT) != DoubleColourDisplayedAspect.STOP) {
                level.setBlock(pos, state.setValue(DoubleColourLightSignalBlock.ASPECT,
                        DoubleColourDisplayedAspect.STOP), Block.UPDATE_ALL);
            }
            return;
        }
        boolean flashOn = (level.getGameTime() / 20L) % 2L == 0L;
        // A normal lamp has no turnout indication, so turnout aspects fall back to medium.
        SignalAspect aspect = reading.aspect();
        if (signalBlock.physicalType() == DoubleColourLightSignalBlock.PhysicalType.NORMAL
                && (aspect == SignalAspect.CAUTION_TURNOUT || aspect == SignalAspect.MEDIUM_TURNOUT)) {
            aspect = SignalAspect.MEDIUM;
        }
        if (signalBlock.physicalType() == DoubleColourLightSignalBlock.PhysicalType.CONVERGING) {
            if (aspect != SignalAspect.STOP && aspect != SignalAspect.CAUTION_TURNOUT
                    && aspect != SignalAspect.MEDIUM_TURNOUT) {
                // A converging lamp always shows a turnout indication unless at stop.
                aspect = SignalAspect.MEDIUM_TURNOUT;
            }
        }
        // Example: a NORMAL lamp given MEDIUM_TURNOUT shows MEDIUM, and a CONVERGING lamp given
        // PROCEED shows MEDIUM_TURNOUT.
        DoubleColourDisplayedAspect displayed = switch (aspect) {
            case STOP -> DoubleColourDisplayedAspect.STOP;
            case CAUTION -> DoubleColourDisplayedAspect.CAUTION;
            case CAUTION_TURNOUT -> DoubleColourDisplayedAspect.CAUTION_TURNOUT;
            case MEDIUM -> DoubleColourDisplayedAspect.MEDIUM;
            case PRELIMINARY_MEDIUM -> flashOn
                    ? DoubleColourDisplayedAspect.PRELIMINARY_MEDIUM_ON
                    : DoubleColourDisplayedAspect.PRELIMINARY_MEDIUM_OFF;
            case MEDIUM_TURNOUT -> DoubleColourDisplayedAspect.MEDIUM_TURNOUT;
            case PROCEED -> DoubleColourDisplayedAspect.PROCEED;
        };
        if (state.getValue(DoubleColourLightSignalBlock.ASPECT) != displayed) {
            level.setBlock(pos, state.setValue(DoubleColourLightSignalBlock.ASPECT, displayed), Block.UPDATE_ALL);
        }
    }

    /**
     * Writes a one-letter code for the aspect to the tube as a JSON text component on every
     * refresh, without comparing to what it already shows, then sends a block update so clients
     * redraw. A nixie id whose block entity is not a nixie tube is logged as a warning and
     * skipped.
     */
    private static void applyTemporaryNixieOutput(ServerLevel level, BlockPos pos, SignalReading reading) {
        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
        if (!id.startsWith("create:") || !id.endsWith("nixie_tube")) return;
        if (!(level.getBlockEntity(pos) instanceof NixieTubeBlockEntity nixie)) {
            CreateSignallingAdditions.LOGGER.warn("Linked Create Nixie Tube at {} has unexpected block entity {}",
                    pos, level.getBlockEntity(pos) == null ? "null" : level.getBlockEntity(pos).getClass().getName());
            return;
        }
        // MEDIUM and MEDIUM_TURNOUT share the letter M, and a lowercase p marks preliminary medium
        // as distinct from PROCEED.
        String glyph = switch (reading.aspect()) {
            case STOP -> "S";
            case CAUTION -> "C";
            case CAUTION_TURNOUT -> "T";
            case MEDIUM -> "M";
            case PRELIMINARY_MEDIUM -> "p";
            case MEDIUM_TURNOUT -> "M";
            case PROCEED -> "P";
        };
        String json = "{\"text\":\"" + glyph + "\"}";
        nixie.displayCustomText(json, 0);
        nixie.setChanged();
        level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_ALL);
    }
}
