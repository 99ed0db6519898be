/*
 * Hanging shunt signal with a theatre block entity. It reuses the ground signal's aspect,
 * placement and click handling, has its own message name, swaps in a hanging outline turned by
 * GroundShuntSignalBlock.rotateSouthShape, and binds a ShuntTheatreBlockEntity through Create's
 * IBE.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.ModBlockEntityTypes;
import com.brarezo.createsignalextensions.content.theatre.ShuntTheatreBlockEntity;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class HangingRunningShuntSignalBlock extends GroundShuntSignalBlock implements IBE<ShuntTheatreBlockEntity> {

	public static final MapCodec<HangingRunningShuntSignalBlock> CODEC = simpleCodec(HangingRunningShuntSignalBlock::new);

	public HangingRunningShuntSignalBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends GroundShuntSignalBlock> codec() {
		return CODEC;
	}

	@Override
	protected String signalDescription() {
		return "Hanging running-equipped shunt signal";
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Modelled facing south, in pixels: a body from y 2 to 14 reaching z 13, and a 4 by 4 stem
		// from y 14 up to the block's top face. The body starts four pixels lower than
		// HangingShuntSignalBlock's, which begins at y 6.
		VoxelShape shape = Shapes.or(
			Block.box(4, 2, 4, 12, 14, 13),
			Block.box(6, 14, 6, 10, 16, 10)
		);
		return GroundShuntSignalBlock.rotateSouthShape(shape, state.getValue(FACING));
	}

	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// Removal goes only through IBE.onRemove, which receives the old and new states but not
		// the piston flag.
		IBE.onRemove(state, level, pos, newState);
	}

	@Override
	public Class<ShuntTheatreBlockEntity> getBlockEntityClass() {
		return ShuntTheatreBlockEntity.class;
	}

	@Override
	public BlockEntityType<? extends ShuntTheatreBlockEntity> getBlockEntityType() {
		return ModBlockEntityTypes.SHUNT_THEATRE.get();
	}
}
