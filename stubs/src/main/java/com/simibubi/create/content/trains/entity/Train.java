// Stand-in for Create's Train: its carriages, speeds, driver's throttle and steering, schedule
// runtime and navigation, held as plain data. It does not move: its speed and points are set from
// outside, as Create's movement would set them.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Train {
    public UUID id;
    public Component name;
    public TrackGraph graph;
    public List<Carriage> carriages = new ArrayList<>();
    public double speed;
    public double targetSpeed;
    public double throttle = 1;
    public TravellingPoint.SteerDirection manualSteer = TravellingPoint.SteerDirection.NONE;
    public Navigation navigation = new Navigation(this);
    public ScheduleRuntime runtime = new ScheduleRuntime(this);
    public Set<UUID> occupiedObservers = new HashSet<>();

    public Train(UUID id, Component name, TrackGraph graph) {
        this.id = id;
        this.name = name;
        this.graph = graph;
    }

    /** Top speed in blocks per tick. */
    public float maxSpeed() {
        return AllConfigs.server().trains.trainTopSpeed.getF() / 20;
    }

    public void tick(Level level) {
        runtime.tick(level);
        navigation.tick(level);
    }
}
