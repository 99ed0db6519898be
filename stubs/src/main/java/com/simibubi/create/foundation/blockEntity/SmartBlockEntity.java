// Stand-in for Create's SmartBlockEntity: a block entity that initialises on its first tick, ticks,
// runs a lazy tick every lazyTickRate ticks, saves through write and read, and sends its data to
// clients on sendData.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    /**
     * Behaviours are only collected here: tick, initialize, write and read never pass through
     * them, whereas Create's SmartBlockEntity runs each of these on every behaviour too.
     */
    private final List<BlockEntityBehaviour> behaviours = new ArrayList<>();
    private boolean initialized;
    private boolean firstNbtRead = true;
    protected int lazyTickRate = 10;
    protected int lazyTickCounter;

    protected SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        addBehaviours(behaviours);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    public void initialize() {
        if (firstNbtRead)
            firstNbtRead = false;
        lazyTick();
    }

    public void tick() {
        if (!initialized && hasLevel()) {
            initialize();
            initialized = true;
        }
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
    }

    public void lazyTick() {
    }

    public void setLazyTickRate(int rate) {
        lazyTickRate = rate;
        lazyTickCounter = rate;
    }

    private boolean hasLevel() {
        return level != null;
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag, registries, false);
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    public void sendData() {
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public void notifyUpdate() {
        setChanged();
        sendData();
    }

    /** Called when the block entity goes away, before it is marked removed. */
    public void invalidate() {
    }

    @Override
    public void setRemoved() {
        if (!isRemoved())
            invalidate();
        super.setRemoved();
    }
}
