// Stand-in for Create's TrackEdgePoint: a point placed on a track edge, at a distance from the
// edge's first node location.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.UUID;

import net.createmod.catnip.data.Couple;

public abstract class TrackEdgePoint {
    public UUID id = UUID.randomUUID();
    public Couple<TrackNodeLocation> edgeLocation;
    public double position;

    public UUID getId() {
        return id;
    }

    public abstract EdgePointType<?> getType();

    /** Places the point on the edge from first to second, position blocks from first. */
    public void setLocation(Couple<TrackNodeLocation> nodes, double position) {
        edgeLocation = nodes;
        this.position = position;
    }

    /** True when node is the edge's second location: trains coming from there meet the primary side. */
    public boolean isPrimary(TrackNode node) {
        return edgeLocation.getSecond().equals(node.getLocation());
    }

    public double getLocationOn(TrackEdge edge) {
        return isPrimary(edge.node1) ? edge.getLength() - position : position;
    }
}
