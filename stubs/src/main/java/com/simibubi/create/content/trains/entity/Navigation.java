// Stand-in for Create's Navigation: where the train is headed, the path of edges still ahead of
// it, and the signal it waits at. While it has a destination it asks for the train's top speed;
// no path finding or movement is done here.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.world.level.Level;
import org.spongepowered.asm.mixin.Mixins;

public class Navigation {
    public final Train train;
    public GlobalStation destination;
    public Pair<UUID, Boolean> waitingForSignal;
    private List<Couple<TrackNode>> currentPath = new ArrayList<>();

    public Navigation(Train train) {
        this.train = train;
    }

    public boolean isActive() {
        return destination != null;
    }

    /** Sends the train to a station along the given edges, each a pair of node and next node. */
    public void startNavigation(GlobalStation station, List<Couple<TrackNode>> path) {
        destination = station;
        currentPath = new ArrayList<>(path);
    }

    public void tick(Level level) {
        Mixins.inject(this, "tick", "HEAD", level);
        if (isActive())
            train.targetSpeed = train.maxSpeed();
        Mixins.inject(this, "tick", "TAIL", level);
    }
}
