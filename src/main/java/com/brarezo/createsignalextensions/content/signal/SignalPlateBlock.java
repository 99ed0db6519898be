/*
 * Defines a wall-mounted, half-height plate block that faces the player who places it and stores a
 * four-value mode in its block state. A wrench cycles that mode in a fixed order. The displayed
 * text lives in a SignalPlateBlockEntity, which is tied to this block through IBE. The block state
 * holds facing, mode and a vertical offset shared with HeightVariable. Both the default state and
 * placement set mode to NORMAL and the offset to the default height, so every freshly placed plate
 * starts the same way.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.ModBlockEntityTypes;
import com.brarezo.createsignalextensions.content.HeightVariable;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Signal identification plate. The wrench cycles its mode; the plate text is
 * held by SignalPlateBlockEntity.
 */
public class SignalPlateBlock extends HorizontalDirectionalBlock implements IBE<SignalPlateBlockEntity>, IWrenchable {
    /**
     * The serialized names are the lowercase values stored in the mode block state property.
     */
    public enum PlateMode implements StringRepresentable {
        NORMAL("normal"), CO_ACT("co_act"), REPEATER("repeater"), DIST("dist");

        private final String name;

        PlateMode(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /**
         * Cycles NORMAL, CO_ACT, REPEATER, DIST and back to NORMAL. The switch expression is
         * exhaustive, so adding a constant fails to compile until it is given a successor.
         */
        public PlateMode next() {
            return switch (this) {
                case NORMAL -> CO_ACT;
                case CO_ACT -> REPEATER;
                case REPEATER -> DIST;
                case DIST -> NORMAL;
            };
        }
    }

    public static final MapCodec<SignalPlateBlock> CODEC = simpleCodec(SignalPlateBlock::new);
    /**
     * Reuses the same property instance as HeightVariable rather than creating a new one.
     */
    public static final IntegerProperty VERTICAL_OFFSET = HeightVariable.VERTICAL_OFFSET;
    public static final EnumProperty<PlateMode> MODE = EnumProperty.create("mode", PlateMode.class);

    public SignalPlateBlock(BlockBehaviour.Properties properties) {
        super(properties);

        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MODE, PlateMode.NORMAL)
                .setValue(VERTICAL_OFFSET, HeightVariable.DEFAULT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // INVISIBLE makes the normal block renderer skip this block's model.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the opposite of the direction the player looks, so the plate's front points
        // back at the player.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(MODE, PlateMode.NORMAL)
                .setValue(VERTICAL_OFFSET, HeightVariable.DEFAULT);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MODE, VERTICAL_OFFSET);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Boxes are in 1/16 block units. Each is a full-width, half-height (8 of 16) slab one
        // pixel thick against the side opposite FACING; for example, NORTH puts it at z 15 to 16.
        // The default branch only catches UP and DOWN, which the FACING of a horizontal block
        // never holds.
        return switch (state.getValue(FACING)) {
            case NORTH -> Block.box(0, 0, 15, 16, 8, 16);
            case SOUTH -> Block.box(0, 0, 0, 16, 8, 1);
            case EAST -> Block.box(0, 0, 0, 1, 8, 16);
            case WEST -> Block.box(15, 0, 0, 16, 8, 16);
            default -> Block.box(0, 0, 15, 16, 8, 16);
        };
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Delegates removal handling to IBE.onRemove instead of the inherited onRemove.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        // Only the server writes the new state. UPDATE_ALL notifies neighbours and sends the
        // change to clients, and sidedSuccess reports SUCCESS on the client and CONSUME on the
        // server.
        if (!level.isClientSide)
            level.setBlock(context.getClickedPos(), state.setValue(MODE, state.getValue(MODE).next()), Block.UPDATE_ALL);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Class<SignalPlateBlockEntity> getBlockEntityClass() {
        return SignalPlateBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SignalPlateBlockEntity> getBlockEntityType() {
        return ModBlockEntityTypes.SIGNAL_PLATE.get();
    }
}
