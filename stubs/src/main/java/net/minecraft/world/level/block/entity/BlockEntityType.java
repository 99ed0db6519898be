// Stand-in for Minecraft's BlockEntityType: a factory for one block entity class and the blocks
// that may hold it.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final Factory<T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(Factory<T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(this, pos, state);
    }

    /** Makes a block entity of the type it is handed, as each block entity's constructor does. */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<T> type, BlockPos pos, BlockState state);
    }
}
