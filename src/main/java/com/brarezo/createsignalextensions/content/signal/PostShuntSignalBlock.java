/*
 * Declares the low variant of the shunt signal block, which reuses the parent's behaviour and
 * supplies only its codec, a description string and a south-modelled outline rotated to FACING
 * through the inherited rotateSouthShape; it attaches no block entity.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Low post-mounted shunt signal. */
public class PostShuntSignalBlock extends GroundShuntSignalBlock {
    public static final MapCodec<PostShuntSignalBlock> CODEC =
            simpleCodec(PostShuntSignalBlock::new);

    public PostShuntSignalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends GroundShuntSignalBlock> codec() {
        return CODEC;
    }

    @Override
    protected String signalDescription() {
        return "Post-mounted shunt signal";
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Same footprint as the post-mounted theatre and running variants but only 9 pixels high
        // instead of 14, and the 2-high base box sits inside the column.
        VoxelShape south = Shapes.or(
                Block.box(4.0, 0.0, 4.0, 12.0, 9.0, 13.0),
                Block.box(4.0, 0.0, 4.0, 12.0, 2.0, 12.0));
        return rotateSouthShape(south, state.getValue(FACING));
    }
}
