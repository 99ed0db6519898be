/*
 * Defines a horizontally facing block that owns an EndOfShuntSignBlockEntity and is marked
 * wrenchable for Create through IWrenchable. Placement sets FACING from the player's look, the
 * state holds only FACING, and IBE creates the block entity from the type in ModBlockEntityTypes.
 * The outline is a thin centered post that does not depend on facing. Removal is routed to
 * IBE.onRemove so the block entity is handled when the block is replaced.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.brarezo.createsignalextensions.ModBlockEntityTypes;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Track-linked end of shunt sign. It has no settings; FACING sets the direction of travel it
 * applies to.
 */
public class EndOfShuntSignBlock extends HorizontalDirectionalBlock implements IBE<EndOfShuntSignBlockEntity>, IWrenchable {
    /**
     * simpleCodec builds the codec from the Properties constructor; codec() hands it back as
     * HorizontalDirectionalBlock requires.
     */
    public static final MapCodec<EndOfShuntSignBlock> CODEC = simpleCodec(EndOfShuntSignBlock::new);

    public EndOfShuntSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH applies only to states not set by placement, because getStateForPlacement
        // overrides it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player, so the sign applies to trains moving toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be added here, or the setValue(FACING, ...) calls in the constructor and
        // placement would throw because the state definition would lack the property.
        builder.add(FACING);
    }

    /**
     * Block.box takes pixel coordinates from 0 to 16: x and z from 6 to 10 give a 4-pixel post
     * centered in the block, and y from 0 to 16 spans its height.
     */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same full-height post as the speed board.
        return Block.box(6, 0, 6, 10, 16, 10);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // IBE.onRemove removes the block entity when the block is replaced, which unregisters the
        // sign from SpeedRestrictionManager.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<EndOfShuntSignBlockEntity> getBlockEntityClass() {
        return EndOfShuntSignBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends EndOfShuntSignBlockEntity> getBlockEntityType() {
        // IBE builds the block entity from this type, so the type must be registered for this
        // block.
        return ModBlockEntityTypes.END_OF_SHUNT_SIGN.get();
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
