/*
 * Registers the two custom schedule instruction types with Create's Schedule registry. Each entry
 * pairs an id with a constructor so instructions of that type can be created.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;
import com.simibubi.create.content.trains.schedule.Schedule;

import net.createmod.catnip.data.Pair;

public final class ModScheduleInstructions {
    private ModScheduleInstructions() {}

    public static void register() {
        // These id strings must match what each instruction's getId returns.
        Schedule.INSTRUCTION_TYPES.add(Pair.of(CreateSignallingAdditions.id("set_speed_category"), SetTrainCategoryInstruction::new));
        Schedule.INSTRUCTION_TYPES.add(Pair.of(CreateSignallingAdditions.id("set_shunt_mode"), SetShuntModeInstruction::new));
    }
}
