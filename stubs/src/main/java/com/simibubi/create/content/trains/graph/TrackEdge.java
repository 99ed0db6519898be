// Stand-in for Create's TrackEdge: a directed piece of track from node1 to node2, straight or a
// curve, with the points on it.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.track.BezierConnection;

import net.minecraft.world.phys.Vec3;

public class TrackEdge {
    public final TrackNode node1;
    public final TrackNode node2;
    private final BezierConnection turn;
    private final EdgeData edgeData = new EdgeData(this);

    public TrackEdge(TrackNode node1, TrackNode node2, BezierConnection turn) {
        this.node1 = node1;
        this.node2 = node2;
        this.turn = turn;
    }

    public boolean isTurn() {
        return turn != null;
    }

    public BezierConnection getTurn() {
        return turn;
    }

    public EdgeData getEdgeData() {
        return edgeData;
    }

    public double getLength() {
        return isTurn() ? turn.getLength() : node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation());
    }

    /** The point at t (0 at node1, 1 at node2). */
    public Vec3 getPosition(TrackGraph graph, double t) {
        if (isTurn())
            return turn.getPosition(t);
        Vec3 a = node1.getLocation().getLocation();
        Vec3 b = node2.getLocation().getLocation();
        return a.add(b.subtract(a).scale(t));
    }

    /** The unit direction of travel where the edge starts (fromStart) or where it ends. */
    public Vec3 getDirection(boolean fromStart) {
        if (isTurn())
            return turn.getDirection(fromStart ? 0 : 1);
        return node2.getLocation().getLocation().subtract(node1.getLocation().getLocation()).normalize();
    }

    /** Whether a train leaving this edge can run on into the other without a sharp reversal. */
    public boolean canTravelTo(TrackEdge other) {
        return getDirection(false).dot(other.getDirection(true)) > 7 / 8.0;
    }
}
