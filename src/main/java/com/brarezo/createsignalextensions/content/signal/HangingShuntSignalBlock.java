/*
 * Hanging shunt signal without a block entity: it keeps the ground signal's aspect, placement and
 * click handling and changes only the message name and the outline, which rotateSouthShape turns
 * to the block's facing.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class HangingShuntSignalBlock extends GroundShuntSignalBlock {

	public static final MapCodec<HangingShuntSignalBlock> CODEC = simpleCodec(HangingShuntSignalBlock::new);

	public HangingShuntSignalBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends GroundShuntSignalBlock> codec() {
		return CODEC;
	}

	@Override
	protected String signalDescription() {
		return "Hanging shunt signal";
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Modelled facing south, in pixels: a body from y 6 to 14 and a 4 by 4 stem from y 14 up
		// to the block's top face.
		VoxelShape shape = Shapes.or(
			Block.box(4, 6, 4, 12, 14, 13),
			Block.box(6, 14, 6, 10, 16, 10)
		);
		return GroundShuntSignalBlock.rotateSouthShape(shape, state.getValue(FACING));
	}
}
