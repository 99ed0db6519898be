/*
 * Hanging theatre shunt signal with ground signal behaviour, its own codec and message name, a
 * hanging outline turned to its facing by rotateSouthShape, and a ShuntTheatreBlockEntity of the
 * SHUNT_THEATRE type attached through Create's IBE.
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

public class HangingTheatreShuntSignalBlock extends GroundShuntSignalBlock implements IBE<ShuntTheatreBlockEntity> {

	public static final MapCodec<HangingTheatreShuntSignalBlock> CODEC = simpleCodec(HangingTheatreShuntSignalBlock::new);

	public HangingTheatreShuntSignalBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends GroundShuntSignalBlock> codec() {
		return CODEC;
	}

	@Override
	protected String signalDescription() {
		return "Hanging theatre shunt signal";
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Same boxes as HangingRunningShuntSignalBlock, in pixels facing south: a body from y 2 to
		// 14 and z 4 to 13, and a stem from y 14 to 16.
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
		// Looked up through ModBlockEntityTypes.SHUNT_THEATRE on every call rather than held in a
		// field.
		return ModBlockEntityTypes.SHUNT_THEATRE.get();
	}
}
