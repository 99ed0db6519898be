// Stand-in for Create's TravellingPoint: a point running along the track graph, on an edge from
// node1 to node2 at a distance from node1. It travels forward edge by edge, asking a selector
// which way to go at every node.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.createmod.catnip.data.Pair;
import net.minecraft.world.phys.Vec3;

public class TravellingPoint {
    public TrackNode node1;
    public TrackNode node2;
    public TrackEdge edge;
    public double position;
    public boolean upsideDown;

    public TravellingPoint(TrackNode node1, TrackNode node2, TrackEdge edge, double position, boolean upsideDown) {
        this.node1 = node1;
        this.node2 = node2;
        this.edge = edge;
        this.position = position;
        this.upsideDown = upsideDown;
    }

    public Vec3 getPosition(TrackGraph graph) {
        return getPositionWithOffset(graph, 0, false);
    }

    public Vec3 getPositionWithOffset(TrackGraph graph, double offset, boolean flipUpsideDown) {
        double length = edge.getLength();
        double at = Math.max(0, Math.min(length, position + offset));
        return edge.getPosition(graph, length == 0 ? 0 : at / length);
    }

    /**
     * A selector that takes the branch whose entry runs most to the steered side (LEFT, RIGHT, or
     * straight on for NONE) of the travel direction, judged against upNormal; ties go to the
     * straightest branch.
     */
    public ITrackSelector steer(SteerDirection direction, Vec3 upNormal) {
        return (graph, pair) -> {
            Vec3 trajectory = edge.getDirection(false);
            Vec3 normal = trajectory.cross(upNormal);
            Map.Entry<TrackNode, TrackEdge> best = null;
            double bestDiff = Double.MAX_VALUE;
            double bestStraight = -Double.MAX_VALUE;
            for (Map.Entry<TrackNode, TrackEdge> option : pair.getSecond()) {
                Vec3 entry = option.getValue().getDirection(true);
                double diff = Math.abs(direction.targetDot - normal.dot(entry));
                double straight = trajectory.dot(entry);
                if (diff < bestDiff - 1.0E-6 || Math.abs(diff - bestDiff) <= 1.0E-6 && straight > bestStraight) {
                    best = option;
                    bestDiff = diff;
                    bestStraight = straight;
                }
            }
            return best;
        };
    }

    /**
     * Moves forward by distance and returns how far it went: less when the track ends or the
     * selector gives no way on.
     */
    public double travel(TrackGraph graph, double distance, ITrackSelector selector) {
        double moved = 0;
        double remaining = distance;
        while (remaining > 0) {
            double room = edge.getLength() - position;
            if (remaining <= room) {
                position += remaining;
                return moved + remaining;
            }
            moved += room;
            remaining -= room;
            position = edge.getLength();
            List<Map.Entry<TrackNode, TrackEdge>> options = new ArrayList<>();
            Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(node2);
            if (connections != null)
                for (Map.Entry<TrackNode, TrackEdge> e : connections.entrySet())
                    if (e.getKey() != node1 && edge.canTravelTo(e.getValue()))
                        options.add(e);
            if (options.isEmpty())
                return moved;
            Map.Entry<TrackNode, TrackEdge> chosen = selector == null ? options.get(0) : selector.apply(graph, Pair.of(true, options));
            if (chosen == null)
                return moved;
            node1 = node2;
            node2 = chosen.getKey();
            edge = chosen.getValue();
            position = 0;
        }
        return moved;
    }

    public enum SteerDirection {
        NONE(0), LEFT(-1), RIGHT(1);

        final double targetDot;

        SteerDirection(double targetDot) {
            this.targetDot = targetDot;
        }
    }

    /** Picks the way on at a node from the options, given whether the point runs forward. */
    public interface ITrackSelector
        extends BiFunction<TrackGraph, Pair<Boolean, List<Map.Entry<TrackNode, TrackEdge>>>, Map.Entry<TrackNode, TrackEdge>> {
    }
}
