// Stand-in for Create's TrackNodeLocation: where a track node lies, in a dimension.
package com.simibubi.create.content.trains.graph;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrackNodeLocation {
    public final ResourceKey<Level> dimension;
    private final Vec3 location;

    public TrackNodeLocation(Vec3 location, ResourceKey<Level> dimension) {
        this.location = location;
        this.dimension = dimension;
    }

    public Vec3 getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        // Matches exact coordinates, unlike Create, which rounds node locations to a half-block
        // grid.
        return o instanceof TrackNodeLocation l && l.location.equals(location) && l.dimension == dimension;
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return location + "@" + dimension.location();
    }
}
