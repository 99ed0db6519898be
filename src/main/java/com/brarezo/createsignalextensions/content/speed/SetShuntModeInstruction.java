/*
 * Schedule instruction that switches a train between shunting and normal movement. One integer
 * stored under MODE picks the option: 0, which is both the default and the first scroll entry,
 * starts shunting, and any other value ends it. When the schedule reaches this entry, start makes
 * one call to TrainMovementModeManager. It then moves the runtime to the next entry and returns no
 * path, so the instruction finishes at once.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import java.util.List;

import net.createmod.catnip.data.Pair;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class SetShuntModeInstruction extends ScheduleInstruction {
    public static final String MODE = "Mode";

    public SetShuntModeInstruction() { data.putInt(MODE, 0); }
    /**
     * Only 0 counts as shunting, so 1 from the second scroll option ends it.
     */
    public boolean isShunting() { return intData(MODE) == 0; }

    @Override public ResourceLocation getId() { return CreateSignallingAdditions.id("set_shunt_mode"); }
    @Override public boolean supportsConditions() { return false; }

    private String name() { return isShunting() ? "Start Shunt" : "End Shunt"; }
    @Override public Pair<ItemStack, Component> getSummary() { return Pair.of(icon(), Component.literal(name())); }
    @Override public ItemStack getSecondLineIcon() { return icon(); }
    @Override public List<Component> getTitleAs(String type) { return List.of(Component.literal(name())); }

    @Override
    public void initConfigurationWidgets(ModularGuiLineBuilder b) {
        // The selected option index is written to MODE, so this order must match isShunting: index
        // 0 is Start Shunt and index 1 is End Shunt.
        b.addSelectionScrollInput(0, 95, (input, label) -> input.forOptions(List.of(
                Component.literal("Start Shunt"), Component.literal("End Shunt"))).titled(Component.literal("Movement Mode")), MODE);
    }

    @Override
    public DiscoveredPath start(ScheduleRuntime runtime, Level level) {
        if (isShunting()) TrainMovementModeManager.requestStartShunt(level, runtime.train); else TrainMovementModeManager.endShunt(level, runtime.train);
        // Setting PRE_TRANSIT and incrementing currentEntry hands control back to the runtime for
        // the following entry. The null return means this instruction discovers no path.
        runtime.state = ScheduleRuntime.State.PRE_TRANSIT;
        runtime.currentEntry++;
        return null;
    }

    private ItemStack icon() { return new ItemStack(Items.MINECART); }
}
