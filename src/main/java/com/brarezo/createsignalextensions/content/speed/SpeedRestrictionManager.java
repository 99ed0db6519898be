/*
 * Applies track-side speed restrictions to Create trains on the server each time onServerTick
 * receives a server post-tick event. onServerTick keeps one TrainSpeedState per train and runs
 * these steps in a fixed order: a trigger scan at the train's front and rear, a pending turnout
 * check, a look-ahead along the track for the next lower restriction, change logging, the player
 * throttle step, enforcement and the HUD packet. Track-linked signs enter a static per-dimension
 * map through registerTrackLinked, and the scans read that map. Shunt signals are found by
 * scanning blocks near the front instead. Automatic trains are held down by capping Create's
 * target and actual speed, while player-driven trains get their throttle set and the driver may
 * change it.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;
import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.signal.GroundShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.MainlineAddonLampBlock;
import com.brarezo.createsignalextensions.content.signal.ShuntDisplayedAspect;
import com.brarezo.createsignalextensions.network.TrainSpeedHudPayload;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Navigation;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SpeedRestrictionManager {
    /**
     * A trigger fires when its point lies within 2.75 blocks of the train's front or rear point;
     * the squared value 7.5625 is compared with distanceToSqr so no square root is needed.
     */
    private static final double TRIGGER_RADIUS = 2.75D;
    private static final double TRIGGER_RADIUS_SQR = TRIGGER_RADIUS * TRIGGER_RADIUS;
    /**
     * One block per tick is 20 blocks a second, or 72 km/h with a block taken as a metre, so 60
     * km/h becomes 60/72 ≈ 0.833 blocks per tick.
     */
    private static final double KMH_TO_BLOCKS_PER_TICK = 1.0D / 72.0D;
    /**
     * Each look-ahead walks up to 640 blocks in 1-block steps, so one scan costs at most about 640
     * travel calls per train.
     */
    private static final double ADVANCE_LOOKAHEAD_BLOCKS = 640.0D;
    private static final double ADVANCE_STEP_BLOCKS = 1.0D;
    /**
     * Deceleration in m/s² for the braking envelope in enforce and applyNavigationTargetCap. The
     * 3-block margin is taken off the distance so the train is down to the target speed before it
     * reaches the board.
     */
    private static final double SERVICE_BRAKE_MPS2 = 1.5D;
    private static final double LOWER_BOARD_ARRIVAL_MARGIN_BLOCKS = 3.0D;

    /**
     * Keyed by train id. An entry is created the first time onServerTick sees a train and removed
     * once that train no longer appears among the processed trains.
     */
    private static final Map<UUID, TrainSpeedState> STATES = new HashMap<>();
    /**
     * The field is looked up only once, guarded by the flag. After a failure it is set to null,
     * and copyNavigationPath returns null from then on.
     */
    private static Field navigationCurrentPathField;
    private static boolean navigationCurrentPathLookupAttempted;

    private SpeedRestrictionManager() {
    }

    // Track-linked signs per dimension; stale block entities are pruned while scanning.
    private static final Map<ResourceKey<Level>, Map<BlockPos, TrackLinkedBlockEntity>> TRACK_LINKED_SIGNS = new HashMap<>();

    /**
     * Only server-side entities are stored. The inner map is a LinkedHashMap, so scans visit signs
     * in registration order, and the key is an immutable copy of the position.
     */
    public static void registerTrackLinked(TrackLinkedBlockEntity be) {
        if (be == null || be.getLevel() == null || be.getLevel().isClientSide) {
            return;
        }
        TRACK_LINKED_SIGNS.computeIfAbsent(be.getLevel().dimension(), dimensionKey -> new LinkedHashMap<>())
                .put(be.getBlockPos().immutable(), be);
    }

    /**
     * Dropping the dimension's map once it is empty lets scanTrackLinkedSigns and
     * scanRearForPendingBoard return early for that dimension.
     */
    public static void unregisterTrackLinked(TrackLinkedBlockEntity be) {
        if (be == null || be.getLevel() == null || be.getLevel().isClientSide) {
            return;
        }
        Map<BlockPos, TrackLinkedBlockEntity> byPos = TRACK_LINKED_SIGNS.get(be.getLevel().dimension());
        if (byPos == null) {
            return;
        }
        byPos.remove(be.getBlockPos());
        if (byPos.isEmpty()) {
            TRACK_LINKED_SIGNS.remove(be.getLevel().dimension());
        }
    }

    /**
     * Manual shunts are validated against the overworld before any train is handled, and every
     * manual-shunt query below also passes the overworld, whatever dimension the train is in.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        TrainMovementModeManager.validateManualShunts(event.getServer().overworld());

        MinecraftServer server = event.getServer();
        // A train skipped by the null or empty checks below is never added here, so its state is
        // dropped as well and starts fresh when the train is valid again.
        Set<UUID> live = new HashSet<>();
        for (Train train : Create.RAILWAYS.trains.values()) {
            if (train == null || train.id == null || train.graph == null || train.carriages == null
                    || train.carriages.isEmpty()) {
                continue;
            }
            live.add(train.id);
            TrainSpeedState state = STATES.computeIfAbsent(train.id, id -> new TrainSpeedState());
            boolean manualShunt = TrainMovementModeManager.isManualShunting(server.overworld(), train);
            if (manualShunt != state.manualShuntActive) {
                // A toggled manual shunt is a new instruction for the throttle step.
                state.instructionSerial++;
            }
            state.manualShuntActive = manualShunt;
            // Computed once so the steps below agree on it this tick; scanTrackLinkedSigns
            // recomputes it on its own.
            boolean playerControlled = isPlayerControlled(train);

            // The order matters. Triggers update the posted, route and shunt limits first, so the
            // look-ahead, throttle step and enforcement all see this tick's limits.
            // playerControlledLastTick is written last so updatePlayerSpeedLimit can spot a driver
            // who just took control.
            scanTriggers(server, train, state);
            resolvePendingManualTurnout(server, train, state, playerControlled);
            scanUpcomingRestriction(server, train, state, playerControlled);
            reportEffectiveLimitChange(train, state);
            updatePlayerSpeedLimit(train, state, playerControlled);
            enforce(train, state, playerControlled);
            syncPlayerSpeedHud(server, train, state, playerControlled);
            state.playerControlledLastTick = playerControlled;
        }

        // Bound memory to trains that still exist.
        Iterator<UUID> it = STATES.keySet().iterator();
        while (it.hasNext()) {
            if (!live.contains(it.next())) {
                it.remove();
            }
        }
    }

    /**
     * The sign of the speed gives the direction of travel. With negative speed the train runs
     * backwards, so the last carriage's trailing point is the front and the first carriage's
     * leading point is the rear.
     */
    private static void scanTriggers(MinecraftServer server, Train train, TrainSpeedState state) {
        Set<String> now = new HashSet<>();
        Carriage frontCarriage = train.speed < 0
                ? train.carriages.get(train.carriages.size() - 1)
                : train.carriages.get(0);
        TravellingPoint frontPoint = train.speed < 0 ? frontCarriage.getTrailingPoint() : frontCarriage.getLeadingPoint();
        scanPoint(server, train, state, frontPoint, now);

        // Rear scan: apply pending higher-speed boards once the rear of the train clears them.
        Carriage rearCarriage = train.speed < 0
                ? train.carriages.get(0)
                : train.carriages.get(train.carriages.size() - 1);
        TravellingPoint rearPoint = train.speed < 0 ? rearCarriage.getLeadingPoint() : rearCarriage.getTrailingPoint();
        scanRearForPendingBoard(server, train, state, rearPoint);

        // nearbyTriggers is replaced by the keys seen this tick. A sign therefore fires only on
        // the tick its key first appears, and it can fire again after the front has left its
        // radius. The rear scan adds no keys.
        state.nearbyTriggers.clear();
        state.nearbyTriggers.addAll(now);
    }

    /**
     * Returns before lastFrontPosition is updated when the point is off track or its dimension is
     * not loaded, so the next motion vector spans the gap.
     */
    private static void scanPoint(MinecraftServer server, Train train, TrainSpeedState state, TravellingPoint point, Set<String> now) {
        if (point == null || point.edge == null || point.node1 == null || train.graph == null) {
            return;
        }
        ResourceKey<Level> dimension = point.node1.getLocation().dimension;
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return;
        }

        Vec3 position = point.getPosition(train.graph);
        Vec3 motion = null;
        // Motion is the front's displacement since the last tick. It stays null on the first tick
        // and after a dimension change, and isValidSignDirection rejects null, so no track-linked
        // sign triggers on those ticks.
        if (state.lastFrontPosition != null && dimension.equals(state.lastFrontDimension)) {
            motion = position.subtract(state.lastFrontPosition);
        }
        state.lastFrontPosition = position;
        state.lastFrontDimension = dimension;

        // Track-linked signs (Speed Board / End of Shunt): trigger when the BE points
        // at a tracked target block and that block is near the locomotive.
        scanTrackLinkedSigns(server, level, train, state, position, motion, dimension, now);

        BlockPos center = BlockPos.containing(position);
        // The ±4 cube of 9×9×9 positions bounds the search, and the distance test trims it to the
        // 2.75-block sphere. Positions for which hasChunkAt is false are skipped before their
        // block state is read.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-4, -4, -4), center.offset(4, 4, 4))) {
            if (Vec3.atCenterOf(pos).distanceToSqr(position) > TRIGGER_RADIUS_SQR || !level.hasChunkAt(pos)) {
                continue;
            }
            BlockState blockState = level.getBlockState(pos);
            // Shunt signals showing proceed are found by a small block scan around the front point.
            boolean shuntProceed = blockState.getBlock() instanceof GroundShuntSignalBlock
                    && blockState.getValue(GroundShuntSignalBlock.ASPECT) == ShuntDisplayedAspect.SHUNT_PROCEED;
            // A mainline addon lamp counts when it has the SHUNT kind and either LIT or SHUNT_LIT
            // is true.
            boolean mainlineShunt = blockState.getBlock() instanceof MainlineAddonLampBlock lamp
                    && lamp.contains(blockState, MainlineAddonLampBlock.Kind.SHUNT)
                    && (blockState.getValue(MainlineAddonLampBlock.LIT)
                            || blockState.getValue(MainlineAddonLampBlock.SHUNT_LIT));
            if (!shuntProceed && !mainlineShunt) {
                continue;
            }

            // Keying by dimension and position lets the same signal fire only once per pass.
            String key = dimension.location() + ":shunt:" + pos.asLong();
            now.add(key);
            if (state.nearbyTriggers.contains(key)) {
                continue;
            }

            // Granting shunt authority bumps instructionSerial, so a player-driven train's
            // throttle is reset on the next throttle step.
            state.shuntAuthority = true;
            state.instructionSerial++;
            log(train, "passed SHUNT PROCEED at " + pos.toShortString() + "; shunt restriction "
                    + CommonConfig.shuntProceedSpeedKmh() + " km/h active");
        }
    }

    /**
     * Checks each registered sign in the front's dimension. A sign triggers when it has a track
     * target within the trigger radius of the front point and the train is moving towards its
     * face. A speed board changes the posted or route limit, and an End of Shunt sign clears shunt
     * authority. Entities that were removed or now sit in another level are pruned from the map
     * along the way.
     */
    private static void scanTrackLinkedSigns(MinecraftServer server, ServerLevel level, Train train,
            TrainSpeedState state, Vec3 trainPosition, Vec3 motion, ResourceKey<Level> dimension, Set<String> now) {
        Map<BlockPos, TrackLinkedBlockEntity> byPos = TRACK_LINKED_SIGNS.get(dimension);
        if (byPos == null || byPos.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<BlockPos, TrackLinkedBlockEntity>> iterator = byPos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, TrackLinkedBlockEntity> entry = iterator.next();
            TrackLinkedBlockEntity linked = entry.getValue();
            if (linked == null || linked.isRemoved() || linked.getLevel() != level) {
                iterator.remove();
                continue;
            }
            if (!linked.hasTrackTarget()) {
                continue;
            }
            Vec3 target = linked.getTrackTargetPosition(level);
            if (target == null || target.distanceToSqr(trainPosition) > TRIGGER_RADIUS_SQR) {
                continue;
            }
            if (!isValidSignDirection(linked, motion)) {
                continue;
            }

            BlockPos signPos = linked.getBlockPos();
            // Any track-linked entity that is not a speed board is keyed as end_shunt. Only
            // EndOfShuntSignBlockEntity acts below; other kinds take part only in the edge
            // detection.
            String type = (linked instanceof SpeedBoardBlockEntity) ? "speed" : "end_shunt";
            String key = dimension.location() + ":" + type + ":" + signPos.asLong();
            now.add(key);
            if (state.nearbyTriggers.contains(key)) {
                continue;
            }

            if (linked instanceof SpeedBoardBlockEntity board) {
                // Passing a board ends its approach, so a later approach lowers the throttle again.
                state.lastManualApproachBoardKey = null;
                boolean manual = isPlayerControlled(train);
                TrainSpeedCategory category = TrainCategoryManager.getEffectiveCategory(level, train);
                // An unrestricted board selects null, which stands for no limit throughout this
                // class.
                Integer selected = board.isUnrestricted()
                        ? null
                        : board.getApplicableSpeedKmh(category, manual);
                // A turnout board applies only if the route diverges at the next junction.
                // Otherwise a player-driven train arms a pending limit for 200 ticks, so
                // resolvePendingManualTurnout can still apply it if the driver steers onto the
                // diverging track; an automatic train drops it.
                if (board.isTurnoutBoard()) {
                    if (!isNextJunctionDiverging(server, train)) {
                        if (manual) {
                            state.pendingManualTurnoutLimitKmh = selected;
                            state.pendingManualTurnoutTicks = 200;
                            state.pendingManualTurnoutBoard = signPos.toShortString();
                            log(train, "passed X" + selected + " turnout speed board at " + signPos.toShortString()
                                    + "; manual route not yet diverging, turnout restriction armed for next junction");
                        } else {
                            log(train, "ignored X" + selected + " turnout speed board at " + signPos.toShortString()
                                    + "; next junction route is main/straight");
                        }
                        continue;
                    }
                    // The diverging case sets routeLimitKmh, which combines with the posted limit
                    // by minimum. It also starts a new routeRestrictionSerial so that older
                    // pending raises won't clear this restriction.
                    state.pendingManualTurnoutLimitKmh = null;
                    state.pendingManualTurnoutTicks = 0;
                    state.pendingManualTurnoutBoard = null;
                    state.routeLimitKmh = selected;
                    state.routeRestrictionSerial++;
                    state.instructionSerial++;
                    log(train, "passed X" + selected + " turnout speed board at " + signPos.toShortString()
                            + " (category " + category.displayName() + (manual ? ", manual/default" : "") + "); diverging route restriction active until next ordinary speed board");
                    continue;
                }
                Integer current = state.effectiveLimitKmh();
                // Raises must wait for the rear to clear the board; lowers apply now.
                // null = unlimited (highest raise).
                boolean isHigher = selected == null || (current != null && selected > current);
                if (isHigher) {
                    // The boundary remembers the current routeRestrictionSerial and is marked to
                    // clear the route limit when the rear passes.
                    state.pendingHigherBoundaries.add(new PendingSpeedBoundary(key, selected, signPos.immutable(),
                            dimension, true, state.routeRestrictionSerial));
                    log(train, "front passed " + (selected == null ? "unrestricted" : selected + " km/h")
                            + " speed board at " + signPos.toShortString()
                            + "; waiting for rear of train to clear before applying (pending boundaries="
                            + state.pendingHigherBoundaries.size() + ")");
                } else {
                    // A lower front board invalidates any queued raise behind it.
                    if (!state.pendingHigherBoundaries.isEmpty()) {
                        log(train, "discarded " + state.pendingHigherBoundaries.size()
                                + " older pending higher-speed boundary/boundaries because front entered "
                                + selected + " km/h restriction");
                        state.pendingHigherBoundaries.clear();
                    }
                    // An ordinary board applied at the front ends any turnout route restriction.
                    state.routeLimitKmh = null;
                    state.postedLimitKmh = selected;
                    state.instructionSerial++;
                    log(train, "passed " + selected + " km/h speed board at " + signPos.toShortString()
                            + " (category " + category.displayName() + (manual ? ", manual/default" : "")
                            + "; linked track point " + formatPos(target) + ")");
                }
            } else if (linked instanceof EndOfShuntSignBlockEntity) {
                if (state.shuntAuthority) {
                    log(train, "passed End of Shunt at " + signPos.toShortString()
                            + "; shunt restriction cleared");
                }
                // Cleared, and the serial bumped, even when no shunt authority was held, which
                // still counts as a new instruction for the player throttle step.
                // manualShuntActive is separate, so the shunt limit remains while a manual shunt
                // is on.
                state.shuntAuthority = false;
                state.instructionSerial++;
            }
        }
        // Pruning may have emptied the map; removing it keeps the outer map limited to dimensions
        // that still have signs.
        if (byPos.isEmpty()) {
            TRACK_LINKED_SIGNS.remove(dimension);
        }
    }

    /**
     * Applies queued raises once the rear point comes within the trigger radius of the board's
     * track target, with no direction check. A boundary in another dimension, or one whose board
     * is no longer registered here, is skipped this tick and stays queued.
     */
    private static void scanRearForPendingBoard(MinecraftServer server, Train train, TrainSpeedState state,
            TravellingPoint rearPoint) {
        if (state.pendingHigherBoundaries.isEmpty() || rearPoint == null
                || rearPoint.edge == null || rearPoint.node1 == null || train.graph == null) {
            return;
        }
        ResourceKey<Level> dimension = rearPoint.node1.getLocation().dimension;
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return;
        }
        Map<BlockPos, TrackLinkedBlockEntity> byPos = TRACK_LINKED_SIGNS.get(dimension);
        if (byPos == null) {
            return;
        }
        Vec3 rear = rearPoint.getPosition(train.graph);
        Iterator<PendingSpeedBoundary> pending = state.pendingHigherBoundaries.iterator();
        while (pending.hasNext()) {
            PendingSpeedBoundary boundary = pending.next();
            if (!dimension.equals(boundary.dimension)) {
                continue;
            }
            TrackLinkedBlockEntity linked = byPos.get(boundary.signPos);
            if (!(linked instanceof SpeedBoardBlockEntity) || !linked.hasTrackTarget()) {
                continue;
            }
            Vec3 target = linked.getTrackTargetPosition(level);
            if (target == null || rear.distanceToSqr(target) > TRIGGER_RADIUS_SQR) {
                continue;
            }
            // When several boundaries clear in one tick they apply in queue order, and the last
            // one's limit stays posted. The route limit is cleared only if the serial still
            // matches. Example: a raise queued at serial 3 followed by a new turnout restriction
            // at serial 4 leaves that route limit in place.
            state.postedLimitKmh = boundary.limitKmh;
            if (boundary.clearsRoute && state.routeRestrictionSerial == boundary.routeSerial) {
                state.routeLimitKmh = null;
            }
            state.instructionSerial++;
            log(train, "rear cleared speed board at " + boundary.signPos.toShortString()
                    + "; posted restriction now " + (boundary.limitKmh == null ? "unrestricted" : boundary.limitKmh + " km/h")
                    + "; remaining pending boundaries=" + (state.pendingHigherBoundaries.size() - 1));
            pending.remove();
        }
    }

    /**
     * Collects the speed boards of this dimension that have a resolvable track target. The
     * look-ahead reads this list once per dimension and caches it in boardsByDimension.
     */
    private static List<ScoutedSpeedBoard> snapshotSpeedBoards(ServerLevel level) {
        Map<BlockPos, TrackLinkedBlockEntity> signs = TRACK_LINKED_SIGNS.get(level.dimension());
        if (signs == null || signs.isEmpty()) {
            return List.of();
        }
        List<ScoutedSpeedBoard> result = new ArrayList<>();
        for (TrackLinkedBlockEntity linked : signs.values()) {
            if (linked instanceof SpeedBoardBlockEntity board && linked.hasTrackTarget()) {
                Vec3 target = linked.getTrackTargetPosition(level);
                if (target != null) {
                    result.add(new ScoutedSpeedBoard(board, target));
                }
            }
        }
        return result;
    }

    /**
     * Walks a copy of the front point forward, up to 640 blocks in 1-block steps, and records the
     * first restriction ahead that is lower than the current comparison speed, together with its
     * distance. The upcoming fields are reset first, so they stay null and infinite unless such a
     * restriction is found. That holds at the end of track, on an exception, at an unrestricted
     * board, at a turnout board for a straight route, or when the look-ahead range runs out.
     */
    private static void scanUpcomingRestriction(MinecraftServer server, Train train, TrainSpeedState state,
            boolean playerControlled) {
        state.upcomingLimitKmh = null;
        state.upcomingDistanceBlocks = Double.POSITIVE_INFINITY;
        if (train.graph == null || train.carriages.isEmpty()) {
            return;
        }
        Carriage frontCarriage = train.speed < 0
                ? train.carriages.get(train.carriages.size() - 1)
                : train.carriages.get(0);
        TravellingPoint source = train.speed < 0 ? frontCarriage.getTrailingPoint() : frontCarriage.getLeadingPoint();
        if (source == null || source.edge == null || source.node1 == null) {
            return;
        }

        // A fresh TravellingPoint is moved instead of the train's own, so the look-ahead never
        // shifts the train's real position.
        TravellingPoint scout = new TravellingPoint(source.node1, source.node2, source.edge, source.position, source.upsideDown);
        double travelled = 0.0D;
        String ignoredCurrent = null;
        boolean navigating = train.navigation != null && train.navigation.isActive();
        // A navigating train follows a copy of its planned path. If that path can't be read, the
        // look-ahead is skipped and no upcoming restriction is set.
        List<Couple<TrackNode>> pathCopy = navigating ? copyNavigationPath(train.navigation) : null;
        if (navigating && pathCopy == null) {
            return;
        }
        TravellingPoint.ITrackSelector navigationSelector = navigating ? readOnlyNavigationSelector(pathCopy) : null;
        Map<ResourceKey<Level>, List<ScoutedSpeedBoard>> boardsByDimension = new HashMap<>();
        while (travelled < ADVANCE_LOOKAHEAD_BLOCKS) {
            ResourceKey<Level> dimension = scout.node1.getLocation().dimension;
            ServerLevel level = server.getLevel(dimension);
            if (level == null) {
                return;
            }
            Vec3 position = scout.getPosition(train.graph);
            Vec3 scoutMotion;
            // Direction of the track a quarter block ahead, used to check that the scout
            // approaches a board's face. A failure leaves it null, so no board matches at this
            // position.
            try { scoutMotion = scout.getPositionWithOffset(train.graph, 0.25D, false).subtract(position); }
            catch (Exception ignored) { scoutMotion = null; }
            // While shunting, a proceed shunt signal within the trigger radius ends the scan. It
            // becomes the upcoming limit only if the configured shunt speed is below the
            // comparison speed.
            if (TrainMovementModeManager.isShunting(level, train)) {
                BlockPos shuntCenter = BlockPos.containing(position);
                for (BlockPos signalPos : BlockPos.betweenClosed(shuntCenter.offset(-2, -2, -2), shuntCenter.offset(2, 2, 2))) {
                    if (!level.hasChunkAt(signalPos)) {
                        continue;
                    }
                    BlockState shuntState = level.getBlockState(signalPos);
                    if (shuntState.getBlock() instanceof GroundShuntSignalBlock
                            && shuntState.getValue(GroundShuntSignalBlock.ASPECT) == ShuntDisplayedAspect.SHUNT_PROCEED
                            && Vec3.atCenterOf(signalPos).distanceToSqr(position) <= TRIGGER_RADIUS_SQR) {
                        int shuntLimit = CommonConfig.shuntProceedSpeedKmh();
                        Integer currentEffective = state.effectiveLimitKmh();
                        // The comparison speed is the effective limit, or the train's top speed in
                        // km/h when unrestricted; for example, a maxSpeed of 1.0 blocks per tick
                        // compares as 72 km/h.
                        double comparison = currentEffective == null
                                ? blocksPerTickToKmh(train.maxSpeed()) : currentEffective;
                        if (shuntLimit < comparison) {
                            state.upcomingLimitKmh = shuntLimit;
                            state.upcomingDistanceBlocks = travelled;
                        }
                        return;
                    }
                }
            }
            List<ScoutedSpeedBoard> boards = boardsByDimension.computeIfAbsent(dimension, key -> snapshotSpeedBoards(level));
            if (!boards.isEmpty()) {
                for (ScoutedSpeedBoard candidate : boards) {
                    SpeedBoardBlockEntity board = candidate.board();
                    TrackLinkedBlockEntity linked = board;
                    Vec3 target = candidate.target();
                    // A board matches when its track target lies within 1.25 blocks (1.5625
                    // squared) of the scout and the scout faces it. Every branch below ends the
                    // scan at the first match.
                    if (target.distanceToSqr(position) > 1.5625D || !isValidSignDirection(linked, scoutMotion)) {
                        continue;
                    }
                    String key = dimension.location() + ":speed:" + linked.getBlockPos().asLong();
                    if (key.equals(ignoredCurrent)) {
                        continue;
                    }
                    ignoredCurrent = key;
                    if (board.isUnrestricted()) {
                        return;
                    }
                    TrainSpeedCategory category = TrainCategoryManager.getEffectiveCategory(level, train);
                    // playerControlled selects the same category speed that scanTrackLinkedSigns
                    // picks when the board is actually passed.
                    int selected = board.getApplicableSpeedKmh(category, playerControlled);
                    // The diverging test starts from the train's real front, not from the board,
                    // so it concerns the train's next junction.
                    if (board.isTurnoutBoard() && !isNextJunctionDiverging(server, train)) {
                        return;
                    }
                    Integer currentEffective = state.effectiveLimitKmh();
                    double comparison = currentEffective == null
                            ? blocksPerTickToKmh(train.maxSpeed()) : currentEffective;
                    // Example: with an effective limit of 80, a 40 board 120 blocks ahead stores
                    // 40 at 120 blocks, and enforce then caps the target speed by the braking
                    // envelope.
                    if (selected < comparison) {
                        state.upcomingLimitKmh = selected;
                        state.upcomingDistanceBlocks = travelled;
                        // The player throttle is lowered once per approach. It is not lowered again
                        // every tick while the same board is ahead.
                        if (playerControlled && !key.equals(state.lastManualApproachBoardKey)) {
                            // setPlayerThrottleForLimit only lowers the throttle, so a driver
                            // already below the limit is left alone.
                            setPlayerThrottleForLimit(train, selected, "upcoming lower restriction " + selected + " km/h");
                            state.lastManualApproachBoardKey = key;
                        }
                    }
                    return;
                }
            }
            // Steering for the step comes from the navigation selector when navigating, otherwise
            // from the driver's manualSteer applied along the current direction.
            try {
                Vec3 here = scout.getPosition(train.graph);
                Vec3 ahead = scout.getPositionWithOffset(train.graph, 0.25D, false);
                Vec3 steerVector = ahead.subtract(here);
                TravellingPoint.ITrackSelector selector = navigating ? navigationSelector
                        : scout.steer(train.manualSteer, steerVector);
                double moved = Math.abs(scout.travel(train.graph, ADVANCE_STEP_BLOCKS, selector));
                // Movement under 1e-5 blocks means the track has ended, so the look-ahead stops.
                if (moved < 1.0E-5D) {
                    return;
                }
                travelled += moved;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    // Read-only preview: whether the route taken at the next junction differs from the straight default.
    private static boolean isNextJunctionDiverging(MinecraftServer server, Train train) {
        // Walks a separate scout up to 640 blocks until the first point with more than one option.
        // There it compares the edge the train would take with the edge a NONE steer picks.
        // Returns false when no junction is in range, the track ends, the path can't be read, or
        // travel throws.
        if (train.graph == null || train.carriages.isEmpty()) return false;
        Carriage frontCarriage = train.speed < 0
                ? train.carriages.get(train.carriages.size() - 1)
                : train.carriages.get(0);
        TravellingPoint source = train.speed < 0 ? frontCarriage.getTrailingPoint() : frontCarriage.getLeadingPoint();
        if (source == null || source.edge == null || source.node1 == null) return false;

        TravellingPoint scout = new TravellingPoint(source.node1, source.node2, source.edge, source.position, source.upsideDown);
        List<Couple<TrackNode>> pathCopy = train.navigation != null && train.navigation.isActive()
                ? copyNavigationPath(train.navigation) : null;
        if (train.navigation != null && train.navigation.isActive() && pathCopy == null) return false;
        // One-element arrays let the selector lambda report back to the loop, since captured
        // locals must be effectively final.
        final boolean[] foundJunction = {false};
        final boolean[] diverging = {false};
        double travelled = 0;

        while (travelled < ADVANCE_LOOKAHEAD_BLOCKS && !foundJunction[0]) {
            try {
                Vec3 here = scout.getPosition(train.graph);
                Vec3 ahead = scout.getPositionWithOffset(train.graph, 0.25, false);
                Vec3 steerVector = ahead.subtract(here);

                // A new navigation selector is built each step but shares pathCopy, so entries
                // consumed at earlier nodes stay consumed.
                TravellingPoint.ITrackSelector selectedBase = pathCopy != null
                        ? readOnlyNavigationSelector(pathCopy)
                        : scout.steer(train.manualSteer, steerVector);
                // Compare against the main/straight default route.
                TravellingPoint.ITrackSelector defaultBase = scout.steer(TravellingPoint.SteerDirection.NONE, steerVector);

                // With no navigation and a steer set, the manual choice comes from
                // selectManualOutgoingLikeRouteProbe. It uses the scout's current node1 as the
                // incoming node and node2 as the junction, and falls back to the base selector.
                TravellingPoint.ITrackSelector detecting = (graph, optionsPair) -> {
                    List<Map.Entry<TrackNode, TrackEdge>> options = optionsPair.getSecond();
                    Map.Entry<TrackNode, TrackEdge> selected;
                    if (pathCopy == null && train.manualSteer != TravellingPoint.SteerDirection.NONE && options != null && options.size() > 1) {
                        selected = selectManualOutgoingLikeRouteProbe(graph, scout.node1, scout.node2, train.manualSteer, options);
                        if (selected == null) selected = selectedBase.apply(graph, optionsPair);
                    } else {
                        selected = selectedBase.apply(graph, optionsPair);
                    }
                    if (options != null && options.size() > 1) {
                        Map.Entry<TrackNode, TrackEdge> main = defaultBase.apply(graph, optionsPair);
                        foundJunction[0] = true;
                        // Edges are compared by identity; an unknown choice on either side counts
                        // as not diverging.
                        diverging[0] = selected != null && main != null && selected.getValue() != main.getValue();
                    }
                    return selected;
                };

                double moved = Math.abs(scout.travel(train.graph, ADVANCE_STEP_BLOCKS, detecting));
                if (moved < 1.0E-5) break;
                travelled += moved;
            } catch (Exception ignored) {
                return false;
            }
        }
        return foundJunction[0] && diverging[0];
    }


    /**
     * Picks the option whose entry direction best matches the steer. The sideways vector is the
     * incoming direction crossed with the junction's normal; LEFT aims for a dot product of -1 and
     * any other steer for +1. Example: under RIGHT, an entry with dot 0.9 (gap 0.1) beats one with
     * dot 0 (gap 1). Because the test is <=, ties go to the later option, and null means no option
     * qualified.
     */
    private static Map.Entry<TrackNode, TrackEdge> selectManualOutgoingLikeRouteProbe(
            TrackGraph graph,
            TrackNode incomingNode,
            TrackNode junction,
            TravellingPoint.SteerDirection steer,
            List<Map.Entry<TrackNode, TrackEdge>> options
    ) {
        if (incomingNode == null || junction == null || steer == TravellingPoint.SteerDirection.NONE) {
            return null;
        }
        TrackEdge incomingEdge = graph.getConnectionsFrom(incomingNode).get(junction);
        if (incomingEdge == null) {
            return null;
        }
        Vec3 trajectory = incomingEdge.getDirection(false);
        Vec3 normal = trajectory.cross(junction.getNormal());
        double targetDot = steer == TravellingPoint.SteerDirection.LEFT ? -1.0D : 1.0D;
        double closest = Double.MAX_VALUE;
        Map.Entry<TrackNode, TrackEdge> best = null;
        for (Map.Entry<TrackNode, TrackEdge> option : options) {
            if (option == null || option.getKey() == incomingNode || option.getValue() == null) {
                continue;
            }
            if (!incomingEdge.canTravelTo(option.getValue())) {
                continue;
            }
            Vec3 entryTrajectory = option.getValue().getDirection(true);
            double dot = normal.dot(entryTrajectory);
            double diff = Math.abs(targetDot - dot);
            if (diff <= closest) {
                closest = diff;
                best = option;
            }
        }
        return best;
    }

    /**
     * Returns a shallow copy of the list in Navigation's currentPath field, or null when it can't
     * be read. The copy lets look-ahead selectors remove entries without touching the train's own
     * path. After an exception the field is nulled, and because the flag stays set, later calls
     * return null without retrying or logging.
     */
    @SuppressWarnings("unchecked")
    private static List<Couple<TrackNode>> copyNavigationPath(Navigation navigation) {
        try {
            if (!navigationCurrentPathLookupAttempted) {
                navigationCurrentPathLookupAttempted = true;
                navigationCurrentPathField = Navigation.class.getDeclaredField("currentPath");
                navigationCurrentPathField.setAccessible(true);
            }
            if (navigationCurrentPathField == null) {
                return null;
            }
            Object value = navigationCurrentPathField.get(navigation);
            if (!(value instanceof List<?> path)) {
                return null;
            }
            return new ArrayList<>((List<Couple<TrackNode>>) path);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            navigationCurrentPathField = null;
            CreateSignallingAdditions.LOGGER.warn(
                    "Could not read Create Navigation.currentPath for read-only speed look-ahead", ex);
            return null;
        }
    }

    /**
     * Consumes pathCopy: when the edge of the first pending node pair is among the options, that
     * pair is removed and the option returned. With no match or an exhausted path it takes the
     * first option, and an empty option list gives null.
     */
    private static TravellingPoint.ITrackSelector readOnlyNavigationSelector(List<Couple<TrackNode>> pathCopy) {
        return (graph, optionsPair) -> {
            List<Map.Entry<TrackNode, TrackEdge>> options = optionsPair.getSecond();
            if (options == null || options.isEmpty()) {
                return null;
            }
            if (pathCopy.isEmpty()) {
                // Path exhausted: fall back to the first option.
                return options.get(0);
            }
            Couple<TrackNode> next = pathCopy.get(0);
            TrackEdge wanted = graph.getConnection(next);
            if (wanted != null) {
                for (Map.Entry<TrackNode, TrackEdge> option : options) {
                    if (option.getValue() == wanted) {
                        pathCopy.remove(0);
                        return option;
                    }
                }
            }
            return options.get(0);
        };
    }

    /**
     * Holds an armed manual turnout limit until the driver steers into the diverging route. The
     * counter is tested before it is decremented, so an armed 200 survives 200 calls and is
     * dropped on the 201st. Losing player control drops it at once, and while manualSteer is NONE
     * only the countdown runs.
     */
    private static void resolvePendingManualTurnout(MinecraftServer server, Train train, TrainSpeedState state, boolean playerControlled) {
        if (state.pendingManualTurnoutLimitKmh == null) return;
        if (!playerControlled || state.pendingManualTurnoutTicks-- <= 0) {
            state.pendingManualTurnoutLimitKmh = null;
            state.pendingManualTurnoutTicks = 0;
            state.pendingManualTurnoutBoard = null;
            return;
        }
        if (train.manualSteer == TravellingPoint.SteerDirection.NONE || !isNextJunctionDiverging(server, train)) {
            return;
        }
        int limit = state.pendingManualTurnoutLimitKmh;
        String board = state.pendingManualTurnoutBoard == null ? "unknown" : state.pendingManualTurnoutBoard;
        state.pendingManualTurnoutLimitKmh = null;
        state.pendingManualTurnoutTicks = 0;
        state.pendingManualTurnoutBoard = null;
        // Promotion matches the diverging branch in scanTrackLinkedSigns: a new route serial and a
        // new instruction.
        state.routeLimitKmh = limit;
        state.routeRestrictionSerial++;
        state.instructionSerial++;
        log(train, "manual diverging route selected after X" + limit + " board at " + board
                + "; turnout restriction now active until next ordinary speed board");
    }

    /**
     * Sends the first controlling player found both the train's speed and the speed its throttle
     * allows, in km/h.
     */
    private static void syncPlayerSpeedHud(MinecraftServer server, Train train, TrainSpeedState state, boolean playerControlled) {
        if (!playerControlled) return;
        UUID controller = null;
        for (Carriage carriage : train.carriages) {
            CarriageContraptionEntity entity = carriage.anyAvailableEntity();
            if (entity != null && entity.getControllingPlayer().isPresent()) {
                controller = entity.getControllingPlayer().get();
                break;
            }
        }
        if (controller == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(controller);
        if (player == null) return;

        double speedKmh = Math.abs(train.speed) * 72.0D;
        // Example: a maxSpeed of 1.2 blocks per tick with a manual modifier of 0.75 gives 0.9, and
        // a throttle of 0.5 then shows 0.9 × 0.5 × 72 = 32.4 km/h.
        double manualTopSpeed = train.maxSpeed() * AllConfigs.server().trains.manualTrainSpeedModifier.getF();
        double limiterKmh = Math.max(0.0D, manualTopSpeed * train.throttle * 72.0D);
        PacketDistributor.sendToPlayer(player, new TrainSpeedHudPayload(speedKmh, limiterKmh));
    }

    /**
     * Logs only when the effective limit differs from the last one logged, with null meaning
     * unrestricted. It also re-arms the one-time clamp log in enforce for the new limit.
     */
    private static void reportEffectiveLimitChange(Train train, TrainSpeedState state) {
        Integer effective = state.effectiveLimitKmh();
        if (Objects.equals(effective, state.lastLoggedEffectiveLimitKmh)) {
            return;
        }
        String from = state.lastLoggedEffectiveLimitKmh == null
                ? "unrestricted"
                : state.lastLoggedEffectiveLimitKmh + " km/h";
        String to = effective == null ? "unrestricted" : effective + " km/h";
        log(train, "effective restriction changed " + from + " -> " + to);
        state.lastLoggedEffectiveLimitKmh = effective;
        state.clampLoggedForCurrentLimit = false;
    }

    /**
     * Sets the throttle only on the tick a driver takes control or after a new instruction, so the
     * driver's own throttle changes are kept in between. Unlike setPlayerThrottleForLimit, this
     * may raise the throttle, up to 1 when unrestricted.
     */
    private static void updatePlayerSpeedLimit(Train train, TrainSpeedState state, boolean playerControlled) {
        if (!playerControlled) {
            return;
        }
        boolean justTookControl = !state.playerControlledLastTick;
        boolean newInstruction = state.lastPlayerInstructionSerial != state.instructionSerial;
        if (!justTookControl && !newInstruction) {
            return;
        }

        Integer limit = state.effectiveLimitKmh();
        double beforeThrottle = train.throttle;
        double desiredThrottle;
        if (limit == null) {
            desiredThrottle = 1.0D;
        } else {
            // Example: 60 km/h is 0.833 blocks per tick, so a manual top speed of 1.0 gives a
            // throttle of 0.833. A top speed at or below 1e-9 leaves full throttle, which avoids
            // dividing by zero.
            double manualTopSpeed = train.maxSpeed() * AllConfigs.server().trains.manualTrainSpeedModifier.getF();
            double desiredBlocksPerTick = limit * KMH_TO_BLOCKS_PER_TICK;
            desiredThrottle = manualTopSpeed <= 1.0E-9D
                    ? 1.0D
                    : Math.max(0.0D, Math.min(1.0D, desiredBlocksPerTick / manualTopSpeed));
        }
        train.throttle = desiredThrottle;
        // Recording the serial makes later ticks skip this step until the next instruction.
        state.lastPlayerInstructionSerial = state.instructionSerial;

        String requested = limit == null ? "unrestricted" : limit + " km/h";
        log(train, String.format(Locale.ROOT,
                "player speed limit set to %s (Create throttle %.0f%% -> %.0f%%); driver may override manually",
                requested, beforeThrottle * 100.0D, desiredThrottle * 100.0D));
    }

    /**
     * Lowers the throttle to match the limit and never raises it; the 1e-9 tolerance stops
     * rounding from counting as a drop.
     */
    private static void setPlayerThrottleForLimit(Train train, int limit, String reason) {
        double manualTopSpeed = train.maxSpeed() * AllConfigs.server().trains.manualTrainSpeedModifier.getF();
        double desiredBlocksPerTick = limit * KMH_TO_BLOCKS_PER_TICK;
        double desiredThrottle = manualTopSpeed <= 1.0E-9D
                ? 1.0D
                : Math.max(0.0D, Math.min(1.0D, desiredBlocksPerTick / manualTopSpeed));
        double before = train.throttle;
        if (desiredThrottle >= before - 1.0E-9D) {
            log(train, String.format(Locale.ROOT,
                    "%s: Create throttle remains %.0f%% (advance braking will not raise limiter); driver may override manually",
                    reason, before * 100.0D));
            return;
        }
        train.throttle = desiredThrottle;
        log(train, String.format(Locale.ROOT,
                "%s: Create throttle %.0f%% -> %.0f%%; driver may override manually",
                reason, before * 100.0D, desiredThrottle * 100.0D));
    }

    /**
     * Applies the two caps from enforce to a non-player train's Create target speed, using state
     * from the last tick, but leaves the actual speed alone. Does nothing for an unknown train or
     * a player-driven one.
     */
    public static void applyNavigationTargetCap(Train train) {
        if (train == null || train.id == null || isPlayerControlled(train)) {
            return;
        }
        TrainSpeedState state = STATES.get(train.id);
        if (state == null) {
            return;
        }
        if (state.upcomingLimitKmh != null && Double.isFinite(state.upcomingDistanceBlocks)) {
            double target = state.upcomingLimitKmh;
            double brakingDistance = Math.max(0.0D, state.upcomingDistanceBlocks - LOWER_BOARD_ARRIVAL_MARGIN_BLOCKS);
            // The envelope is v² = target² + 2·a·d, with a in m/s² and d in blocks taken as
            // metres, scaled by 3.6² for km/h. Example: target 40 at 53 blocks leaves 50 after the
            // margin; 1600 + 2·1.5·50·12.96 = 3544, so the cap is about 59.5 km/h and falls to 40
            // at the margin.
            double envelopeKmh = Math.sqrt(target * target + 2.0D * SERVICE_BRAKE_MPS2 * brakingDistance * 3.6D * 3.6D);
            capCreateTargetSpeed(train, envelopeKmh * KMH_TO_BLOCKS_PER_TICK);
        }
        Integer limit = state.effectiveLimitKmh();
        if (limit != null) {
            capCreateTargetSpeed(train, limit * KMH_TO_BLOCKS_PER_TICK);
        }
    }

    // The train must move against the sign's facing, i.e. towards its front (negative dot product).
    private static boolean isValidSignDirection(TrackLinkedBlockEntity linked, Vec3 motion) {
        // No motion counts as invalid, so a stationary train triggers no sign, and blocks without
        // a horizontal facing accept any direction. Example: a sign facing north has normal
        // (0,0,-1), and motion (0,0,1) gives -1, which passes.
        if (motion == null || motion.lengthSqr() < 1.0E-8D) {
            return false;
        }
        BlockState state = linked.getBlockState();
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return true;
        }
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        Vec3 faceNormal = new Vec3(facing.getStepX(), 0.0D, facing.getStepZ());
        return motion.dot(faceNormal) < -1.0E-5D;
    }

    /**
     * True when any carriage's entity reports a controlling player.
     */
    private static boolean isPlayerControlled(Train train) {
        for (Carriage carriage : train.carriages) {
            CarriageContraptionEntity entity = carriage.anyAvailableEntity();
            if (entity != null && entity.getControllingPlayer().isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Player-driven trains are limited through the throttle instead, so enforcement stops here and
     * the clamp log is re-armed.
     */
    private static void enforce(Train train, TrainSpeedState state, boolean playerControlled) {
        if (playerControlled) {
            state.clampLoggedForCurrentLimit = false;
            return;
        }

        Integer limit = state.effectiveLimitKmh();
        // The braking envelope applies even while unrestricted, so an automatic train slows before
        // a lower restriction ahead.
        if (state.upcomingLimitKmh != null && Double.isFinite(state.upcomingDistanceBlocks)) {
            double target = state.upcomingLimitKmh;
            double brakingDistance = Math.max(0.0D, state.upcomingDistanceBlocks - LOWER_BOARD_ARRIVAL_MARGIN_BLOCKS);
            double envelopeKmh = Math.sqrt(target * target + 2.0D * SERVICE_BRAKE_MPS2 * brakingDistance * 3.6D * 3.6D);
            capCreateTargetSpeed(train, envelopeKmh * KMH_TO_BLOCKS_PER_TICK);
        }

        if (limit == null) {
            state.clampLoggedForCurrentLimit = false;
            return;
        }

        double maxBlocksPerTick = limit * KMH_TO_BLOCKS_PER_TICK;
        double beforeTarget = train.targetSpeed;
        double beforeSpeed = train.speed;
        boolean clamped = false;

        capCreateTargetSpeed(train, maxBlocksPerTick);
        // Speed above the limit is cut at once, not just the target. copySign keeps the direction,
        // so -1.0 under a 36 km/h limit becomes -0.5 blocks per tick.
        if (Math.abs(train.speed) > maxBlocksPerTick) {
            train.speed = Math.copySign(maxBlocksPerTick, train.speed);
            clamped = true;
        }

        // Logged once per limit until reportEffectiveLimitChange, an unrestricted tick or a
        // player-driven tick re-arms it.
        if (clamped && !state.clampLoggedForCurrentLimit) {
            log(train, String.format(Locale.ROOT,
                    "capped by %d km/h limit: Create requested %.1f km/h, actual %.1f -> %.1f km/h",
                    limit, blocksPerTickToKmh(beforeTarget), blocksPerTickToKmh(beforeSpeed), blocksPerTickToKmh(train.speed)));
            state.clampLoggedForCurrentLimit = true;
        }
    }

    /**
     * Only reduces the target's magnitude and keeps its sign; a negative or non-finite permitted
     * speed leaves the target untouched.
     */
    private static void capCreateTargetSpeed(Train train, double permittedBlocksPerTick) {
        if (permittedBlocksPerTick < 0.0D || !Double.isFinite(permittedBlocksPerTick)) return;
        if (Math.abs(train.targetSpeed) > permittedBlocksPerTick) {
            train.targetSpeed = Math.copySign(permittedBlocksPerTick, train.targetSpeed);
        }
    }

    private static double blocksPerTickToKmh(double value) {
        return Math.abs(value) * 72.0D;
    }

    private static String formatPos(Vec3 pos) {
        return String.format(Locale.ROOT, "%.2f, %.2f, %.2f", pos.x, pos.y, pos.z);
    }

    /**
     * The name falls back to the train id. Nothing is written unless the signal debug option is
     * on, though callers still build the message string.
     */
    private static void log(Train train, String action) {
        String name = train.name == null ? train.id.toString() : train.name.getString();
        if (CommonConfig.signalDebug()) {
            CreateSignallingAdditions.LOGGER.info("Speed restriction train '{}': {}", name, action);
        }
    }

    /**
     * Per-train restriction state, in which a null limit means no restriction.
     */
    private static final class TrainSpeedState {
        private Integer postedLimitKmh;
        private Integer routeLimitKmh;
        private boolean shuntAuthority;
        private boolean manualShuntActive;
        private Integer lastLoggedEffectiveLimitKmh;
        private boolean clampLoggedForCurrentLimit;
        private boolean playerControlledLastTick;
        /**
         * updatePlayerSpeedLimit compares instructionSerial with lastPlayerInstructionSerial,
         * which starts at -1, so a fresh state counts as a new instruction. routeRestrictionSerial
         * identifies the current turnout restriction for pending boundaries.
         */
        private long instructionSerial;
        private long routeRestrictionSerial;
        private long lastPlayerInstructionSerial = -1L;
        /**
         * Raises seen by the front that wait for the rear to clear their board, kept in the order
         * they were passed.
         */
        private final List<PendingSpeedBoundary> pendingHigherBoundaries = new ArrayList<>();
        private Integer upcomingLimitKmh;
        private double upcomingDistanceBlocks = Double.POSITIVE_INFINITY;
        private String lastManualApproachBoardKey;
        private Integer pendingManualTurnoutLimitKmh;
        private int pendingManualTurnoutTicks;
        private String pendingManualTurnoutBoard;
        /**
         * Trigger keys that were in range of the front on the previous tick, used to detect a new
         * arrival.
         */
        private final Set<String> nearbyTriggers = new HashSet<>();
        private Vec3 lastFrontPosition;
        private ResourceKey<Level> lastFrontDimension;

        /**
         * Takes the minimum of the posted limit, the route limit and, during shunt authority or a
         * manual shunt, the configured shunt speed, skipping nulls. Example: posted 80, route 40
         * and shunt 25 give 25; all null gives null, meaning unrestricted.
         */
        private Integer effectiveLimitKmh() {
            Integer result = postedLimitKmh;
            if (routeLimitKmh != null) {
                result = result == null ? routeLimitKmh : Math.min(result, routeLimitKmh);
            }
            if (shuntAuthority || manualShuntActive) {
                int shunt = CommonConfig.shuntProceedSpeedKmh();
                result = result == null ? shunt : Math.min(result, shunt);
            }
            return result;
        }
    }

    /**
     * A speed board paired with the track target position read when the snapshot was taken.
     */
    private record ScoutedSpeedBoard(SpeedBoardBlockEntity board, Vec3 target) {}

    /**
     * A queued raise: the limit to post once the rear reaches the board at signPos in this
     * dimension. When clearsRoute is set, routeSerial is the route serial that must still be
     * current for the route limit to be cleared.
     */
    private static final class PendingSpeedBoundary {
        private final String key;
        private final Integer limitKmh;
        private final BlockPos signPos;
        private final ResourceKey<Level> dimension;
        private final boolean clearsRoute;
        private final long routeSerial;

        private PendingSpeedBoundary(String key, Integer limitKmh, BlockPos signPos,
                ResourceKey<Level> dimension, boolean clearsRoute, long routeSerial) {
            this.key = key;
            this.limitKmh = limitKmh;
            this.signPos = signPos;
            this.dimension = dimension;
            this.clearsRoute = clearsRoute;
            this.routeSerial = routeSerial;
        }
    }
}
