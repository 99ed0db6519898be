// Stand-in for Create's TrackGraph: a track network held as plain data, its nodes, the edges
// between them in both directions, and the points placed on those edges.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.BezierConnection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrackGraph {
    public final UUID id;
    private final Map<TrackNodeLocation, TrackNode> nodes = new LinkedHashMap<>();
    private final Map<TrackNode, Map<TrackNode, TrackEdge>> connections = new LinkedHashMap<>();
    private final Map<UUID, TrackEdgePoint> points = new LinkedHashMap<>();

    public TrackGraph(UUID id) {
        this.id = id;
    }

    public TrackNode locateNode(TrackNodeLocation location) {
        return nodes.get(location);
    }

    public Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) {
        return node == null ? null : connections.getOrDefault(node, Map.of());
    }

    public TrackEdge getConnection(Couple<TrackNode> pair) {
        Map<TrackNode, TrackEdge> from = getConnectionsFrom(pair.getFirst());
        return from == null ? null : from.get(pair.getSecond());
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> T getPoint(EdgePointType<T> type, UUID id) {
        TrackEdgePoint point = points.get(id);
        return point != null && point.getType() == type ? (T) point : null;
    }

    /** Adds a node with an upward normal at the location. */
    public TrackNode addNode(Vec3 location, ResourceKey<Level> dimension) {
        TrackNodeLocation key = new TrackNodeLocation(location, dimension);
        return nodes.computeIfAbsent(key, k -> new TrackNode(k, new Vec3(0, 1, 0)));
    }

    /** Joins two nodes with track both ways; a curve runs from a to b (and reversed from b to a). */
    public void connect(TrackNode a, TrackNode b, BezierConnection turn) {
        connections.computeIfAbsent(a, n -> new LinkedHashMap<>()).put(b, new TrackEdge(a, b, turn));
        connections.computeIfAbsent(b, n -> new LinkedHashMap<>()).put(a, new TrackEdge(b, a, turn == null ? null : turn.secondary()));
    }

    /** Places a point on the edge between its two node locations, seen from both directions. */
    public void addPoint(TrackEdgePoint point) {
        TrackNode a = locateNode(point.edgeLocation.getFirst());
        TrackNode b = locateNode(point.edgeLocation.getSecond());
        points.put(point.getId(), point);
        getConnectionsFrom(a).get(b).getEdgeData().getPoints().add(point);
        getConnectionsFrom(b).get(a).getEdgeData().getPoints().add(point);
    }
}
