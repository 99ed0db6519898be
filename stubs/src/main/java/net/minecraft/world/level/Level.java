// Stand-in for Minecraft's Level: block states and block entities by position, game time, and
// the update hooks. Every chunk counts as loaded: the stand-in keeps the whole world in memory.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;
    private final List<ItemStack> drops = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public abstract MinecraftServer getServer();

    public abstract List<? extends Player> players();

    /** The item stacks dropped into the world so far. */
    public List<ItemStack> drops() {
        return drops;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    /**
     * Sets the state, runs the old block's onRemove and the new one's onPlace when the block
     * changes, and makes the block entity an entity block needs.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old.equals(state))
            return false;
        if (state.isAir())
            states.remove(pos);
        else
            states.put(pos, state);
        // In this stub onRemove and onPlace run only when the block itself changes, on either
        // side; Minecraft runs them on the server for every state change, even within one block.
        if (old.getBlock() != state.getBlock())
            old.getBlock().callOnRemove(old, this, pos, state);
        BlockEntity be = blockEntities.get(pos);
        if (be != null && !be.isRemoved())
            be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null)
                setBlockEntity(created);
        }
        if (old.getBlock() != state.getBlock())
            state.getBlock().callOnPlace(state, this, pos, old);
        // Only the client-update bit is read in this stub, so the neighbour updates Minecraft
        // makes for UPDATE_NEIGHBORS never happen.
        if ((flags & Block.UPDATE_CLIENTS) != 0)
            sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /**
     * This stub ignores isMoving and always sets air, where Minecraft sets the block of the fluid
     * left at the position.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void setBlockEntity(BlockEntity be) {
        BlockEntity old = blockEntities.put(be.getBlockPos(), be);
        if (old != null && old != be)
            old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null)
            be.setRemoved();
    }

    /** Marks the chunk for saving: nothing to do while the world lives in memory. */
    public void blockEntityChanged(BlockPos pos) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Does nothing in this stub, so the tick never arrives; Minecraft ticks the block once the
     * delay has passed.
     */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }
}
