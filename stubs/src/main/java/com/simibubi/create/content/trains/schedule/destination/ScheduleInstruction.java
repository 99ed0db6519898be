// Stand-in for Create's ScheduleInstruction: one entry of a schedule, with its saved data, its
// descriptions, its editor widgets, and what it does when the runtime starts it.
package com.simibubi.create.content.trains.schedule.destination;

import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import java.util.List;

import net.createmod.catnip.data.Pair;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ScheduleInstruction {
    protected CompoundTag data = new CompoundTag();

    public abstract ResourceLocation getId();

    public abstract boolean supportsConditions();

    public abstract Pair<ItemStack, Component> getSummary();

    public ItemStack getSecondLineIcon() {
        return ItemStack.EMPTY;
    }

    public List<Component> getTitleAs(String type) {
        return List.of();
    }

    public void initConfigurationWidgets(ModularGuiLineBuilder builder) {
    }

    public abstract DiscoveredPath start(ScheduleRuntime runtime, Level level);

    protected int intData(String key) {
        return data.getInt(key);
    }

    public CompoundTag getData() {
        return data;
    }
}
