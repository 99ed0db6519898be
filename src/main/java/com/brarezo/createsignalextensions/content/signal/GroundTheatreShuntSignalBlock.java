/*
 * Ground shunt signal that keeps the parent's shape, aspect and click handling but has its own
 * codec and message name, and binds a ShuntTheatreBlockEntity of the SHUNT_THEATRE type through
 * Create's IBE.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.ModBlockEntityTypes;
import com.brarezo.createsignalextensions.content.theatre.ShuntTheatreBlockEntity;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GroundTheatreShuntSignalBlock extends GroundShuntSignalBlock implements IBE<ShuntTheatreBlockEntity> {

	public static final MapCodec<GroundTheatreShuntSignalBlock> CODEC = simpleCodec(GroundTheatreShuntSignalBlock::new);

	public GroundTheatreShuntSignalBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends GroundShuntSignalBlock> codec() {
		return CODEC;
	}

	@Override
	protected String signalDescription() {
		return "Ground theatre shunt signal";
	}

	/**
	 * Removal goes only through IBE.onRemove, which receives the old and new states but not the
	 * piston flag.
	 */
	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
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
