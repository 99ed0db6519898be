/*
 * Schedule instruction that assigns a TrainSpeedCategory to the running train. The category is
 * stored as its enum ordinal under CATEGORY and read back through TrainSpeedCategory.fromOrdinal.
 * The editor's scroll input writes the selected option index to the same key. When the schedule
 * reaches this entry, start stores the category through TrainCategoryManager and logs it if signal
 * debugging is on. It then advances to the next entry without producing a path.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;
import com.brarezo.createsignalextensions.config.CommonConfig;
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

public class SetTrainCategoryInstruction extends ScheduleInstruction {
    public static final String CATEGORY = "Category";

    public SetTrainCategoryInstruction() {
        // A newly added instruction sets the DEFAULT category until the player picks another.
        data.putInt(CATEGORY, TrainSpeedCategory.DEFAULT.ordinal());
    }

    public TrainSpeedCategory getCategory() { return TrainSpeedCategory.fromOrdinal(intData(CATEGORY)); }

    @Override public ResourceLocation getId() { return CreateSignallingAdditions.id("set_speed_category"); }
    @Override public boolean supportsConditions() { return false; }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(icon(), Component.literal("Set Speed Category: " + getCategory().displayName()));
    }

    @Override
    public ItemStack getSecondLineIcon() { return icon(); }

    @Override
    public List<Component> getTitleAs(String type) {
        return List.of(Component.literal("Set Speed Category: " + getCategory().displayName()));
    }

    @Override
    public void initConfigurationWidgets(ModularGuiLineBuilder builder) {
        // The chosen index is stored as the ordinal. This list must therefore follow the enum's
        // declaration order, or fromOrdinal will return a different category than the one shown.
        builder.addSelectionScrollInput(0, 95, (input, label) -> input.forOptions(List.of(
                Component.literal(TrainSpeedCategory.DEFAULT.displayName()),
                Component.literal(TrainSpeedCategory.MULTIPLE_UNIT.displayName()),
                Component.literal(TrainSpeedCategory.HIGH_SPEED.displayName())
        )).titled(Component.literal("Speed Category")), CATEGORY);
    }

    @Override
    public DiscoveredPath start(ScheduleRuntime runtime, Level level) {
        TrainSpeedCategory category = getCategory();
        TrainCategoryManager.setStoredCategory(level, runtime.train, category);
        if (CommonConfig.signalDebug()) {
            // Uses the train's display name, or its id when no name is set.
            CreateSignallingAdditions.LOGGER.info("Train '{}' speed category set to {} by schedule", runtime.train.name == null ? runtime.train.id : runtime.train.name.getString(), category.displayName());
        }
        // This finishes immediately in the same way as the shunt instruction: PRE_TRANSIT, the
        // next entry, and no path.
        runtime.state = ScheduleRuntime.State.PRE_TRANSIT;
        runtime.currentEntry++;
        return null;
    }

    private ItemStack icon() { return new ItemStack(Items.MINECART); }
}
