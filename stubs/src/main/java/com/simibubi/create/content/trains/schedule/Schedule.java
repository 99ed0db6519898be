// Stand-in for Create's Schedule: the instruction types schedules may hold, and a schedule's entries.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.createmod.catnip.data.Pair;
import net.minecraft.resources.ResourceLocation;

public class Schedule {
    public static final List<Pair<ResourceLocation, Supplier<? extends ScheduleInstruction>>> INSTRUCTION_TYPES = new ArrayList<>();

    public final List<ScheduleInstruction> entries = new ArrayList<>();

    /** A new instruction of the registered type with that id, or null. */
    public static ScheduleInstruction createInstruction(ResourceLocation id) {
        for (Pair<ResourceLocation, Supplier<? extends ScheduleInstruction>> type : INSTRUCTION_TYPES)
            if (type.getFirst().equals(id))
                return type.getSecond().get();
        return null;
    }
}
