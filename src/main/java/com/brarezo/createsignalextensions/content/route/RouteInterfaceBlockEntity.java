/*
 * Keeps a link from this block to a Create signal and, on each lazy tick on the server, probes the
 * route beyond that signal with RouteProbe.probe, caching the aspect, the route result and the
 * destination as one snapshot. Route keys that resolve are learned into a set, and each learned
 * key can carry a label, theatre indications, a route type, a route indication and a visual path.
 * Destination glob rules can override the theatre output for matching destinations. When the
 * snapshot changes, nearby Display Links that read from this block are told to update at once. All
 * route data is saved to and loaded from NBT, and a load marks the snapshot stale so it is probed
 * again.
 */
package com.brarezo.createsignalextensions.content.route;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;
import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.signal.SignalAspectLinkManager;
import com.brarezo.createsignalextensions.network.OpenRouteConfigPayload;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public class RouteInterfaceBlockEntity extends SmartBlockEntity {

    /**
     * Writes at info level only while CommonConfig.signalDebug() is on, so the many state messages
     * below cost nothing in normal play.
     */
    private static void debugInfo(String message, Object... args) {
        if (CommonConfig.signalDebug()) {
            CreateSignallingAdditions.LOGGER.info(message, args);
        }
    }

    /**
     * Shared by every instance; incrementAndGet hands each newly opened configuration screen a
     * fresh id, starting at 1, which travels in the payload.
     */
    private static final AtomicLong CONFIG_SESSION_IDS = new AtomicLong();

    /**
     * Null means unlinked. getLinkedSignal may replace this with a nearby signal when the saved
     * position no longer holds one.
     */
    private BlockPos linkedSignal;
    /**
     * Block range passed to RouteProbe.probe. The setter keeps it a multiple of 16 within 16..256,
     * while read only clamps to 16..256 without rounding.
     */
    private int automaticRouteRange = 128;
    private boolean allowNewRoutes = true;
    /**
     * The three cached fields form the snapshot and are replaced together by refreshSnapshot.
     * write does not save them.
     */
    private RouteProbe.Result cachedRoute = RouteProbe.Result.unresolved("NO ROUTE YET");
    private String cachedAspect = "UNLINKED";
    private String cachedDestination = "";
    /**
     * False makes the next refresh count as a change, and makes the lazy server-side getters probe
     * before they answer.
     */
    private boolean snapshotInitialized;
    private final Map<String, String> routeLabels = new HashMap<>();
    private final Map<String, String> theatreIndications = new HashMap<>();
    private final Map<String, List<String>> smallTheatreIndications = new HashMap<>();
    /**
     * Learned route keys. Every map below except the destination maps is keyed by these route
     * keys.
     */
    private final Set<String> knownRoutes = new HashSet<>();
    private final Map<String, String> routeTypes = new HashMap<>();
    private final Map<String, String> routeIndications = new HashMap<>();
    private final Map<String, List<RouteProbe.PathPoint>> routeVisualPaths = new HashMap<>();
    /**
     * Insertion order is match priority: the first pattern that matches a destination wins.
     * destinationSmallTheatreRules holds six cells for each of these same patterns.
     */
    private final Map<String, String> destinationRules = new LinkedHashMap<>();
    private final Map<String, List<String>> destinationSmallTheatreRules = new LinkedHashMap<>();

    public RouteInterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // The lazy tick interval comes from the config value read when the block entity is built.
        setLazyTickRate(CommonConfig.signalRefreshTicks());
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void lazyTick() {
        // Server only. While linked, it registers with SignalAspectLinkManager again on every lazy
        // tick and then refreshes. Passing true lets a changed snapshot reach attached Display
        // Links.
        super.lazyTick();
        if (level == null || level.isClientSide) {
            return;
        }
        if (level instanceof ServerLevel serverLevel && linkedSignal != null) {
            SignalAspectLinkManager.get(serverLevel).registerRouteInterface(linkedSignal, worldPosition);
        }
        refreshSnapshot(true);
    }

    public BlockPos getLinkedSignalPos() {
        return linkedSignal;
    }

    public boolean isAllowNewRoutes() {
        return allowNewRoutes;
    }

    /**
     * A no-op when the value is unchanged. Otherwise it clears snapshotInitialized so the refresh
     * below counts as a change and attached displays update. With learning off, unknown routes are
     * mapped to the closest known key.
     */
    public void setAllowNewRoutes(boolean allow) {
        if (allowNewRoutes == allow) {
            return;
        }

        allowNewRoutes = allow;
        snapshotInitialized = false;
        setChanged();
        notifyUpdate();
        refreshSnapshot(true);
    }

    public int getAutomaticRouteRange() {
        return automaticRouteRange;
    }

    public void setAutomaticRouteRange(int blocks) {
        // Rounds to the nearest multiple of 16, then clamps. For example, 100 gives (108/16)*16 =
        // 96, 7 gives 0 and becomes 16, and 300 gives 304 and becomes 256. Integer division
        // truncates toward zero, so -20 gives 0 and becomes 16.
        int clamped = Math.max(16, Math.min(256, ((blocks + 8) / 16) * 16));
        if (automaticRouteRange == clamped) {
            return;
        }

        automaticRouteRange = clamped;
        snapshotInitialized = false;
        setChanged();
        notifyUpdate();
        refreshSnapshot(true);
    }

    /**
     * pos must be non-null because immutable() is called on it. Registration with the link manager
     * happens on the next lazyTick, not here.
     */
    public void setLinkedSignal(BlockPos pos) {
        linkedSignal = pos.immutable();
        snapshotInitialized = false;
        debugInfo("Route Interface at {} linked to Create signal at {}", worldPosition, linkedSignal);
        setChanged();
        notifyUpdate();
        refreshSnapshot(true);
    }

    /**
     * Sets the unlinked values directly instead of probing. The cleared flag still makes the next
     * refresh count as a change. Displays are refreshed unconditionally.
     */
    public void clearLinkedSignal() {
        linkedSignal = null;
        snapshotInitialized = false;
        cachedRoute = RouteProbe.Result.unresolved("UNLINKED");
        cachedAspect = "UNLINKED";
        cachedDestination = "";
        setChanged();
        notifyUpdate();
        refreshAttachedDisplayLinks();
    }

    /**
     * Has side effects. If the saved position no longer holds a SignalBlockEntity, it searches a
     * 16-block cube around this block for the nearest signal, rewrites linkedSignal to that
     * position, and saves and syncs. It returns null with a warning when nothing is found or the
     * level is missing.
     */
    public SignalBlockEntity getLinkedSignal() {
        if (level == null || linkedSignal == null) {
            return null;
        }

        var blockEntity = level.getBlockEntity(linkedSignal);
        if (blockEntity instanceof SignalBlockEntity signal) {
            return signal;
        }

        // The search checks (2*16+1)^3 = 35,937 positions and runs on each call while the saved
        // position is not a signal.
        BlockPos replacement = findNearestCreateSignal(16);
        if (replacement != null) {
            CreateSignallingAdditions.LOGGER.warn(
                    "Route Interface at {} could not resolve saved signal at {} ({}); relinking to {}",
                    worldPosition,
                    linkedSignal,
                    describeBlockAt(linkedSignal),
                    replacement);
            // Relinking does not clear snapshotInitialized. refreshSnapshot compares the result it
            // gets after this call with the old cache.
            linkedSignal = replacement.immutable();
            setChanged();
            notifyUpdate();
            blockEntity = level.getBlockEntity(replacement);
            if (blockEntity instanceof SignalBlockEntity replacementSignal) {
                return replacementSignal;
            }
        }
        CreateSignallingAdditions.LOGGER.warn(
                "Route Interface at {} could not resolve saved signal at {} ({}) and found no replacement within 16 blocks",
                worldPosition,
                linkedSignal,
                describeBlockAt(linkedSignal));
        return null;
    }

    /**
     * Used in warnings and the status message. It checks hasChunkAt first, so an unloaded chunk is
     * reported as such instead of being read.
     */
    public String describeBlockAt(BlockPos pos) {
        if (level == null || pos == null) {
            return "level/position unavailable";
        }
        if (!level.hasChunkAt(pos)) {
            return "chunk not loaded";
        }
        String blockId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        String beName = blockEntity == null ? "none" : blockEntity.getClass().getName();
        return "block=" + blockId + ", blockEntity=" + beName;
    }

    /**
     * Scans the full cube of side 2*radius+1 centred on this block. The comparison is strict (<),
     * so on a distance tie the candidate found first in dx, then dy, then dz order is kept. It
     * returns null when the level is missing or no signal is found.
     */
    public BlockPos findNearestCreateSignal(int radius) {
        if (level == null) {
            return null;
        }

        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos candidate = new BlockPos(
                            worldPosition.getX() + dx,
                            worldPosition.getY() + dy,
                            worldPosition.getZ() + dz);
                    if (!(level.getBlockEntity(candidate) instanceof SignalBlockEntity)) {
                        continue;
                    }

                    // Squared distance avoids a square root and gives the same order. A delta of
                    // (3, 0, 4) gives 9 + 0 + 16 = 25.
                    double distance = candidate.distSqr(worldPosition);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = candidate.immutable();
                    }
                }
            }
        }
        if (nearest != null) {
            debugInfo(
                    "Route Interface at {} found Create signal at {} (delta {}, {}, {})",
                    worldPosition,
                    nearest,
                    nearest.getX() - worldPosition.getX(),
                    nearest.getY() - worldPosition.getY(),
                    nearest.getZ() - worldPosition.getZ());
        }
        return nearest;
    }

    private void refreshSnapshot(boolean refreshDisplaysOnChange) {
        // These defaults stand when no signal resolves, so an unlinked or broken link reads as
        // UNLINKED with an empty destination.
        String newAspect = "UNLINKED";
        RouteProbe.Result newRoute = RouteProbe.Result.unresolved("UNLINKED");
        String newDestination = "";
        SignalBlockEntity signal = getLinkedSignal();
        if (signal != null) {
            // The aspect is the enum constant name of the signal's current state.
            newAspect = signal.getState().name();
            SignalBoundary boundary = signal.getSignal();
            newRoute = RouteProbe.probe(boundary, linkedSignal, automaticRouteRange);
            newDestination = newRoute.destinationName();
        }
        // With learning off, a resolved key that is not yet known is swapped for the closest known
        // key, so that key's mappings, stored type and stored path still apply. The isEmpty guard
        // skips matching when nothing is known. With a non-empty set, closestKnownRoute always
        // returns a key, because any prefix count beats the starting -1.
        if (!allowNewRoutes && newRoute.resolved() && !knownRoutes.contains(newRoute.routeKey()) && !knownRoutes.isEmpty()) {
            String matched = closestKnownRoute(newRoute.routeKey());
            if (matched != null) {
                newRoute = new RouteProbe.Result(
                        true,
                        newRoute.summary() + " | MATCHED " + matched,
                        newRoute.trainName(),
                        matched,
                        newRoute.destinationName(),
                        routeTypes.getOrDefault(matched, newRoute.routeType()),
                        routeVisualPaths.getOrDefault(matched, List.of()));
            }
        }

        // Only the aspect, route key, resolved flag and destination decide a change. A new
        // summary, route type or path alone never triggers a display refresh.
        boolean changed = !snapshotInitialized
                || !Objects.equals(cachedAspect, newAspect)
                || !Objects.equals(cachedRoute.routeKey(), newRoute.routeKey())
                || cachedRoute.resolved() != newRoute.resolved()
                || !Objects.equals(cachedDestination, newDestination);

        if (changed) {
            debugInfo(
                    "Route Interface {} state changed: aspect {} -> {}, route '{}' -> '{}', destination '{}' -> '{}'",
                    worldPosition,
                    cachedAspect,
                    newAspect,
                    cachedRoute.routeKey(),
                    newRoute.routeKey(),
                    cachedDestination,
                    newDestination);
        }

        // The cache is overwritten even when nothing counted as changed, so fields such as the
        // summary stay current.
        cachedAspect = newAspect;
        cachedRoute = newRoute;
        cachedDestination = newDestination;

        // Learning needs a resolved, non-blank key while learning is on. A key substituted by the
        // matching step above only arises with learning off, so it is never learned here.
        if (allowNewRoutes && newRoute.resolved() && newRoute.routeKey() != null && !newRoute.routeKey().isBlank()) {
            boolean newlyLearned = knownRoutes.add(newRoute.routeKey());
            boolean learnedChanged = newlyLearned;
            if (newRoute.visualPath() != null && !newRoute.visualPath().isEmpty()) {
                // A non-empty probed path replaces the stored one on every probe. An empty path
                // leaves any stored path in place.
                List<RouteProbe.PathPoint> oldPath = routeVisualPaths.put(newRoute.routeKey(),
                        List.copyOf(newRoute.visualPath()));
                learnedChanged |= !Objects.equals(oldPath, newRoute.visualPath());
            }
            // putIfAbsent keeps any type already stored for the key, for example one loaded by
            // read, which does not add routeTypes keys to knownRoutes.
            if (newlyLearned && newRoute.routeType() != null && !newRoute.routeType().isBlank()) {
                routeTypes.putIfAbsent(newRoute.routeKey(), newRoute.routeType());
            }
            // Saves and syncs only when learned data really changed, so a steady route does not
            // mark the block dirty on every tick.
            if (learnedChanged) {
                setChanged();
                notifyUpdate();
                if (newlyLearned) {
                    debugInfo(
                            "Route Interface {} learned new route '{}' (type={}, range={} blocks)",
                            worldPosition,
                            newRoute.routeKey(),
                            newRoute.routeType(),
                            automaticRouteRange);
                }
            }
        }
        // lazyTick and the setters pass true. The lazy getters pass false, so reading a value
        // never triggers a Display Link update.
        snapshotInitialized = true;
        if (changed && refreshDisplaysOnChange) {
            refreshAttachedDisplayLinks();
        }
    }

    /**
     * Splits keys on '|' with any surrounding whitespace. It ranks candidates by leading equal
     * segments, then by how many incoming segments appear anywhere in the stored key, then by the
     * smallest key in String order. For example, "A | B | D" against "A | B | C" (prefix 2, common
     * 2) and "A | X | D" (prefix 1, common 2) picks "A | B | C".
     */
    private String closestKnownRoute(String candidate) {
        String[] incoming = candidate.split("\\s*\\|\\s*");
        String best = null;
        int bestPrefix = -1;
        int bestCommon = -1;
        for (String known : knownRoutes) {
            String[] stored = known.split("\\s*\\|\\s*");
            int prefix = 0;
            while (prefix < incoming.length && prefix < stored.length && incoming[prefix].equals(stored[prefix])) {
                prefix++;
            }
            int common = 0;
            // Counts each incoming segment once if it appears anywhere in the stored key. A
            // segment repeated in the incoming key is counted each time it appears.
            for (String a : incoming) {
                for (String b : stored) {
                    if (a.equals(b)) {
                        common++;
                        break;
                    }
                }
            }
            if (prefix > bestPrefix
                    || (prefix == bestPrefix && common > bestCommon)
                    || (prefix == bestPrefix && common == bestCommon && (best == null || known.compareTo(best) < 0))) {
                best = known;
                bestPrefix = prefix;
                bestCommon = common;
            }
        }
        return best;
    }

    /**
     * Server only. Scans the 5x5x5 cube within 2 blocks and updates only Display Links whose
     * source position is this block. Resetting refreshTicks and calling updateGatheredData pushes
     * new data at once instead of waiting for the link's own timer.
     */
    private void refreshAttachedDisplayLinks() {
        if (level == null || level.isClientSide) {
            return;
        }

        int refreshed = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos candidate = worldPosition.offset(dx, dy, dz);
                    var blockEntity = level.getBlockEntity(candidate);
                    if (blockEntity instanceof DisplayLinkBlockEntity link
                            && worldPosition.equals(link.getSourcePosition())) {
                        link.refreshTicks = 0;
                        link.updateGatheredData();
                        refreshed++;
                    }
                }
            }
        }
        // Logged at debug level, not info, and only while signalDebug is on.
        if (refreshed > 0 && CommonConfig.signalDebug()) {
            CreateSignallingAdditions.LOGGER.debug(
                    "Route Interface {} refreshed {} attached Display Link(s)",
                    worldPosition,
                    refreshed);
        }
    }

    /**
     * On the server, a stale snapshot is probed before answering. On the client no probe runs, so
     * the cached field is returned as it stands.
     */
    public String getCachedAspect() {
        if (!snapshotInitialized && level != null && !level.isClientSide) {
            refreshSnapshot(false);
        }
        return cachedAspect;
    }

    public String getCachedDestination() {
        if (!snapshotInitialized && level != null && !level.isClientSide) {
            refreshSnapshot(false);
        }
        return cachedDestination;
    }

    /**
     * Returns "NO ROUTE" when unresolved, and "UNMAPPED" when the resolved key has no label.
     */
    public String getSelectedRouteDisplayValue() {
        RouteProbe.Result result = getRouteProbeResult();
        if (!result.resolved()) {
            return "NO ROUTE";
        }
        return routeLabels.getOrDefault(result.routeKey(), "UNMAPPED");
    }

    public String getRouteLabel(String routeKey) {
        return routeLabels.get(routeKey);
    }

    /**
     * A destination rule takes precedence over the per-route indication. Only the first matching
     * rule is consulted, and if its indication is blank the lookup falls back to the route's own
     * mapping, not to later rules.
     */
    public String getSelectedTheatreIndication() {
        if (!snapshotInitialized && level != null && !level.isClientSide) {
            refreshSnapshot(false);
        }

        String destinationOverride = getDestinationRuleIndication(cachedDestination);
        if (!destinationOverride.isBlank()) {
            return destinationOverride;
        }

        RouteProbe.Result result = cachedRoute;
        if (!result.resolved() || result.routeKey() == null || result.routeKey().isBlank()) {
            return "";
        }
        return theatreIndications.getOrDefault(result.routeKey(), "");
    }

    public String getTheatreIndication(String routeKey) {
        return theatreIndications.getOrDefault(routeKey, "");
    }

    /**
     * The destination rule's cells are used only if at least one cell is non-blank. Otherwise the
     * route's cells are used, or six blanks when no route is resolved.
     */
    public List<String> getSelectedSmallTheatreIndications() {
        if (!snapshotInitialized && level != null && !level.isClientSide) {
            refreshSnapshot(false);
        }

        List<String> destinationOverride = getDestinationRuleSmallTheatreIndications(cachedDestination);
        if (hasAnySmallTheatreIndication(destinationOverride)) {
            return destinationOverride;
        }

        RouteProbe.Result result = cachedRoute;
        if (!result.resolved() || result.routeKey() == null || result.routeKey().isBlank()) {
            return blankSmallTheatreIndications();
        }
        return getSmallTheatreIndications(result.routeKey());
    }

    /**
     * Returns a copy of the stored list, or six blank cells for a key with no entry.
     */
    public List<String> getSmallTheatreIndications(String routeKey) {
        List<String> stored = smallTheatreIndications.get(routeKey);
        if (stored == null) {
            return blankSmallTheatreIndications();
        }
        return List.copyOf(stored);
    }

    /**
     * Always stores exactly six normalized cells. Missing or null input pads with blanks, and
     * entries past the sixth are ignored. A blank key is ignored.
     */
    public void setSmallTheatreIndications(String routeKey, List<String> indications) {
        if (routeKey == null || routeKey.isBlank()) {
            return;
        }
        List<String> normalized = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {
            String value = indications == null || i >= indications.size() ? "" : indications.get(i);
            normalized.add(normalizeSmallTheatreIndication(value));
        }
        smallTheatreIndications.put(routeKey, normalized);
        debugInfo(
                "Route Interface {} mapped route '{}' to small theatre cells {}",
                worldPosition,
                routeKey,
                normalized);
        setChanged();
        notifyUpdate();
    }

    private static List<String> blankSmallTheatreIndications() {
        return List.of("", "", "", "", "", "");
    }

    /**
     * Trims and upper-cases the text, then keeps the first two characters from A-Z, 0-9, '/' and
     * '\', skipping anything else. For example, " l-3x " gives "L-3X", then "L3".
     */
    private static String normalizeSmallTheatreIndication(String indication) {
        if (indication == null || indication.isBlank()) {
            return "";
        }
        String upper = indication.trim().toUpperCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(2);
        for (int i = 0; i < upper.length() && out.length() < 2; i++) {
            char c = upper.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '/' || c == '\\') {
                out.append(c);
            }
        }
        return out.toString();
    }

    public void setTheatreIndication(String routeKey, String indication) {
        if (routeKey == null || routeKey.isBlank()) {
            return;
        }

        String normalized = normalizeTheatreIndication(indication);
        theatreIndications.put(routeKey, normalized);
        debugInfo(
                "Route Interface {} mapped route '{}' to theatre indication '{}'",
                worldPosition,
                routeKey,
                normalized.isBlank() ? "<blank>" : normalized);
        setChanged();
        notifyUpdate();
    }

    /**
     * Only the first code point counts. It is upper-cased if it is a letter, digit, '/' or '\',
     * and otherwise the result is "". The text is not trimmed first, so "left" gives "L" but " L"
     * gives "".
     */
    private static String normalizeTheatreIndication(String indication) {
        if (indication == null || indication.isBlank()) {
            return "";
        }
        int cp = indication.codePointAt(0);
        if ((cp >= 'A' && cp <= 'Z')
                || (cp >= 'a' && cp <= 'z')
                || (cp >= '0' && cp <= '9')
                || cp == '/'
                || cp == '\\') {
            return new String(Character.toChars(Character.toUpperCase(cp)));
        }
        return "";
    }

    /**
     * oldPattern names the rule being edited. A rename removes the old entries, so the renamed
     * rule goes to the end of the LinkedHashMap and has the lowest priority, while re-saving the
     * same pattern keeps its position. A blank new pattern acts as deletion of the old one and
     * skips the display refresh.
     */
    public void setDestinationRule(String oldPattern, String pattern, String indication, List<String> smallIndications) {
        String normalizedPattern = pattern == null ? "" : pattern.trim();
        // Patterns are trimmed and cut to their first 128 characters. The theatre value is
        // normalized to a single character below.
        if (normalizedPattern.length() > 128) {
            normalizedPattern = normalizedPattern.substring(0, 128);
        }

        String old = oldPattern == null ? "" : oldPattern.trim();
        if (!old.isBlank() && !old.equals(normalizedPattern)) {
            destinationRules.remove(old);
            destinationSmallTheatreRules.remove(old);
        }
        if (normalizedPattern.isBlank()) {
            setChanged();
            notifyUpdate();
            return;
        }

        destinationRules.put(normalizedPattern, normalizeTheatreIndication(indication));
        List<String> normalizedSmall = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {
            String value = smallIndications == null || i >= smallIndications.size() ? "" : smallIndications.get(i);
            normalizedSmall.add(normalizeSmallTheatreIndication(value));
        }
        destinationSmallTheatreRules.put(normalizedPattern, normalizedSmall);
        debugInfo(
                "Route Interface {} destination rule '{}' -> '{}', small {}",
                worldPosition,
                normalizedPattern,
                destinationRules.get(normalizedPattern),
                normalizedSmall);
        setChanged();
        notifyUpdate();
        refreshAttachedDisplayLinks();
    }

    /**
     * Matches the trimmed pattern exactly, with no glob matching. It saves and refreshes only when
     * a theatre entry was actually removed.
     */
    public void removeDestinationRule(String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return;
        }
        String normalized = pattern.trim();
        destinationSmallTheatreRules.remove(normalized);
        if (destinationRules.remove(normalized) != null) {
            setChanged();
            notifyUpdate();
            refreshAttachedDisplayLinks();
        }
    }

    /**
     * Walks the rules in insertion order and returns the first match's value, even when that value
     * is blank.
     */
    private String getDestinationRuleIndication(String destination) {
        if (destination == null || destination.isBlank()) {
            return "";
        }
        for (var rule : destinationRules.entrySet()) {
            if (globMatches(rule.getKey(), destination)) {
                return rule.getValue();
            }
        }
        return "";
    }

    /**
     * The match is chosen from destinationRules in the same order, so both outputs follow the same
     * rule. The cells are returned as a copy.
     */
    private List<String> getDestinationRuleSmallTheatreIndications(String destination) {
        if (destination == null || destination.isBlank()) {
            return blankSmallTheatreIndications();
        }
        for (var rule : destinationRules.entrySet()) {
            if (globMatches(rule.getKey(), destination)) {
                return List.copyOf(destinationSmallTheatreRules.getOrDefault(rule.getKey(), blankSmallTheatreIndications()));
            }
        }
        return blankSmallTheatreIndications();
    }

    private static boolean hasAnySmallTheatreIndication(List<String> values) {
        if (values == null) {
            return false;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the whole string without regard to case. '*' matches any run of characters,
     * including none, and '?' matches exactly one. On a mismatch, it backtracks to the last '*'
     * and lets it take one more character. For example, "st*n" matches "station" but "st" does
     * not, and an empty value matches only a pattern made entirely of stars.
     */
    private static boolean globMatches(String pattern, String value) {
        if (pattern == null || value == null) {
            return false;
        }
        String p = pattern.toLowerCase(Locale.ROOT);
        String v = value.toLowerCase(Locale.ROOT);
        int pi = 0;
        int vi = 0;
        int star = -1;
        int starMatch = 0;
        while (vi < v.length()) {
            if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == v.charAt(vi))) {
                pi++;
                vi++;
            } else if (pi < p.length() && p.charAt(pi) == '*') {
                star = pi++;
                starMatch = vi;
            } else if (star >= 0) {
                pi = star + 1;
                vi = ++starMatch;
            } else {
                return false;
            }
        }
        // Trailing stars can match an empty remainder, so "sta*" matches "sta".
        while (pi < p.length() && p.charAt(pi) == '*') {
            pi++;
        }
        return pi == p.length();
    }

    /**
     * Anything other than the two diverging values, including null or blank input, is stored as
     * STRAIGHT.
     */
    public void setRouteType(String routeKey, String routeType) {
        if (routeKey == null || routeKey.isBlank()) {
            return;
        }

        String normalized = switch (routeType == null ? "" : routeType.trim().toUpperCase(Locale.ROOT)) {
            case "DIVERGING LEFT" -> "DIVERGING LEFT";
            case "DIVERGING RIGHT" -> "DIVERGING RIGHT";
            default -> "STRAIGHT";
        };
        routeTypes.put(routeKey, normalized);
        debugInfo(
                "Route Interface {} mapped route '{}' to route type '{}'",
                worldPosition,
                routeKey,
                normalized);
        setChanged();
        notifyUpdate();
    }

    public void setRouteIndication(String routeKey, String indication) {
        if (routeKey == null || routeKey.isBlank()) {
            return;
        }
        // "DEAD END" with a space is stored as "DEAD_END". Any other unrecognized value becomes
        // NORMAL.
        String normalized = switch (indication == null ? "" : indication.trim().toUpperCase(Locale.ROOT)) {
            case "SHUNT" -> "SHUNT";
            case "DEAD_END", "DEAD END" -> "DEAD_END";
            default -> "NORMAL";
        };
        routeIndications.put(routeKey, normalized);
        setChanged();
        notifyUpdate();
        refreshAttachedDisplayLinks();
    }

    /**
     * Returns NORMAL when no route is resolved or the route has no stored indication.
     */
    public String getSelectedRouteIndication() {
        RouteProbe.Result result = getRouteProbeResult();
        if (!result.resolved() || result.routeKey() == null || result.routeKey().isBlank()) {
            return "NORMAL";
        }
        return routeIndications.getOrDefault(result.routeKey(), "NORMAL");
    }

    /**
     * A null or blank label is ignored, and removal goes through clearRouteLabel. The label is
     * stored as given, without trimming.
     */
    public void setRouteLabel(String routeKey, String label) {
        if (routeKey == null || routeKey.isBlank() || label == null || label.isBlank()) {
            return;
        }

        routeLabels.put(routeKey, label);
        debugInfo("Route Interface {} mapped route '{}' to display label '{}'", worldPosition, routeKey, label);
        setChanged();
        notifyUpdate();
        refreshAttachedDisplayLinks();
    }

    /**
     * Removes learned routes and every per-route mapping, but keeps destination rules, the link,
     * the range and the cached snapshot. With learning on, the next refresh learns the current
     * route again.
     */
    public void clearLoadedRoutes() {
        int count = knownRoutes.size();
        knownRoutes.clear();
        routeLabels.clear();
        theatreIndications.clear();
        smallTheatreIndications.clear();
        routeTypes.clear();
        routeIndications.clear();
        routeVisualPaths.clear();
        debugInfo("Route Interface {} cleared {} loaded route(s) and route-specific mappings", worldPosition, count);
        setChanged();
        notifyUpdate();
        refreshAttachedDisplayLinks();
    }

    /**
     * The compound assignment always runs its right side, so every map drops the key even after an
     * earlier removal succeeds. It returns true if any map held the key.
     */
    public boolean deleteLoadedRoute(String routeKey) {
        if (routeKey == null || routeKey.isBlank()) {
            return false;
        }
        boolean removed = false;
        removed |= knownRoutes.remove(routeKey);
        removed |= routeLabels.remove(routeKey) != null;
        removed |= theatreIndications.remove(routeKey) != null;
        removed |= smallTheatreIndications.remove(routeKey) != null;
        removed |= routeTypes.remove(routeKey) != null;
        removed |= routeIndications.remove(routeKey) != null;
        removed |= routeVisualPaths.remove(routeKey) != null;
        if (!removed) {
            return false;
        }
        debugInfo("Route Interface {} deleted loaded route '{}' and its route-specific mappings", worldPosition, routeKey);
        setChanged();
        notifyUpdate();
        refreshAttachedDisplayLinks();
        return true;
    }

    /**
     * Removes only the label. The theatre and other mappings for the key stay in place.
     */
    public boolean clearRouteLabel(String routeKey) {
        if (routeKey == null || routeKey.isBlank()) {
            return false;
        }

        String removed = routeLabels.remove(routeKey);
        if (removed == null) {
            return false;
        }

        debugInfo("Route Interface {} removed mapping for route '{}' (was '{}')", worldPosition, routeKey, removed);
        setChanged();
        notifyUpdate();
        refreshAttachedDisplayLinks();
        return true;
    }

    public void openConfigurationScreen(ServerPlayer player) {
        // Each call starts a new session with the next id from the shared counter.
        openConfigurationScreen(player, false, CONFIG_SESSION_IDS.incrementAndGet());
    }

    /**
     * Probes first without a display refresh, then sends the player the linked position, the
     * snapshot, every known route in sorted order with defaults for unset mappings, and the rules
     * in priority order. The current route key is sent as "" when unresolved.
     */
    public void openConfigurationScreen(ServerPlayer player, boolean refreshResponse, long sessionId) {
        refreshSnapshot(false);
        String signalText = linkedSignal == null ? "Unlinked" : linkedSignal.getX() + ", " + linkedSignal.getY() + ", " + linkedSignal.getZ();
        List<String> keys = new ArrayList<>(knownRoutes);
        keys.sort(String::compareTo);
        List<OpenRouteConfigPayload.RouteEntry> routes = new ArrayList<>();
        for (String key : keys) {
            routes.add(new OpenRouteConfigPayload.RouteEntry(
                    key,
                    routeLabels.getOrDefault(key, ""),
                    theatreIndications.getOrDefault(key, ""),
                    getSmallTheatreIndications(key),
                    routeTypes.getOrDefault(key, "STRAIGHT"),
                    routeIndications.getOrDefault(key, "NORMAL"),
                    routeVisualPaths.getOrDefault(key, List.of()).stream()
                            .map(point -> new OpenRouteConfigPayload.PathPoint(point.x(), point.y(), point.z()))
                            .toList()));
        }

        List<OpenRouteConfigPayload.DestinationRule> rules = new ArrayList<>();
        destinationRules.forEach((pattern, indication) -> rules.add(new OpenRouteConfigPayload.DestinationRule(
                pattern,
                indication,
                destinationSmallTheatreRules.getOrDefault(pattern, blankSmallTheatreIndications()))));

        PacketDistributor.sendToPlayer(
                player,
                new OpenRouteConfigPayload(
                        worldPosition,
                        signalText,
                        cachedAspect,
                        cachedDestination,
                        cachedRoute.resolved() ? cachedRoute.routeKey() : "",
                        routes,
                        rules,
                        automaticRouteRange,
                        allowNewRoutes,
                        refreshResponse,
                        sessionId));
    }

    /**
     * refreshSnapshot already resolves the link, and getLinkedSignal is called again below.
     * requestedPos is taken before that second call, which may rewrite linkedSignal, so the
     * missing-signal message shows the position that was looked up.
     */
    public Component getStatusMessage() {
        if (linkedSignal == null) {
            return Component.translatable("message.create_signal_extensions.unlinked");
        }

        refreshSnapshot(false);
        BlockPos requestedPos = linkedSignal;
        SignalBlockEntity signal = getLinkedSignal();
        if (signal == null) {
            return Component.translatable(
                    "message.create_signal_extensions.missing_debug",
                    requestedPos.getX(),
                    requestedPos.getY(),
                    requestedPos.getZ(),
                    describeBlockAt(requestedPos));
        }

        SignalBoundary boundary = signal.getSignal();
        // Reads the signal's TYPE block state property, or "unknown" when the state lacks it.
        String type = signal.getBlockState().getOptionalValue(SignalBlock.TYPE)
                .map(t -> t.getSerializedName())
                .orElse("unknown");
        return Component.translatable(
                "message.create_signal_extensions.status_route",
                linkedSignal.getX(),
                linkedSignal.getY(),
                linkedSignal.getZ(),
                cachedAspect,
                type,
                boundary != null ? "OK" : "MISSING",
                cachedRoute.summary());
    }

    /**
     * The lazy accessor used by the selected-route getters. It probes on the server only while the
     * snapshot is stale.
     */
    public RouteProbe.Result getRouteProbeResult() {
        if (!snapshotInitialized && level != null && !level.isClientSide) {
            refreshSnapshot(false);
        }
        return cachedRoute;
    }

    /**
     * A stored type for the key wins over the probed type. It returns UNKNOWN when no route is
     * resolved.
     */
    public String getSelectedRouteType() {
        RouteProbe.Result result = getRouteProbeResult();
        if (!result.resolved() || result.routeKey() == null || result.routeKey().isBlank()) {
            return "UNKNOWN";
        }
        return routeTypes.getOrDefault(result.routeKey(), result.routeType());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (linkedSignal != null) {
            tag.putLong("LinkedSignal", linkedSignal.asLong());
        }
        tag.putInt("AutomaticRouteRange", automaticRouteRange);
        tag.putBoolean("AllowNewRoutes", allowNewRoutes);
        CompoundTag labels = new CompoundTag();
        routeLabels.forEach(labels::putString);
        tag.put("RouteLabels", labels);
        CompoundTag theatres = new CompoundTag();
        theatreIndications.forEach(theatres::putString);
        tag.put("TheatreIndications", theatres);
        CompoundTag smallTheatres = new CompoundTag();
        smallTheatreIndications.forEach((routeKey, values) -> {
            CompoundTag cells = new CompoundTag();
            for (int i = 0; i < Math.min(values.size(), 6); i++) {
                cells.putString(Integer.toString(i), values.get(i));
            }
            smallTheatres.put(routeKey, cells);
        });
        tag.put("SmallTheatreIndications", smallTheatres);
        CompoundTag routes = new CompoundTag();
        int routeIndex = 0;
        for (String route : knownRoutes) {
            routes.putString(Integer.toString(routeIndex++), route);
        }
        tag.put("KnownRoutes", routes);
        CompoundTag types = new CompoundTag();
        routeTypes.forEach(types::putString);
        tag.put("RouteTypes", types);
        CompoundTag indications = new CompoundTag();
        routeIndications.forEach(indications::putString);
        tag.put("RouteIndications", indications);
        CompoundTag visualPaths = new CompoundTag();
        routeVisualPaths.forEach((routeKey, points) -> {
            CompoundTag pathTag = new CompoundTag();
            for (int i = 0; i < Math.min(points.size(), 256); i++) {
                RouteProbe.PathPoint point = points.get(i);
                CompoundTag pointTag = new CompoundTag();
                pointTag.putDouble("X", point.x());
                pointTag.putDouble("Y", point.y());
                pointTag.putDouble("Z", point.z());
                pathTag.put(Integer.toString(i), pointTag);
            }
            visualPaths.put(routeKey, pathTag);
        });
        tag.put("RouteVisualPaths", visualPaths);
        CompoundTag destinationRuleTag = new CompoundTag();
        int destinationRuleIndex = 0;
        for (var entry : destinationRules.entrySet()) {
            CompoundTag rule = new CompoundTag();
            rule.putString("Pattern", entry.getKey());
            rule.putString("Theatre", entry.getValue());
            List<String> cells = destinationSmallTheatreRules.getOrDefault(entry.getKey(), blankSmallTheatreIndications());
            CompoundTag small = new CompoundTag();
            for (int i = 0; i < 6; i++) {
                small.putString(Integer.toString(i), i < cells.size() ? cells.get(i) : "");
            }
            rule.put("SmallTheatre", small);
            destinationRuleTag.put(Integer.toString(destinationRuleIndex++), rule);
        }
        tag.put("DestinationRules", destinationRuleTag);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        linkedSignal = tag.contains("LinkedSignal") ? BlockPos.of(tag.getLong("LinkedSignal")) : null;
        automaticRouteRange = tag.contains("AutomaticRouteRange")
                ? Math.max(16, Math.min(256, tag.getInt("AutomaticRouteRange")))
                : 128;
        allowNewRoutes = !tag.contains("AllowNewRoutes") || tag.getBoolean("AllowNewRoutes");
        routeLabels.clear();
        if (tag.contains("RouteLabels", Tag.TAG_COMPOUND)) {
            CompoundTag labels = tag.getCompound("RouteLabels");
            for (String key : labels.getAllKeys()) {
                routeLabels.put(key, labels.getString(key));
            }
        }
        theatreIndications.clear();
        if (tag.contains("TheatreIndications", Tag.TAG_COMPOUND)) {
            CompoundTag theatres = tag.getCompound("TheatreIndications");
            for (String key : theatres.getAllKeys()) {
                theatreIndications.put(key, normalizeTheatreIndication(theatres.getString(key)));
            }
        }
        smallTheatreIndications.clear();
        if (tag.contains("SmallTheatreIndications", Tag.TAG_COMPOUND)) {
            CompoundTag smallTheatres = tag.getCompound("SmallTheatreIndications");
            for (String routeKey : smallTheatres.getAllKeys()) {
                CompoundTag cells = smallTheatres.getCompound(routeKey);
                List<String> values = new ArrayList<>(6);
                for (int i = 0; i < 6; i++) {
                    values.add(normalizeSmallTheatreIndication(cells.getString(Integer.toString(i))));
                }
                smallTheatreIndications.put(routeKey, values);
            }
        }
        // Fills in a theatre indication for any labelled route that has none, using the label's
        // first character. For example, label "Left" gives "L". Existing theatre entries are left
        // untouched.
        for (var entry : routeLabels.entrySet()) {
            theatreIndications.computeIfAbsent(entry.getKey(), key -> normalizeTheatreIndication(entry.getValue()));
        }
        knownRoutes.clear();
        if (tag.contains("KnownRoutes", Tag.TAG_COMPOUND)) {
            CompoundTag routes = tag.getCompound("KnownRoutes");
            for (String key : routes.getAllKeys()) {
                knownRoutes.add(routes.getString(key));
            }
        }
        // The known set becomes the saved set plus every key that has a label, theatre or small
        // theatre entry, and later every key with a visual path. Keys that appear only in
        // routeTypes or routeIndications are not added.
        knownRoutes.addAll(routeLabels.keySet());
        knownRoutes.addAll(theatreIndications.keySet());
        knownRoutes.addAll(smallTheatreIndications.keySet());
        routeTypes.clear();
        routeIndications.clear();
        if (tag.contains("RouteTypes", Tag.TAG_COMPOUND)) {
            CompoundTag types = tag.getCompound("RouteTypes");
            for (String key : types.getAllKeys()) {
                routeTypes.put(key, types.getString(key));
            }
        }
        if (tag.contains("RouteIndications", Tag.TAG_COMPOUND)) {
            CompoundTag indications = tag.getCompound("RouteIndications");
            for (String key : indications.getAllKeys()) {
                routeIndications.put(key, indications.getString(key));
            }
        }
        routeVisualPaths.clear();
        if (tag.contains("RouteVisualPaths", Tag.TAG_COMPOUND)) {
            CompoundTag visualPaths = tag.getCompound("RouteVisualPaths");
            for (String routeKey : visualPaths.getAllKeys()) {
                CompoundTag pathTag = visualPaths.getCompound(routeKey);
                // The key set has no guaranteed numeric order, so point keys are sorted by their
                // numeric value, with non-numeric keys last. This rebuilds the path in its saved
                // order, capped at 256 points.
                List<String> pointKeys = new ArrayList<>(pathTag.getAllKeys());
                pointKeys.sort((a, b) -> Integer.compare(parseRuleIndex(a), parseRuleIndex(b)));
                List<RouteProbe.PathPoint> points = new ArrayList<>();
                for (String pointKey : pointKeys) {
                    if (points.size() >= 256) {
                        break;
                    }
                    CompoundTag pointTag = pathTag.getCompound(pointKey);
                    points.add(new RouteProbe.PathPoint(
                            pointTag.getDouble("X"),
                            pointTag.getDouble("Y"),
                            pointTag.getDouble("Z")));
                }
                // Routes whose path compound holds no points get no entry at all.
                if (!points.isEmpty()) {
                    routeVisualPaths.put(routeKey, List.copyOf(points));
                }
            }
        }
        knownRoutes.addAll(routeVisualPaths.keySet());
        destinationRules.clear();
        destinationSmallTheatreRules.clear();
        if (tag.contains("DestinationRules", Tag.TAG_COMPOUND)) {
            CompoundTag ruleTags = tag.getCompound("DestinationRules");
            List<String> keys = new ArrayList<>(ruleTags.getAllKeys());
            // Rules are sorted by their numeric index so the LinkedHashMap is rebuilt in saved
            // priority order. Blank patterns are skipped. A missing SmallTheatre compound yields
            // six blank cells, since getString returns "" for absent keys.
            keys.sort((a, b) -> Integer.compare(parseRuleIndex(a), parseRuleIndex(b)));
            for (String key : keys) {
                CompoundTag rule = ruleTags.getCompound(key);
                String pattern = rule.getString("Pattern").trim();
                if (pattern.isBlank()) {
                    continue;
                }
                destinationRules.put(pattern, normalizeTheatreIndication(rule.getString("Theatre")));
                List<String> smallValues = new ArrayList<>(6);
                CompoundTag small = rule.contains("SmallTheatre", Tag.TAG_COMPOUND)
                        ? rule.getCompound("SmallTheatre")
                        : new CompoundTag();
                for (int i = 0; i < 6; i++) {
                    smallValues.add(normalizeSmallTheatreIndication(small.getString(Integer.toString(i))));
                }
                destinationSmallTheatreRules.put(pattern, smallValues);
            }
        }
        // Marks the snapshot stale, so the next server-side getter or lazy tick probes again and
        // counts the result as a change.
        snapshotInitialized = false;
    }

    /**
     * Non-numeric keys map to Integer.MAX_VALUE and sort after all numbered ones. List.sort is
     * stable, so ties keep the order of the key set.
     */
    private static int parseRuleIndex(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }
}
