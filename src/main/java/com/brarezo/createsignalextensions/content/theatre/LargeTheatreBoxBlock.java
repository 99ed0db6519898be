/*
 * Defines a horizontally facing block that holds a block entity and carries HeightVariable's
 * vertical offset in its state. On placement, the facing comes from the clicked wall, or faces the
 * player when placed on a floor or ceiling, and the offset starts at its default. A held linking
 * tool is handed to the tool's own useOn. The selection shape follows the facing. Removal goes
 * through IBE.onRemove, which removes the block entity when the block is replaced by another.
 */
package com.brarezo.createsignalextensions.content.theatre;

import com.brarezo.createsignalextensions.ModBlockEntityTypes;
import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.route.SignalLinkingToolItem;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Wall-mounted box that faces one horizontal direction. It has no rows or screen; the text it
 * shows comes from LargeTheatreBoxBlockEntity.
 */
public class LargeTheatreBoxBlock extends HorizontalDirectionalBlock implements IBE<LargeTheatreBoxBlockEntity>, IWrenchable {
    /**
     * simpleCodec rebuilds the block from its Properties alone, so no state values are part of the
     * codec.
     */
    public static final MapCodec<LargeTheatreBoxBlock> CODEC = simpleCodec(LargeTheatreBoxBlock::new);

    public LargeTheatreBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both values can be set here only because createBlockStateDefinition declares FACING and
        // VERTICAL_OFFSET; setting an undeclared property throws.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.DEFAULT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Example: clicking the east side of a wall block gives EAST, so the box faces away from
        // that wall. Clicking the top of a block while looking north gives SOUTH, back toward the
        // player.
        Direction face = context.getClickedFace();
        Direction facing = face.getAxis().isHorizontal()
            ? face
            : context.getHorizontalDirection().getOpposite();

        // Every newly placed box starts at HeightVariable.DEFAULT, whatever the default state
        // holds.
        return defaultBlockState()
            .setValue(FACING, facing)
            .setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.DEFAULT);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Each pair of facing and offset becomes a block state of its own.
        builder.add(FACING, HeightVariable.VERTICAL_OFFSET);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The tool gets a context built from this click's player, hand and hit. SUCCESS is
        // returned whatever useOn reports.
        if (stack.getItem() instanceof SignalLinkingToolItem tool) {
            tool.useOn(new UseOnContext(player, hand, hit));
            return ItemInteractionResult.SUCCESS;
        }
        // Any other item falls through to the block's interaction without an item.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same 6-pixel slab as a 3-row small box, spanning y 2 to 16 against the edge opposite
        // its facing. The default case is only reached for a non-horizontal facing, which FACING
        // does not allow.
        return switch (state.getValue(FACING)) {
            // Facing NORTH, the slab fills z 10 to 16, the south edge behind the front.
            case NORTH -> Block.box(0, 2, 10, 16, 16, 16);
            case SOUTH -> Block.box(0, 2, 0, 16, 16, 6);
            case EAST -> Block.box(0, 2, 0, 6, 16, 16);
            case WEST -> Block.box(10, 2, 0, 16, 16, 16);
            default -> Block.box(0, 2, 10, 16, 16, 16);
        };
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<LargeTheatreBoxBlockEntity> getBlockEntityClass() {
        return LargeTheatreBoxBlockEntity.class;
    }

    /**
     * The holder is read when called, so block entity types must already be registered.
     */
    @Override
    public BlockEntityType<? extends LargeTheatreBoxBlockEntity> getBlockEntityType() {
        return ModBlockEntityTypes.LARGE_THEATRE_BOX.get();
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
