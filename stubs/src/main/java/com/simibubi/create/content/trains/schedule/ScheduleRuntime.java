// Stand-in for Create's ScheduleRuntime: runs a train's schedule, starting the current entry's
// instruction each tick it is ready for the next one.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;

import net.minecraft.world.level.Level;

public class ScheduleRuntime {
    public final Train train;
    public Schedule schedule;
    public int currentEntry;
    public State state = State.PRE_TRANSIT;

    public ScheduleRuntime(Train train) {
        this.train = train;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
        currentEntry = 0;
        state = State.PRE_TRANSIT;
    }

    public void tick(Level level) {
        if (schedule == null || state != State.PRE_TRANSIT || currentEntry >= schedule.entries.size())
            return;
        ScheduleInstruction instruction = schedule.entries.get(currentEntry);
        if (instruction.start(this, level) != null)
            state = State.IN_TRANSIT;
    }

    public enum State {
        PRE_TRANSIT, IN_TRANSIT, POST_TRANSIT
    }
}
