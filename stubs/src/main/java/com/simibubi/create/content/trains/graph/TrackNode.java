// Stand-in for Create's TrackNode: a point of a track graph, with the track's up normal.
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

public class TrackNode {
    private final TrackNodeLocation location;
    private final Vec3 normal;

    public TrackNode(TrackNodeLocation location, Vec3 normal) {
        this.location = location;
        this.normal = normal;
    }

    public TrackNodeLocation getLocation() {
        return location;
    }

    public Vec3 getNormal() {
        return normal;
    }

    @Override
    public String toString() {
        return "TrackNode" + location;
    }
}
