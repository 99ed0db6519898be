/*
 * Works out, for a Create signal boundary, which train will pass it and which way that train
 * leaves beyond it, and also finds the next signal along a line. probe scans every train on the
 * boundary's track graph and reads the train's planned path from Navigation by reflection. It
 * finds the boundary edge in that path and scans downstream for junction steps that decide the
 * route. Each decision is classified as straight or diverging left or right, a drawable polyline
 * is built, and the train nearest the boundary wins. The findNext methods use live train paths,
 * straight-only walks or branch-type walks over the graph instead. The reflected field is cached
 * in static state shared by all callers.
 */
package com.brarezo.createsignalextensions.content.route;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;
import com.brarezo.createsignalextensions.config.CommonConfig;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Navigation;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Static helper only; the private constructor keeps it from being instantiated.
 */
public final class RouteProbe {

    /**
     * A world-space point on the drawn route polyline.
     */
    public record PathPoint(double x, double y, double z) {
    }

    /**
     * resolved is true only for results built by resolvedWithKey. routeType is one of "STRAIGHT",
     * "DIVERGING LEFT", "DIVERGING RIGHT" or "UNKNOWN". routeKey joins the decision edges that
     * identify the route.
     */
    public record Result(boolean resolved, String summary, String trainName, String routeKey, String destinationName, String routeType, List<PathPoint> visualPath) {

        public Result {
            // A null polyline becomes an empty list, and any other list is copied into an
            // immutable one, so a Result never shares a mutable list with its caller.
            visualPath = visualPath == null ? List.of() : List.copyOf(visualPath);
        }

        /**
         * Builds a failed result that carries only the diagnostic summary, with an UNKNOWN route
         * type and no path.
         */
        public static Result unresolved(String summary) {
            return new Result(false, summary, "", "", "", "UNKNOWN", List.of());
        }
    }

    private RouteProbe() {
    }

    /**
     * Blocks of track scanned past the boundary for route decisions when the caller gives no
     * value; probe clamps any value into 16 to 256.
     */
    private static final double DEFAULT_AUTOMATIC_ROUTE_LOOKAHEAD = 128.0D;

    //maximum distance past the last route decision before the path scan stops.
    private static final double ROUTE_DECISION_TAIL = 32.0D;

    /**
     * Lazily resolved handle on Navigation's private currentPath. After a failed lookup or read it
     * is null, and because the attempted flag stays set, later calls return null without trying
     * again.
     */
    private static Field currentPathField;
    private static boolean currentPathLookupAttempted;
    private static final Map<String, String> loggedPathStates = new ConcurrentHashMap<>();

    /**
     * The path is a list of directed node pairs, one pair per track step the train will take. The
     * cast to that element type is unchecked. The method returns null for a null navigation, after
     * any reflection failure, or when the field does not hold a List.
     */
    @SuppressWarnings("unchecked")
    private static List<Couple<TrackNode>> getCurrentPath(Navigation navigation) {
        if (navigation == null) {
            return null;
        }

        try {
            // The flag is set before the lookup so that a failing getDeclaredField is attempted
            // only once.
            if (!currentPathLookupAttempted) {
                currentPathLookupAttempted = true;
                currentPathField = Navigation.class.getDeclaredField("currentPath");
                currentPathField.setAccessible(true);
            }

            if (currentPathField == null) {
                return null;
            }

            Object value = currentPathField.get(navigation);
            return value instanceof List<?> rawList ? (List<Couple<TrackNode>>) rawList : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Clearing the field makes every later call return null at the check above.
            currentPathField = null;
            CreateSignallingAdditions.LOGGER.warn("Could not read Create Navigation.currentPath", e);
            return null;
        }
    }


    /**
     * Uses the default 128-block lookahead.
     */
    public static Result probe(SignalBoundary boundary, BlockPos linkedSignalPos) {
        return probe(boundary, linkedSignalPos, DEFAULT_AUTOMATIC_ROUTE_LOOKAHEAD);
    }

    /**
     * Each train is resolved independently, and the candidate whose nearest carriage point is
     * closest in a straight line to the boundary midpoint is chosen. Unresolved results put a
     * short diagnostic in summary saying which stage failed.
     */
    public static Result probe(SignalBoundary boundary, BlockPos linkedSignalPos, double automaticRouteLookahead) {
        // The lookahead is clamped, so 500 becomes 256 and 4 becomes 16.
        automaticRouteLookahead = Math.max(16.0D, Math.min(256.0D, automaticRouteLookahead));
        if (boundary == null) {
            return Result.unresolved("DIAG boundary=MISSING");
        }
        if (boundary.edgeLocation == null) {
            return Result.unresolved("DIAG boundary=OK edge=MISSING");
        }

        // The graph is the first network holding a signal point with this boundary's id.
        TrackGraph graph = findOwningGraph(boundary);
        // The side is true when the linked signal sits on the boundary's first side, false for the
        // second, and null when it belongs to neither. It is compared with the side stored in a
        // train's waiting state.
        Boolean signalSide = getSignalSide(boundary, linkedSignalPos);
        String boundaryEdge = describeEdge(boundary.edgeLocation);

        debug("Route probe: signal={} boundary={} graphFound={} signalSide={} edge={}", linkedSignalPos, boundary.getId(), graph != null, signalSide, boundaryEdge);

        if (graph == null) {
            return Result.unresolved("DIAG boundary=OK graph=NO edge=" + boundaryEdge);
        }
        if (signalSide == null) {
            return Result.unresolved("DIAG graph=OK side=UNKNOWN edge=" + boundaryEdge);
        }

        // These counters feed only the DIAG summary string.
        int sameGraph = 0;
        int active = 0;
        int liveReadable = 0;
        int liveEdges = 0;
        int liveShared = 0;
        int waitingHere = 0;

        // Tracks the nearest active train with a destination whose path runs over the boundary
        // edge itself. It can outrank resolved routes below.
        String boundaryTrainName = "";
        String boundaryDestination = "";
        double boundaryTrainDistance = Double.MAX_VALUE;

        // Holds the nearest successfully resolved result. Both manual steering and live paths
        // compete for this slot by distance.
        Result bestResolved = null;
        double bestResolvedDistance = Double.MAX_VALUE;

        Vec3 boundaryMidpoint = boundaryMidpoint(boundary.edgeLocation);

        for (Train train : Create.RAILWAYS.trains.values()) {
            if (train.graph != graph || train.navigation == null) {
                continue;
            }

            sameGraph++;

            Navigation nav = train.navigation;
            boolean navActive = nav.isActive();
            if (navActive) {
                active++;
            }

            // Unnamed trains are reported by their id.
            String trainName = train.name == null ? train.id.toString() : train.name.getString();
            String destinationName = nav.destination == null ? "NONE" : nav.destination.name;

            //manual steering only counts when the junction offers several exits.
            if (train.manualSteer != TravellingPoint.SteerDirection.NONE) {
                // Manual steering is tried even for trains without an active navigation, because
                // it depends on the steer direction and the train's position, not on a path.
                Result manual = resolveManualSteer(train, graph, boundary.edgeLocation, destinationName);
                if (manual != null) {
                    double distance = nearestTrainPointDistance(train, graph, boundaryMidpoint);
                    if (distance < bestResolvedDistance) {
                        bestResolved = manual;
                        bestResolvedDistance = distance;
                    }
                }
            }

            // A train counts as waiting here only when it waits on this boundary id and on the
            // same side as the linked signal. This changes the mode label and the waiting counter,
            // not the route found.
            boolean waitsHere = nav.waitingForSignal != null && boundary.getId().equals(nav.waitingForSignal.getFirst()) && nav.waitingForSignal.getSecond() == signalSide;

            if (waitsHere) {
                waitingHere++;
            }

            List<Couple<TrackNode>> livePath = getCurrentPath(nav);
            if (livePath != null) {
                liveReadable++;
                liveEdges += livePath.size();
            }

            // With a null path this gives firstIndex -1 and 0 matches, so the counters stay
            // correct.
            SharedMatch liveMatch = findOutgoingSharedNodeMatch(livePath, boundary.edgeLocation);
            if (pathContainsBoundaryEdge(livePath, boundary.edgeLocation) && navActive && nav.destination != null) {
                double distance = nearestTrainPointDistance(train, graph, boundaryMidpoint);
                if (distance < boundaryTrainDistance) {
                    boundaryTrainDistance = distance;
                    boundaryTrainName = trainName;
                    boundaryDestination = destinationName;
                }
            }

            liveShared += liveMatch.matches;

            debug("Route probe train: name='{}' active={} destination='{}' waitingHere={} currentPath={} liveShared={} liveIndex={} source=CURRENT_PATH", trainName, navActive, destinationName, waitsHere, sizeOf(livePath), liveMatch.matches, liveMatch.firstIndex);

            // Only active navigations are resolved. The mode becomes the prefix of the reported
            // mode, for example "WAITING_A8_SIGNATURE".
            Result resolvedLive = navActive ? resolveRoute(
                    train,
                    graph,
                    boundary.edgeLocation,
                    livePath,
                    liveMatch,
                    waitsHere ? "WAITING" : "CURRENT_PATH",
                    destinationName,
                    automaticRouteLookahead
            ) : null;

            if (resolvedLive != null) {
                double distance = nearestTrainPointDistance(train, graph, boundaryMidpoint);
                // The strict comparison means that at equal distance the earlier candidate is
                // kept.
                if (distance < bestResolvedDistance) {
                    bestResolved = resolvedLive;
                    bestResolvedDistance = distance;
                }
            }
        }

        String summary = "DIAG trains=" + sameGraph + " active=" + active + " livePaths=" + liveReadable + " liveEdges=" + liveEdges + " liveShared=" + liveShared + " repaths=DISABLED waiting=" + waitingHere;

        //A train whose path runs over this boundary and is nearer than every resolved train wins;
        //its destination is reported, but the route stays UNKNOWN.
        if (!boundaryDestination.isBlank() && boundaryTrainDistance < bestResolvedDistance) {
            debug("Route probe selected nearest boundary-path train '{}' at {} blocks", boundaryTrainName, String.format("%.2f", boundaryTrainDistance));
            return new Result(
                    false,
                    summary + " boundaryPath=YES nearest=YES",
                    boundaryTrainName,
                    "",
                    boundaryDestination,
                    "UNKNOWN",
                    List.of()
            );
        }
        if (bestResolved != null) {
            debug("Route probe selected nearest resolved train '{}' at {} blocks from linked signal", bestResolved.trainName(), String.format("%.2f", bestResolvedDistance));
            return bestResolved;
        }
        debug("Route probe unresolved: {}", summary);

        // When no route resolved, a boundary-path train still supplies the train name and
        // destination.
        if (!boundaryDestination.isBlank()) {
            return new Result(
                    false,
                    summary + " boundaryPath=YES",
                    boundaryTrainName,
                    "",
                    boundaryDestination,
                    "UNKNOWN",
                    List.of()
            );
        }

        return Result.unresolved(summary);
    }

    /**
     * firstIndex is the first path step that leaves either boundary node, other than the boundary
     * edge itself, or -1. matches counts such steps, and sharedNode is the boundary node the first
     * one starts from.
     */
    private record SharedMatch(int firstIndex, int matches, TrackNodeLocation sharedNode) {
    }

    /**
     * The edge matches in either direction, since the path is directed but the boundary edge is
     * not.
     */
    private static boolean pathContainsBoundaryEdge(
            List<Couple<TrackNode>> path,
            Couple<TrackNodeLocation> boundaryEdge
    ) {
        if (path == null || boundaryEdge == null) {
            return false;
        }

        TrackNodeLocation a = boundaryEdge.getFirst();
        TrackNodeLocation b = boundaryEdge.getSecond();

        for (Couple<TrackNode> pair : path) {
            TrackNodeLocation from = pair.getFirst().getLocation();
            TrackNodeLocation to = pair.getSecond().getLocation();

            if ((from.equals(a) && to.equals(b))
                    || (from.equals(b) && to.equals(a))) {
                return true;
            }
        }

        return false;
    }

    /**
     * For every active train on the graph, this finds where the current boundary sits in its path.
     * Each candidate signal whose boundary comes strictly later is considered, and the smallest
     * later index over all trains wins, so the result is the next signal along some train's path.
     * Train distance plays no part. Returns null when no train's path places any candidate after
     * the current boundary.
     */
    public static BlockPos findNextLinkedSignal(
            SignalBoundary currentBoundary,
            BlockPos currentSignalPos,
            List<BlockPos> candidates,
            ServerLevel level
    ) {
        if (currentBoundary == null || currentBoundary.edgeLocation == null || candidates == null) {
            return null;
        }

        TrackGraph graph = findOwningGraph(currentBoundary);
        if (graph == null) {
            return null;
        }

        int bestIndex = Integer.MAX_VALUE;
        BlockPos best = null;

        for (Train train : Create.RAILWAYS.trains.values()) {
            if (train.graph != graph || train.navigation == null || !train.navigation.isActive()) {
                continue;
            }

            List<Couple<TrackNode>> path = getCurrentPath(train.navigation);

            int currentIndex = findBoundaryEdgeIndex(path, currentBoundary.edgeLocation);

            if (currentIndex < 0) {
                // If the boundary edge is not a path step, the first step leaving a boundary node
                // stands in for it. One is subtracted so that this leaving step itself counts as
                // after the boundary. Example: firstIndex 3 gives currentIndex 2, so a candidate
                // found at index 3 qualifies.
                SharedMatch shared = findOutgoingSharedNodeMatch(path, currentBoundary.edgeLocation);
                currentIndex = shared.firstIndex - 1;
            }

            // Only -2 lands here, from a missing shared match or a null path. A value of -1 means
            // the train leaves from the boundary at its first step.
            if (currentIndex < -1) {
                continue;
            }

            for (BlockPos candidate : candidates) {
                // Candidates in chunks that are not loaded are skipped, so block entities are read
                // only at loaded positions.
                if (candidate == null || candidate.equals(currentSignalPos) || !level.hasChunkAt(candidate)) {
                    continue;
                }

                if (!(level.getBlockEntity(candidate) instanceof SignalBlockEntity se)) {
                    continue;
                }

                SignalBoundary boundary = se.getSignal();
                if (boundary == null || boundary.edgeLocation == null) {
                    continue;
                }

                int idx = findBoundaryEdgeIndex(path, boundary.edgeLocation);

                if (idx < 0) {
                    // A candidate is placed the same way as the current boundary, just before the
                    // first step leaving its edge. Without a match idx stays -1 and can never pass
                    // the next test.
                    SharedMatch candidateShared = findOutgoingSharedNodeMatch(path, boundary.edgeLocation);
                    if (candidateShared.firstIndex >= 0) {
                        idx = candidateShared.firstIndex - 1;
                    }
                }

                // The candidate must be strictly after the current boundary, and the lowest such
                // index across all trains is kept.
                if (idx > currentIndex && idx < bestIndex) {
                    bestIndex = idx;
                    // An immutable copy is kept, since a BlockPos handed in may be mutable.
                    best = candidate.immutable();
                }
            }
        }

        return best;
    }

    /**
     * side is the boundary side whose signals face a train arriving along the walk. chain is true
     * when that side's signal type is CROSS_SIGNAL. signalPos is one signal block on that side.
     */
    public record StraightSignalTarget(SignalBoundary boundary, BlockPos signalPos, boolean side, boolean chain) {
    }

    /**
     * Follows straight-only trackage from the linked signal to the next signalled block boundary.
     * At a switch without a straight exit the search gives up.
     */
    public static StraightSignalTarget findNextStraightSignal(
            SignalBoundary currentBoundary,
            BlockPos currentSignalPos,
            ServerLevel level
    ) {
        // Starts from the current signal's boundary edge. It needs a known signal side to tell
        // which way along the edge is forward.
        if (currentBoundary == null || currentBoundary.edgeLocation == null || currentSignalPos == null) {
            return null;
        }

        TrackGraph graph = findOwningGraph(currentBoundary);
        if (graph == null) {
            return null;
        }

        Boolean currentSide = getSignalSide(currentBoundary, currentSignalPos);
        if (currentSide == null) {
            return null;
        }

        // The boundary's two node locations are mapped to graph nodes. The node picked by the
        // signal's side is the start and the other is the first target, so travel runs node1 to
        // node2.
        Couple<TrackNode> startNodes = currentBoundary.edgeLocation.map(graph::locateNode);
        TrackNode node1 = startNodes.get(currentSide.booleanValue());
        TrackNode node2 = startNodes.get(!currentSide.booleanValue());
        if (node1 == null || node2 == null) {
            return null;
        }

        TrackEdge startEdge = graph.getConnectionsFrom(node1).get(node2);
        if (startEdge == null) {
            return null;
        }

        // Another signal may lie further along the same edge, past the current boundary's position
        // on it. That one is checked before leaving the edge.
        SignalBoundary immediate = startEdge.getEdgeData().next(EdgePointType.SIGNAL, currentBoundary.getLocationOn(startEdge));
        // The current boundary itself is not a target.
        if (immediate != null && !immediate.getId().equals(currentBoundary.getId())) {
            StraightSignalTarget target = targetFromApproach(immediate, node1);
            if (target != null) {
                return target;
            }
        }

        TrackNode previous = node1;
        TrackNode current = node2;
        TrackEdge incoming = startEdge;
        // Each key names a directed step between two locations. Seeing a key again means the walk
        // has looped, and the method returns null.
        HashSet<String> visited = new HashSet<>();

        // The walk is capped at 256 edges, so a long unsignalled line returns null.
        for (int guard = 0; guard < 256; guard++) {
            String visitKey = previous.getLocation().toString() + "->" + current.getLocation().toString();
            if (!visited.add(visitKey)) {
                return null;
            }

            Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(current);
            if (connections == null || connections.isEmpty()) {
                return null;
            }

            List<Map.Entry<TrackNode, TrackEdge>> outgoing = new ArrayList<>();
            for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
                // Reversing onto the node just left is excluded, and so is any edge the track does
                // not allow continuing onto from the incoming edge.
                if (sameNode(entry.getKey(), previous) || !incoming.canTravelTo(entry.getValue())) {
                    continue;
                }
                outgoing.add(entry);
            }
            if (outgoing.isEmpty()) {
                return null;
            }

            Map.Entry<TrackNode, TrackEdge> selected = null;
            // A lone exit is followed whatever its shape.
            if (outgoing.size() == 1) {
                selected = outgoing.get(0);
            } else {
                //at a switch, only continue along the straight exit.
                for (Map.Entry<TrackNode, TrackEdge> entry : outgoing) {
                    // With several exits, only the one classified STRAIGHT relative to the
                    // incoming node is followed, and the first such exit in map order is taken.
                    if ("STRAIGHT".equals(classifyAtJunction(graph, previous, current, entry.getKey()))) {
                        selected = entry;
                        break;
                    }
                }
                if (selected == null) {
                    return null;
                }
            }

            TrackNode nextNode = selected.getKey();
            TrackEdge edge = selected.getValue();
            // The first signal from the start of the new edge is the nearest one met on it.
            SignalBoundary boundary = edge.getEdgeData().next(EdgePointType.SIGNAL, 0.0D);
            if (boundary != null) {
                // The signal is approached from the node this edge starts at.
                StraightSignalTarget target = targetFromApproach(boundary, current);
                if (target != null) {
                    return target;
                }
            }

            previous = current;
            current = nextNode;
            incoming = edge;
        }

        return null;
    }

    /**
     * Returns null when the facing side has no signal block entities, and the walk then continues
     * past that boundary.
     */
    private static StraightSignalTarget targetFromApproach(SignalBoundary boundary, TrackNode approachNode) {
        if (boundary == null || approachNode == null) {
            return null;
        }
        // The facing side is the opposite of whether the approach node is the boundary's primary
        // node.
        boolean side = !boundary.isPrimary(approachNode);
        Map<BlockPos, Boolean> blocks = boundary.blockEntities.get(side);
        if (blocks == null || blocks.isEmpty()) {
            return null;
        }
        // When several signals share the side, the one the map yields first is used.
        BlockPos pos = blocks.keySet().iterator().next().immutable();
        boolean chain = boundary.types.get(side) == SignalBlock.SignalType.CROSS_SIGNAL;
        return new StraightSignalTarget(boundary, pos, side, chain);
    }

    /**
     * No train is needed here. The method walks the track from the current boundary in both
     * directions and takes the first junction branch of the wanted type that leads to any
     * candidate signal. Of the two directions, the shorter track distance wins, and fromA wins a
     * tie.
     */
    public static BlockPos findNextLinkedSignalByTopology(
            SignalBoundary currentBoundary,
            BlockPos currentSignalPos,
            List<BlockPos> candidates,
            String desiredRouteType,
            ServerLevel level
    ) {
        if (currentBoundary == null || currentBoundary.edgeLocation == null || candidates == null || candidates.isEmpty()) {
            return null;
        }

        // Matching is case-insensitive. Only the three concrete route types are accepted, so
        // "UNKNOWN" or any other value returns null.
        String desired = desiredRouteType == null ? "UNKNOWN" : desiredRouteType.toUpperCase(Locale.ROOT);
        if (!desired.equals("STRAIGHT") && !desired.equals("DIVERGING LEFT") && !desired.equals("DIVERGING RIGHT")) {
            return null;
        }

        TrackGraph graph = findOwningGraph(currentBoundary);
        if (graph == null) {
            return null;
        }

        // Each usable candidate is mapped to its boundary edge, so the walks compare node
        // locations without touching the level again.
        Map<BlockPos, Couple<TrackNodeLocation>> candidateEdges = new HashMap<>();
        for (BlockPos candidate : candidates) {
            if (candidate == null || candidate.equals(currentSignalPos) || !level.hasChunkAt(candidate)) {
                continue;
            }
            if (!(level.getBlockEntity(candidate) instanceof SignalBlockEntity signal)) {
                continue;
            }
            SignalBoundary boundary = signal.getSignal();
            if (boundary != null && boundary.edgeLocation != null) {
                candidateEdges.put(candidate.immutable(), boundary.edgeLocation);
            }
        }
        if (candidateEdges.isEmpty()) {
            return null;
        }

        TrackNode a = graph.locateNode(currentBoundary.edgeLocation.getFirst());
        TrackNode b = graph.locateNode(currentBoundary.edgeLocation.getSecond());
        if (a == null || b == null) {
            return null;
        }

        TopologyCandidate best = null;
        // Both searches are limited to 1024 blocks of track.
        TopologyCandidate fromA = findTopologyCandidate(graph, a, b, candidateEdges, desired, 1024.0D);
        TopologyCandidate fromB = findTopologyCandidate(graph, b, a, candidateEdges, desired, 1024.0D);
        if (fromA != null) {
            best = fromA;
        }
        if (fromB != null && (best == null || fromB.distance < best.distance)) {
            best = fromB;
        }

        if (best != null) {
            debug("Following topology: signal={} desired={} selected={} distance={}m", currentSignalPos, desired, best.pos, String.format("%.1f", best.distance));
            return best.pos;
        }
        return null;
    }

    private record TopologyCandidate(BlockPos pos, double distance) {
    }

    /**
     * One search frontier entry, holding the directed step just taken and the accumulated track
     * distance.
     */
    private record TopologyState(TrackNode previous, TrackNode current, TrackEdge incomingEdge, double distance) {
    }

    /**
     * A directed step keyed by locations, so node objects that are equal only by location dedupe
     * together.
     */
    private record TopologyVisit(TrackNodeLocation previous, TrackNodeLocation current) {
    }

    /**
     * Follows the track while it has a single exit. A candidate lying on one of these edges is
     * returned whatever the desired type. At the first junction only the branches of the desired
     * type are searched, and the best of those is returned even when it is null, so the walk never
     * passes beyond that junction.
     */
    private static TopologyCandidate findTopologyCandidate(
            TrackGraph graph,
            TrackNode previous,
            TrackNode current,
            Map<BlockPos, Couple<TrackNodeLocation>> candidateEdges,
            String desiredRouteType,
            double maxDistance
    ) {
        // Returns null when previous and current are not directly connected.
        TrackEdge incoming = findEdgeTo(graph.getConnectionsFrom(previous), current);
        if (incoming == null) {
            return null;
        }

        double travelled = 0.0D;
        TrackNode prev = previous;
        TrackNode at = current;
        TrackEdge in = incoming;

        // Stops after 256 edges or once travelled exceeds maxDistance.
        for (int guard = 0; guard < 256 && travelled <= maxDistance; guard++) {
            Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(at);
            if (connections == null || connections.isEmpty()) {
                return null;
            }

            List<Map.Entry<TrackNode, TrackEdge>> outgoing = new ArrayList<>();
            for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
                if (sameNode(entry.getKey(), prev) || !in.canTravelTo(entry.getValue())) {
                    continue;
                }
                outgoing.add(entry);
            }
            if (outgoing.isEmpty()) {
                return null;
            }

            if (outgoing.size() == 1) {
                Map.Entry<TrackNode, TrackEdge> only = outgoing.get(0);
                // A candidate's distance counts the full length of the edge it lies on, measured
                // to that edge's far end.
                TopologyCandidate direct = candidateOnEdge(candidateEdges, at, only.getKey(), travelled + only.getValue().getLength());
                if (direct != null) {
                    return direct;
                }
                travelled += only.getValue().getLength();
                prev = at;
                at = only.getKey();
                in = only.getValue();
                continue;
            }

            TopologyCandidate best = null;
            for (Map.Entry<TrackNode, TrackEdge> entry : outgoing) {
                String branchType = classifyAtJunction(graph, prev, at, entry.getKey());
                if (!desiredRouteType.equals(branchType)) {
                    continue;
                }

                // The candidate may lie on the branch's first edge, which the downstream search
                // would never examine.
                TopologyCandidate onFirst = candidateOnEdge(candidateEdges, at, entry.getKey(), travelled + entry.getValue().getLength());
                if (onFirst != null && (best == null || onFirst.distance < best.distance)) {
                    best = onFirst;
                }

                // The downstream search starts with the branch edge already travelled.
                TopologyCandidate downstream = searchBranchForCandidate(graph, at, entry.getKey(), entry.getValue(), candidateEdges, travelled + entry.getValue().getLength(), maxDistance);
                if (downstream != null && (best == null || downstream.distance < best.distance)) {
                    best = downstream;
                }
            }
            return best;
        }
        return null;
    }

    /**
     * A best-first search over directed steps, expanding states in order of track distance. A
     * candidate is returned as soon as an edge reaching it is expanded. Every junction is open
     * here, not only branches of the wanted type. Returns null when nothing lies within
     * maxDistance.
     */
    private static TopologyCandidate searchBranchForCandidate(
            TrackGraph graph,
            TrackNode previous,
            TrackNode current,
            TrackEdge incoming,
            Map<BlockPos, Couple<TrackNodeLocation>> candidateEdges,
            double startingDistance,
            double maxDistance
    ) {
        PriorityQueue<TopologyState> queue = new PriorityQueue<>(Comparator.comparingDouble(TopologyState::distance));
        Map<TopologyVisit, Double> bestDistance = new HashMap<>();
        TopologyState first = new TopologyState(previous, current, incoming, startingDistance);
        queue.add(first);
        bestDistance.put(new TopologyVisit(previous.getLocation(), current.getLocation()), startingDistance);

        while (!queue.isEmpty()) {
            TopologyState state = queue.poll();
            // States queued before a limit was passed are dropped here.
            if (state.distance > maxDistance) {
                continue;
            }
            TopologyVisit visit = new TopologyVisit(state.previous.getLocation(), state.current.getLocation());
            // Outdated queue entries for a step later reached more cheaply are skipped, with a
            // 1e-6 tolerance for rounding.
            if (state.distance > bestDistance.getOrDefault(visit, Double.MAX_VALUE) + 1.0E-6D) {
                continue;
            }

            Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(state.current);
            if (connections == null) {
                continue;
            }
            for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
                TrackNode target = entry.getKey();
                TrackEdge edge = entry.getValue();
                // No reversal onto the previous node and no untravelable transitions.
                if (sameNode(target, state.previous) || !state.incomingEdge.canTravelTo(edge)) {
                    continue;
                }
                double distance = state.distance + edge.getLength();
                if (distance > maxDistance) {
                    continue;
                }

                TopologyCandidate candidate = candidateOnEdge(candidateEdges, state.current, target, distance);
                if (candidate != null) {
                    return candidate;
                }

                TopologyVisit nextVisit = new TopologyVisit(state.current.getLocation(), target.getLocation());
                // A step is queued again only when the new distance improves on the best recorded
                // one.
                if (distance + 1.0E-6D >= bestDistance.getOrDefault(nextVisit, Double.MAX_VALUE)) {
                    continue;
                }
                bestDistance.put(nextVisit, distance);
                queue.add(new TopologyState(state.current, target, edge, distance));
            }
        }
        return null;
    }

    /**
     * The edge matches in either direction. If several candidates share the edge, the first in map
     * iteration order is returned.
     */
    private static TopologyCandidate candidateOnEdge(
            Map<BlockPos, Couple<TrackNodeLocation>> candidates,
            TrackNode from,
            TrackNode to,
            double distance
    ) {
        TrackNodeLocation a = from.getLocation();
        TrackNodeLocation b = to.getLocation();
        for (Map.Entry<BlockPos, Couple<TrackNodeLocation>> entry : candidates.entrySet()) {
            Couple<TrackNodeLocation> edge = entry.getValue();
            if (edge == null) {
                continue;
            }
            TrackNodeLocation x = edge.getFirst();
            TrackNodeLocation y = edge.getSecond();
            if ((a.equals(x) && b.equals(y)) || (a.equals(y) && b.equals(x))) {
                return new TopologyCandidate(entry.getKey(), distance);
            }
        }
        return null;
    }

    /**
     * Returns the first step index that runs along the boundary edge in either direction, or -1
     * when there is none or an argument is null.
     */
    private static int findBoundaryEdgeIndex(
            List<Couple<TrackNode>> path,
            Couple<TrackNodeLocation> boundaryEdge
    ) {
        if (path == null || boundaryEdge == null) {
            return -1;
        }

        TrackNodeLocation a = boundaryEdge.getFirst();
        TrackNodeLocation b = boundaryEdge.getSecond();

        for (int i = 0; i < path.size(); i++) {
            Couple<TrackNode> pair = path.get(i);
            TrackNodeLocation from = pair.getFirst().getLocation();
            TrackNodeLocation to = pair.getSecond().getLocation();

            if ((from.equals(a) && to.equals(b))
                    || (from.equals(b) && to.equals(a))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * boundaryEdge must be non-null when the path is non-empty. Example: boundary A-B and path
     * [X->A, A->B, B->C, C->D]. Step 1 is the boundary edge and is skipped, and step 2 leaves B,
     * giving firstIndex 2, matches 1 and sharedNode B.
     */
    private static SharedMatch findOutgoingSharedNodeMatch(
            List<Couple<TrackNode>> path,
            Couple<TrackNodeLocation> boundaryEdge
    ) {
        if (path == null || path.isEmpty()) {
            return new SharedMatch(-1, 0, null);
        }

        TrackNodeLocation boundaryA = boundaryEdge.getFirst();
        TrackNodeLocation boundaryB = boundaryEdge.getSecond();

        int first = -1;
        int matches = 0;
        TrackNodeLocation firstShared = null;

        for (int i = 0; i < path.size(); i++) {
            Couple<TrackNode> pair = path.get(i);

            TrackNodeLocation from = pair.getFirst().getLocation();
            TrackNodeLocation to = pair.getSecond().getLocation();

            boolean startsAtA = from.equals(boundaryA);
            boolean startsAtB = from.equals(boundaryB);

            // Only steps that start at a boundary node count. A step arriving at it, like X->A,
            // does not.
            if (!startsAtA && !startsAtB) {
                continue;
            }

            // Ignore the boundary edge itself; only edges leaving the boundary count.
            if (startsAtA && to.equals(boundaryB)) {
                continue;
            }

            if (startsAtB && to.equals(boundaryA)) {
                continue;
            }

            matches++;
            if (first < 0) {
                first = i;
                firstShared = from;
            }
        }

        return new SharedMatch(first, matches, firstShared);
    }


    /**
     * Three tiers give a route. First come junction decisions found downstream of the boundary,
     * joined into a signature. Next is the single step after the anchor. Last is the first step
     * leaving a boundary node. Returns null when the boundary is not on the path at all.
     */
    private static Result resolveRoute(
            Train train,
            TrackGraph graph,
            Couple<TrackNodeLocation> boundaryEdge,
            List<Couple<TrackNode>> path,
            SharedMatch match,
            String mode,
            String destinationName,
            double automaticRouteLookahead
    ) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        int boundaryIndex = findBoundaryEdgeIndex(path, boundaryEdge);
        // The anchor is the boundary step itself or, without one, the first step leaving a
        // boundary node.
        int anchorIndex = boundaryIndex >= 0 ? boundaryIndex : match.firstIndex;

        if (anchorIndex < 0) {
            return null;
        }

        // The scan starts after the boundary step, or at the leaving step when the boundary edge
        // is not in the path.
        int scanStart = boundaryIndex >= 0 ? boundaryIndex + 1 : anchorIndex;
        List<Couple<TrackNode>> decisions = new ArrayList<>();
        int firstDecisionIndex = -1;
        double downstreamDistance = 0.0D;
        double lastDecisionDistance = -1.0D;

        for (int i = scanStart; i < path.size(); i++) {
            Couple<TrackNode> candidate = path.get(i);
            if (isBoundaryPair(candidate, boundaryEdge)) {
                continue;
            }

            // Distance is measured to the start of the step being checked, so the step that
            // crosses the lookahead is still examined.
            if (downstreamDistance > automaticRouteLookahead) {
                break;
            }
            // After the first decision the scan stops once more than ROUTE_DECISION_TAIL blocks
            // pass without another one. Example: a decision at 10 blocks, with the next step
            // starting at 43, stops the scan since 33 > 32.
            if (lastDecisionDistance >= 0.0D && (downstreamDistance - lastDecisionDistance) > ROUTE_DECISION_TAIL) {
                break;
            }
            if (isRouteDefiningBranch(graph, path, i)) {
                if (firstDecisionIndex < 0) {
                    firstDecisionIndex = i;
                }
                decisions.add(candidate);
                lastDecisionDistance = downstreamDistance;
            }
            downstreamDistance += pathEdgeLength(graph, candidate);
        }

        // The polyline starts at the same index as the scan and is capped by the same lookahead.
        List<PathPoint> visualPath = buildVisualPath(graph, path, scanStart, boundaryEdge, automaticRouteLookahead);

        // Route decisions found: the joined decision edges form the route key.
        if (!decisions.isEmpty()) {
            String trainName = train.name == null ? train.id.toString() : train.name.getString();
            // Only the first decision is classified, and later ones shape just the key.
            String routeType = classifyPathBranch(graph, path, firstDecisionIndex);
            String routeKey = describeRouteSignature(decisions);

            debug("Route probe SIGNATURE via {}: train='{}' anchorIndex={} decisions={} lookahead={} route={} type={}", mode, trainName, anchorIndex, decisions.size(), String.format("%.0f", automaticRouteLookahead), routeKey, routeType);
            return resolvedWithKey(train, routeKey, mode + "_A8_SIGNATURE", destinationName, routeType, visualPath);
        }

        // With no decisions the step right after the anchor becomes the key. That is the scan
        // start when the boundary edge was found, or the step after the leaving step otherwise.
        int downstreamIndex = anchorIndex + 1;
        if (downstreamIndex >= 0 && downstreamIndex < path.size()) {
            Couple<TrackNode> downstream = path.get(downstreamIndex);

            if (!isBoundaryPair(downstream, boundaryEdge)) {
                String trainName = train.name == null ? train.id.toString() : train.name.getString();
                debug("Route probe DOWNSTREAM FALLBACK via {}: train='{}' anchorIndex={} pathIndex={} route={}", mode, trainName, anchorIndex, downstreamIndex, describePair(downstream));
                return resolvedWithKey(train, describePair(downstream), mode + "_A8_DOWNSTREAM", destinationName, classifyPathBranch(graph, path, downstreamIndex), visualPath);
            }
        }

        if (match.firstIndex >= 0 && match.firstIndex < path.size()) {
            Couple<TrackNode> fallback = path.get(match.firstIndex);
            String trainName = train.name == null ? train.id.toString() : train.name.getString();
            debug("Route probe FINAL FALLBACK via {}: train='{}' pathIndex={} route={}", mode, trainName, match.firstIndex, describePair(fallback));
            // This tier classifies relative to the boundary edge, so the leaving step must start
            // at one of the boundary's nodes.
            return resolvedWithKey(train, describePair(fallback), mode + "_A7_FALLBACK", destinationName, classifyRoute(graph, boundaryEdge, fallback), visualPath);
        }

        return null;
    }

    /**
     * Samples world positions along each path step until maxDistance blocks, with at most 256
     * points. A curved edge gets one sample per segment, clamped to 2..32, and a straight edge
     * gets its two ends. The step that crosses maxDistance is cut at the matching fraction. A step
     * with no graph edge is drawn as a straight line between its node locations.
     */
    private static List<PathPoint> buildVisualPath(TrackGraph graph, List<Couple<TrackNode>> path, int startIndex, Couple<TrackNodeLocation> boundaryEdge, double maxDistance) {
        if (path == null || path.isEmpty() || startIndex < 0 || startIndex >= path.size()) {
            return List.of();
        }

        List<PathPoint> points = new ArrayList<>();
        double distance = 0.0D;

        for (int i = startIndex; i < path.size() && points.size() < 256; i++) {
            Couple<TrackNode> pair = path.get(i);
            if (isBoundaryPair(pair, boundaryEdge)) {
                continue;
            }
            if (distance >= maxDistance) {
                break;
            }

            TrackNode fromNode = graph == null ? null : graph.locateNode(pair.getFirst().getLocation());
            TrackNode toNode = graph == null ? null : graph.locateNode(pair.getSecond().getLocation());
            TrackEdge edge = fromNode != null && toNode != null ? findEdgeTo(graph.getConnectionsFrom(fromNode), toNode) : null;
            double length = edge != null ? edge.getLength() : pathEdgeLength(graph, pair);
            double remaining = Math.max(0.0D, maxDistance - distance);
            // maxF is the fraction of this edge that still fits. Example: length 20 with 5 blocks
            // left gives 0.25, and a zero-length edge counts as whole.
            double maxF = length <= 1.0E-6D ? 1.0D : Math.min(1.0D, remaining / length);

            if (edge != null) {
                int samples = edge.isTurn() ? Math.max(2, Math.min(32, edge.getTurn().getSegmentCount())) : 1;
                // Example: a turn with 8 segments and maxF 0.25 gives endSample 2, sampled at f =
                // 0, 0.125 and 0.25. A straight edge with maxF 1 samples f = 0 and 1.
                int endSample = Math.max(1, (int) Math.ceil(samples * maxF));
                for (int sample = 0; sample <= endSample && points.size() < 256; sample++) {
                    double f = Math.min(maxF, sample / (double) samples);
                    Vec3 pos = edge.getPosition(graph, f);
                    addVisualPoint(points, pos);
                    if (f >= maxF - 1.0E-6D) {
                        break;
                    }
                }
            } else {
                Vec3 from = pair.getFirst().getLocation().getLocation();
                Vec3 to = pair.getSecond().getLocation().getLocation();
                addVisualPoint(points, from);
                Vec3 clipped = from.lerp(to, maxF);
                addVisualPoint(points, clipped);
            }

            distance += length * maxF;
            // A clipped edge means the distance budget is used up.
            if (maxF < 1.0D) {
                break;
            }
        }

        return List.copyOf(points);
    }

    /**
     * Skips a point within 1e-4 of the last one on every axis, so the shared end of consecutive
     * edges appears once.
     */
    private static void addVisualPoint(List<PathPoint> points, Vec3 point) {
        if (point == null) {
            return;
        }
        if (!points.isEmpty()) {
            PathPoint last = points.get(points.size() - 1);
            if (Math.abs(last.x - point.x) <= 1.0E-4D && Math.abs(last.y - point.y) <= 1.0E-4D && Math.abs(last.z - point.z) <= 1.0E-4D) {
                return;
            }
        }
        points.add(new PathPoint(point.x, point.y, point.z));
    }

    /**
     * Uses the graph edge's track length when the edge exists, and otherwise the straight-line
     * distance between the node locations. Null input gives 0.
     */
    private static double pathEdgeLength(TrackGraph graph, Couple<TrackNode> pair) {
        if (graph == null || pair == null) {
            return 0.0D;
        }
        TrackNode from = graph.locateNode(pair.getFirst().getLocation());
        TrackNode to = graph.locateNode(pair.getSecond().getLocation());
        if (from != null && to != null) {
            TrackEdge edge = findEdgeTo(graph.getConnectionsFrom(from), to);
            if (edge != null) {
                return edge.getLength();
            }
        }
        Vec3 a = pair.getFirst().getLocation().getLocation();
        Vec3 b = pair.getSecond().getLocation().getLocation();
        return a.distanceTo(b);
    }

    /**
     * Decisions are joined in path order with " | ", so the same route yields the same key.
     */
    private static String describeRouteSignature(List<Couple<TrackNode>> decisions) {
        StringBuilder out = new StringBuilder();
        for (Couple<TrackNode> decision : decisions) {
            if (out.length() > 0) {
                out.append(" | ");
            }
            out.append(describePair(decision));
        }
        return out.toString();
    }

    /**
     * True when the step runs along the boundary edge in either direction.
     */
    private static boolean isBoundaryPair(
            Couple<TrackNode> pair,
            Couple<TrackNodeLocation> boundaryEdge
    ) {
        if (pair == null || boundaryEdge == null) {
            return false;
        }

        TrackNodeLocation from = pair.getFirst().getLocation();
        TrackNodeLocation to = pair.getSecond().getLocation();
        TrackNodeLocation a = boundaryEdge.getFirst();
        TrackNodeLocation b = boundaryEdge.getSecond();

        return (from.equals(a) && to.equals(b))
                || (from.equals(b) && to.equals(a));
    }

    /**
     * A step is a decision when its start node offers the train more than one travelable exit.
     * When the previous step leads into the node, that step fixes the incoming branch. Otherwise
     * any other neighbour that could be the incoming branch is tried.
     */
    private static boolean isRouteDefiningBranch(
            TrackGraph graph,
            List<Couple<TrackNode>> path,
            int index
    ) {
        if (graph == null || path == null || index < 0 || index >= path.size()) {
            return false;
        }

        Couple<TrackNode> selectedPair = path.get(index);
        TrackNode junction = graph.locateNode(selectedPair.getFirst().getLocation());
        TrackNode selectedTarget = graph.locateNode(selectedPair.getSecond().getLocation());
        if (junction == null || selectedTarget == null) {
            return false;
        }

        Map<TrackNode, TrackEdge> atJunction = graph.getConnectionsFrom(junction);
        TrackEdge selectedEdge = findEdgeTo(atJunction, selectedTarget);
        if (atJunction == null || selectedEdge == null) {
            return false;
        }

        // Only exits travelable from the known incoming branch count.
        TrackNode knownIncoming = contiguousIncomingNode(graph, path, index, junction);
        if (knownIncoming != null) {
            //Only exits travelable from the known incoming branch count.
            return travelableContinuationCount(graph, junction, knownIncoming, selectedEdge) > 1;
        }

        // No contiguous incoming edge: true if any other neighbour, taken as the incoming branch,
        // offers several travelable exits including the selected one.
        for (TrackNode possibleIncoming : atJunction.keySet()) {
            // The selected target cannot also be the incoming branch.
            if (sameNode(possibleIncoming, selectedTarget)) {
                continue;
            }
            if (travelableContinuationCount(graph, junction, possibleIncoming, selectedEdge) > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the previous step's start node, but only when that step ends at this junction. A gap
     * in the path or index 0 gives null.
     */
    private static TrackNode contiguousIncomingNode(TrackGraph graph, List<Couple<TrackNode>> path, int index, TrackNode junction) {
        if (index <= 0) {
            return null;
        }
        Couple<TrackNode> previous = path.get(index - 1);
        if (!previous.getSecond().getLocation().equals(junction.getLocation())) {
            return null;
        }
        return graph.locateNode(previous.getFirst().getLocation());
    }

    /**
     * Counts the exits from the junction that are travelable from the incoming edge, the selected
     * exit included. Returns 0 when the selected exit itself is not reachable. Example: entering a
     * Y-switch from its trunk gives 2, and entering from one leg gives 1.
     */
    private static int travelableContinuationCount(TrackGraph graph, TrackNode junction, TrackNode incomingNode, TrackEdge selectedEdge) {
        if (graph == null || junction == null || incomingNode == null || selectedEdge == null) {
            return 0;
        }

        Map<TrackNode, TrackEdge> incomingConnections = graph.getConnectionsFrom(incomingNode);
        Map<TrackNode, TrackEdge> atJunction = graph.getConnectionsFrom(junction);
        TrackEdge incomingEdge = findEdgeTo(incomingConnections, junction);
        if (incomingEdge == null || atJunction == null || !incomingEdge.canTravelTo(selectedEdge)) {
            return 0;
        }

        int count = 0;
        for (Map.Entry<TrackNode, TrackEdge> entry : atJunction.entrySet()) {
            if (sameNode(entry.getKey(), incomingNode)) {
                continue;
            }
            if (!incomingEdge.canTravelTo(entry.getValue())) {
                continue;
            }
            count++;
        }
        return count;
    }


    /**
     * Needs a contiguous incoming step to know the direction of travel, and otherwise returns
     * UNKNOWN.
     */
    private static String classifyPathBranch(
            TrackGraph graph,
            List<Couple<TrackNode>> path,
            int index
    ) {
        if (graph == null || path == null || index < 0 || index >= path.size()) {
            return "UNKNOWN";
        }

        Couple<TrackNode> selectedPair = path.get(index);
        TrackNode junction = graph.locateNode(selectedPair.getFirst().getLocation());
        TrackNode selectedTarget = graph.locateNode(selectedPair.getSecond().getLocation());

        if (junction == null || selectedTarget == null) {
            return "UNKNOWN";
        }

        TrackNode incoming = contiguousIncomingNode(graph, path, index, junction);
        if (incoming == null) {
            return "UNKNOWN";
        }

        return classifyAtJunction(graph, incoming, junction, selectedTarget);
    }

    private static void logTargetPathIfChanged(
            Train train,
            String destinationName,
            SignalBoundary boundary,
            BlockPos linkedSignalPos,
            String source,
            List<Couple<TrackNode>> path,
            SharedMatch match
    ) {
        if (!isTargetDestination(destinationName)) {
            return;
        }

        String trainName = train.name == null ? train.id.toString() : train.name.getString();
        StringBuilder signature = new StringBuilder();
        signature.append("matches=").append(match.matches)
                .append(";firstIndex=").append(match.firstIndex)
                .append(";shared=").append(match.sharedNode == null ? "NONE" : describe(match.sharedNode))
                .append(";path=");
        if (path == null) {
            signature.append("NULL");
        } else {
            for (int i = 0; i < path.size(); i++) {
                signature.append(i).append(':').append(describePair(path.get(i))).append('|');
            }
        }

        String stateKey = boundary.getId() + "|" + train.id + "|" + destinationName + "|" + source;
        String state = signature.toString();
        if (state.equals(loggedPathStates.put(stateKey, state))) {
            return;
        }

        if (CommonConfig.signalDebug()) {
            CreateSignallingAdditions.LOGGER.info(
                    "Route probe PATH: signal={} boundary={} train='{}' destination='{}' source={} pathSize={} shared={} firstIndex={} sharedBoundaryNode={}",
                    linkedSignalPos,
                    boundary.getId(),
                    trainName,
                    destinationName,
                    source,
                    sizeOf(path),
                    match.matches,
                    match.firstIndex,
                    match.sharedNode == null ? "NONE" : describe(match.sharedNode)
            );
        }

        if (path == null) {
            if (CommonConfig.signalDebug()) {
                CreateSignallingAdditions.LOGGER.info("Route probe PATH: train='{}' destination='{}' source={} path=NULL", trainName, destinationName, source);
            }
            return;
        }
        if (path.isEmpty()) {
            if (CommonConfig.signalDebug()) {
                CreateSignallingAdditions.LOGGER.info("Route probe PATH: train='{}' destination='{}' source={} path=EMPTY", trainName, destinationName, source);
            }
            return;
        }

        for (int i = 0; i < path.size(); i++) {
            if (CommonConfig.signalDebug()) {
                CreateSignallingAdditions.LOGGER.info(
                        "Route probe PATH: train='{}' destination='{}' source={} edge[{}]={}",
                        trainName,
                        destinationName,
                        source,
                        i,
                        describePair(path.get(i))
                );
            }
        }
    }

    private static boolean isTargetDestination(String destinationName) {
        return "DaM P2S 2C".equals(destinationName) || "DaM P3 2C".equals(destinationName);
    }

    private static void logPathGeometry(
            String trainName,
            String label,
            List<Couple<TrackNode>> path
    ) {
        if (path == null) {
            debug("Route probe geometry: train='{}' {} path=NULL", trainName, label);
            return;
        }
        if (path.isEmpty()) {
            debug("Route probe geometry: train='{}' {} path=EMPTY", trainName, label);
            return;
        }

        debug(
                "Route probe geometry: train='{}' {} edges={} first={} last={}",
                trainName,
                label,
                path.size(),
                describePair(path.get(0)),
                describePair(path.get(path.size() - 1))
        );

        for (int i = 0; i < path.size(); i++) {
            Couple<TrackNode> pair = path.get(i);
            debug(
                    "Route probe geometry: train='{}' {} edge[{}]={}",
                    trainName,
                    label,
                    i,
                    describePair(pair)
            );
        }
    }

    /**
     * Null gives -1 so that logs tell a missing path from an empty one.
     */
    private static int sizeOf(List<?> list) {
        return list == null ? -1 : list.size();
    }

    /**
     * Applies only when some carriage point is within 128 blocks of either boundary node. Both
     * directions across the boundary are tried, and a choice counts only at a real junction with
     * more than one exit. When both qualify, the direction whose junction is nearer the train
     * wins, and choiceA wins a tie.
     */
    private static Result resolveManualSteer(
            Train train,
            TrackGraph graph,
            Couple<TrackNodeLocation> boundaryEdge,
            String destinationName
    ) {
        TrackNode a = graph.locateNode(boundaryEdge.getFirst());
        TrackNode b = graph.locateNode(boundaryEdge.getSecond());
        if (a == null || b == null) {
            return null;
        }

        double distanceA = nearestTrainPointDistance(train, graph, boundaryEdge.getFirst().getLocation());
        double distanceB = nearestTrainPointDistance(train, graph, boundaryEdge.getSecond().getLocation());
        if (Math.min(distanceA, distanceB) > 128.0D) {
            return null;
        }

        // choiceA enters junction a from b, so its relevant distance is distanceA, and choiceB is
        // the reverse.
        ManualChoice choiceA = chooseManualOutgoing(graph, b, a, train.manualSteer);
        ManualChoice choiceB = chooseManualOutgoing(graph, a, b, train.manualSteer);
        ManualChoice choice = null;
        if (choiceA != null && choiceA.candidateCount > 1) {
            choice = choiceA;
        }
        if (choiceB != null && choiceB.candidateCount > 1) {
            if (choice == null || distanceB < distanceA) {
                choice = choiceB;
            }
        }
        if (choice == null) {
            return null;
        }

        String trainName = train.name == null ? train.id.toString() : train.name.getString();
        Couple<TrackNode> routeEdge = Couple.create(choice.junction, choice.target);
        debug("Route probe MANUAL: train='{}' steer={} nearby={}m candidates={} route={}", trainName, train.manualSteer, String.format("%.1f", Math.min(distanceA, distanceB)), choice.candidateCount, describePair(routeEdge));
        // The result's polyline is just the two nodes of the chosen edge.
        return resolved(train, routeEdge, "MANUAL_" + train.manualSteer.name(), destinationName, classifyRoute(graph, boundaryEdge, routeEdge));
    }

    private record ManualChoice(TrackNode junction, TrackNode target, int candidateCount) {
    }

    /**
     * The normal is the cross product of the incoming direction and the junction's normal, so it
     * points to one side of travel. LEFT aims for a dot product of -1 and any other steer for +1.
     * The exit whose lateral dot lies closest to that aim is chosen, and candidateCount counts the
     * travelable exits.
     */
    private static ManualChoice chooseManualOutgoing(
            TrackGraph graph,
            TrackNode incomingNode,
            TrackNode junction,
            TravellingPoint.SteerDirection steer
    ) {
        TrackEdge incomingEdge = graph.getConnectionsFrom(incomingNode).get(junction);
        if (incomingEdge == null) {
            return null;
        }
        Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(junction);
        if (connections == null || connections.isEmpty()) {
            return null;
        }

        Vec3 trajectory = incomingEdge.getDirection(false);
        Vec3 normal = trajectory.cross(junction.getNormal());
        double targetDot = steer == TravellingPoint.SteerDirection.LEFT ? -1.0D : 1.0D;
        double closest = Double.MAX_VALUE;
        TrackNode best = null;
        int candidates = 0;

        for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
            TrackNode target = entry.getKey();
            TrackEdge outgoing = entry.getValue();
            if (target == incomingNode || !incomingEdge.canTravelTo(outgoing)) {
                continue;
            }
            candidates++;
            Vec3 entryTrajectory = outgoing.getDirection(true);
            double dot = normal.dot(entryTrajectory);
            double diff = Math.abs(targetDot - dot);
            // Only a strictly worse exit is skipped, so among equal matches the last in map order
            // wins.
            if (diff > closest) {
                continue;
            }
            closest = diff;
            best = target;
        }

        return best == null ? null : new ManualChoice(junction, best, candidates);
    }

    private static Vec3 boundaryMidpoint(Couple<TrackNodeLocation> edge) {
        Vec3 a = edge.getFirst().getLocation();
        Vec3 b = edge.getSecond().getLocation();
        return a.add(b).scale(0.5D);
    }

    /**
     * Takes the minimum over the leading and trailing points of every carriage. A train without
     * carriages gives Double.MAX_VALUE and never wins a comparison.
     */
    private static double nearestTrainPointDistance(Train train, TrackGraph graph, Vec3 target) {
        double nearest = Double.MAX_VALUE;
        for (Carriage carriage : train.carriages) {
            nearest = Math.min(nearest, travellingPointDistance(carriage.getLeadingPoint(), graph, target));
            nearest = Math.min(nearest, travellingPointDistance(carriage.getTrailingPoint(), graph, target));
        }
        return nearest;
    }

    private static double travellingPointDistance(TravellingPoint point, TrackGraph graph, Vec3 target) {
        if (point == null || point.edge == null) {
            return Double.MAX_VALUE;
        }
        double length = point.edge.getLength();
        // The point's position along its edge becomes a 0..1 fraction. Example: position 5 on a
        // 20-block edge gives 0.25, and a zero-length edge uses the start.
        double t = length == 0.0D ? 0.0D : point.position / length;
        Vec3 pos = point.edge.getPosition(graph, t);
        return pos.distanceTo(target);
    }

    private static TrackGraph findOwningGraph(SignalBoundary boundary) {
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            SignalBoundary found = graph.getPoint(
                    EdgePointType.SIGNAL,
                    boundary.getId()
            );

            if (found != null) {
                return graph;
            }
        }

        return null;
    }

    private static Boolean getSignalSide(
            SignalBoundary boundary,
            BlockPos signalPos
    ) {
        if (signalPos == null) {
            return null;
        }

        // The first side is checked first, so a position registered on both sides reports true.
        if (boundary.blockEntities.getFirst().containsKey(signalPos)) {
            return true;
        }

        if (boundary.blockEntities.getSecond().containsKey(signalPos)) {
            return false;
        }

        return null;
    }

    /**
     * The route edge must start at one of the boundary's nodes. The boundary's other node is then
     * taken as the incoming node for classification, and otherwise the type is UNKNOWN.
     */
    private static String classifyRoute(
            TrackGraph graph,
            Couple<TrackNodeLocation> boundaryEdge,
            Couple<TrackNode> routeEdge
    ) {
        if (graph == null || boundaryEdge == null || routeEdge == null) {
            return "UNKNOWN";
        }

        TrackNode boundaryA = graph.locateNode(boundaryEdge.getFirst());
        TrackNode boundaryB = graph.locateNode(boundaryEdge.getSecond());
        if (boundaryA == null || boundaryB == null) {
            return "UNKNOWN";
        }

        TrackNode routeJunction = routeEdge.getFirst();
        TrackNode selectedTarget = routeEdge.getSecond();
        TrackNode junction;
        TrackNode incomingNode;

        if (sameNode(routeJunction, boundaryA)) {
            junction = boundaryA;
            incomingNode = boundaryB;
        } else if (sameNode(routeJunction, boundaryB)) {
            junction = boundaryB;
            incomingNode = boundaryA;
        } else {
            return "UNKNOWN";
        }

        return classifyAtJunction(graph, incomingNode, junction, selectedTarget);
    }

    /**
     * Projects each travelable exit onto the sideways normal of the incoming direction. The exit
     * with the smallest absolute lateral component counts as straight. The selected exit is
     * STRAIGHT when it is within 1e-4 of that minimum, and otherwise its sign gives the side.
     * Example: exits with dots 0.0 and 0.7 give STRAIGHT and DIVERGING RIGHT. A single exit is
     * always STRAIGHT, and two exits mirrored at equal angles both count as STRAIGHT.
     */
    private static String classifyAtJunction(
            TrackGraph graph,
            TrackNode incomingNode,
            TrackNode junction,
            TrackNode selectedTarget
    ) {
        Map<TrackNode, TrackEdge> incomingConnections = graph.getConnectionsFrom(incomingNode);
        Map<TrackNode, TrackEdge> atJunction = graph.getConnectionsFrom(junction);
        if (incomingConnections == null || atJunction == null || atJunction.isEmpty()) {
            return "UNKNOWN";
        }

        TrackEdge incomingEdge = findEdgeTo(incomingConnections, junction);
        TrackEdge selectedEdge = findEdgeTo(atJunction, selectedTarget);
        if (incomingEdge == null || selectedEdge == null || !incomingEdge.canTravelTo(selectedEdge)) {
            return "UNKNOWN";
        }

        Vec3 trajectory = incomingEdge.getDirection(false);
        Vec3 normal = trajectory.cross(junction.getNormal());
        double selectedDot = normal.dot(selectedEdge.getDirection(true));
        double straightAbsDot = Double.MAX_VALUE;
        int candidates = 0;

        for (Map.Entry<TrackNode, TrackEdge> entry : atJunction.entrySet()) {
            TrackNode target = entry.getKey();
            if (sameNode(target, incomingNode)) {
                continue;
            }
            TrackEdge outgoing = entry.getValue();
            if (!incomingEdge.canTravelTo(outgoing)) {
                continue;
            }
            candidates++;
            double dot = normal.dot(outgoing.getDirection(true));
            straightAbsDot = Math.min(straightAbsDot, Math.abs(dot));
        }

        if (candidates == 0 || straightAbsDot == Double.MAX_VALUE) {
            return "UNKNOWN";
        }
        if (Math.abs(selectedDot) <= straightAbsDot + 1.0E-4D) {
            return "STRAIGHT";
        }

        /*
           Side relative to the incoming direction:
           negative -> left, positive -> right.
        */
        return selectedDot < 0.0D ? "DIVERGING LEFT" : "DIVERGING RIGHT";
    }

    /**
     * Nodes count as the same when identical or at equal locations.
     */
    private static boolean sameNode(TrackNode a, TrackNode b) {
        return a == b || (a != null && b != null && a.getLocation().equals(b.getLocation()));
    }

    /**
     * Direct map lookup first, then a scan by location, for a node object equal in location but
     * not the map's own key.
     */
    private static TrackEdge findEdgeTo(Map<TrackNode, TrackEdge> connections, TrackNode target) {
        if (connections == null || target == null) {
            return null;
        }
        TrackEdge direct = connections.get(target);
        if (direct != null) {
            return direct;
        }
        for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
            if (sameNode(entry.getKey(), target)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Uses the edge as both key and two-point polyline.
     */
    private static Result resolved(Train train, Couple<TrackNode> routeEdge, String mode, String destinationName, String routeType) {
        Vec3 from = routeEdge.getFirst().getLocation().getLocation();
        Vec3 to = routeEdge.getSecond().getLocation().getLocation();
        return resolvedWithKey(train, describePair(routeEdge), mode, destinationName, routeType, List.of(new PathPoint(from.x, from.y, from.z), new PathPoint(to.x, to.y, to.z)));
    }

    private static Result resolvedWithKey(Train train, String routeKey, String mode, String destinationName, String routeType) {
        return resolvedWithKey(train, routeKey, mode, destinationName, routeType, List.of());
    }

    /**
     * The summary reads "FOUND mode | train | key | type". Unnamed trains fall back to their id
     * here too.
     */
    private static Result resolvedWithKey(Train train, String routeKey, String mode, String destinationName, String routeType, List<PathPoint> visualPath) {
        String trainName = train.name == null ? train.id.toString() : train.name.getString();
        return new Result(true, "FOUND " + mode + " | " + trainName + " | " + routeKey + " | " + routeType, trainName, routeKey, destinationName, routeType, visualPath);
    }

    /**
     * The arrow marks a directed path step, and the two-way arrow in describeEdge marks the
     * unordered boundary edge.
     */
    private static String describePair(Couple<TrackNode> pair) {
        return describe(pair.getFirst().getLocation()) + " -> " + describe(pair.getSecond().getLocation());
    }

    private static String describeEdge(Couple<TrackNodeLocation> edge) {
        return describe(edge.getFirst()) + " <-> " + describe(edge.getSecond());
    }

    /**
     * Coordinates use one decimal place with the default locale.
     */
    private static String describe(TrackNodeLocation location) {
        Vec3 p = location.getLocation();
        return String.format("%.1f,%.1f,%.1f", p.x, p.y, p.z);
    }

    /**
     * Among active trains whose path runs over the boundary edge or leaves from one of its nodes,
     * returns the one whose nearest carriage point is closest in a straight line to the boundary
     * midpoint. Returns null when none qualifies.
     */
    public static Train findApproachingTrain(SignalBoundary boundary, BlockPos linkedSignalPos) {
        if (boundary == null || boundary.edgeLocation == null) {
            return null;
        }

        TrackGraph graph = findOwningGraph(boundary);
        if (graph == null) {
            return null;
        }

        Vec3 midpoint = boundaryMidpoint(boundary.edgeLocation);
        Train best = null;
        double bestDistance = Double.MAX_VALUE;

        for (Train train : Create.RAILWAYS.trains.values()) {
            if (train == null || train.graph != graph || train.navigation == null || !train.navigation.isActive()) {
                continue;
            }

            List<Couple<TrackNode>> path = getCurrentPath(train.navigation);
            boolean reaches = pathContainsBoundaryEdge(path, boundary.edgeLocation) || findOutgoingSharedNodeMatch(path, boundary.edgeLocation).matches > 0;
            if (!reaches) {
                continue;
            }

            double distance = nearestTrainPointDistance(train, graph, midpoint);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = train;
            }
        }

        return best;
    }

    /**
     * Output needs the signal debug config switch and also a logger configured to show debug
     * level.
     */
    private static void debug(String message, Object... args) {
        if (CommonConfig.signalDebug()) {
            CreateSignallingAdditions.LOGGER.debug(message, args);
        }
    }
}
