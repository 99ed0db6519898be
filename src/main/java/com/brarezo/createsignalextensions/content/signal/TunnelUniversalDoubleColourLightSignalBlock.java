/*
 * A tunnel-mounted variant of the universal double-colour signal that changes only its hit shape.
 * Its physical type is fixed to UNIVERSAL by the constructor.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TunnelUniversalDoubleColourLightSignalBlock extends DoubleColourLightSignalBlock {
	public TunnelUniversalDoubleColourLightSignalBlock(final BlockBehaviour.Properties pProperties) {
		super(pProperties, PhysicalType.UNIVERSAL);
	}

	@Override
	public VoxelShape getShape(
		final BlockState pState,
		final BlockGetter pLevel,
		final BlockPos pPos,
		final CollisionContext pContext
	) {
		// Two thin boxes in south-facing pixel units, near the block's south edge (z 11 to 15) on
		// its low-x half, turned to the state's FACING by rotateSouthShape.
		final VoxelShape south = Shapes.or(
			Block.box(0, 0, 11, 8, 24, 13),
			Block.box(1, 2, 11, 7, 23, 15)
		);
		return rotateSouthShape(south, pState.getValue(FACING));
	}
}
