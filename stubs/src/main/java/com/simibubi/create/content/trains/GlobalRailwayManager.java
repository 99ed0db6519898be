// Stand-in for Create's GlobalRailwayManager: the trains, track networks and signal groups of the
// world, held as plain data. Each server tick it ticks every train's schedule and navigation.
package com.simibubi.create.content.trains;

import com.simibubi.create.CreateClient;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;

public class GlobalRailwayManager {
    public final Map<UUID, Train> trains = new LinkedHashMap<>();
    public final Map<UUID, TrackGraph> trackNetworks = new LinkedHashMap<>();
    public final Map<UUID, SignalEdgeGroup> signalEdgeGroups = new LinkedHashMap<>();

    public void tick(Level level) {
        for (Train train : new ArrayList<>(trains.values()))
            train.tick(level);
    }

    /** The server's railway for a server level; the client's for a client level or none. */
    public GlobalRailwayManager sided(Level level) {
        return level != null && !level.isClientSide() ? this : CreateClient.RAILWAYS;
    }

    /** Forgets the whole railway, as leaving the world does. */
    public void clear() {
        trains.clear();
        trackNetworks.clear();
        signalEdgeGroups.clear();
    }
}
