/*
 * Defines the small theatre box block, which stores a horizontal facing, a row count from 1 to 3
 * and a vertical offset, and uses SmallTheatreBoxBlockEntity for its data. Right-clicking with the
 * signal linking tool passes the click to the tool. An empty-handed click on the server asks the
 * block entity to send its configuration screen to the player. The hitbox is a 6-pixel-deep panel
 * whose bottom moves down as the row count grows.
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SmallTheatreBoxBlock extends HorizontalDirectionalBlock implements IBE<SmallTheatreBoxBlockEntity>, IWrenchable {

    /**
     * The row count sets how far the shape reaches downward; SmallTheatreBoxBlockEntity.setRows
     * clamps requests into this range.
     */
    public static final IntegerProperty ROWS = IntegerProperty.create("rows", 1, 3);
    public static final MapCodec<SmallTheatreBoxBlock> CODEC = simpleCodec(SmallTheatreBoxBlock::new);

    public SmallTheatreBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(ROWS, 1)
            .setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.DEFAULT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Clicking a wall face points the box away from that wall. Clicking a floor or ceiling
        // turns it toward the player, opposite their horizontal look direction.
        Direction facing = face.getAxis().isHorizontal()
            ? face
            : context.getHorizontalDirection().getOpposite();

        // A newly placed box always starts with one row and the default vertical offset.
        return defaultBlockState()
            .setValue(FACING, facing)
            .setValue(ROWS, 1)
            .setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.DEFAULT);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ROWS, HeightVariable.VERTICAL_OFFSET);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Runs the tool's useOn with a context built from this hit and reports success, so the
        // click is consumed here.
        if (stack.getItem() instanceof SignalLinkingToolItem tool) {
            tool.useOn(new UseOnContext(player, hand, hit));
            return ItemInteractionResult.SUCCESS;
        }
        // Any other item passes through to the empty-hand interaction in useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide) {
            // The client only reports success; the screen opens from the server through a payload.
            return InteractionResult.SUCCESS;
        }

        return onBlockEntityUse(level, pos, be -> {
            // Only a ServerPlayer can receive the payload; other players still get SUCCESS with no
            // screen.
            if (player instanceof ServerPlayer serverPlayer) {
                be.openConfigurationScreen(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        });
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int rows = state.getValue(ROWS);
        // Each extra row lowers the bottom by 4 pixels: 1 row spans y 10 to 16, 2 rows span 6 to
        // 16, and 3 rows span 2 to 16.
        double minY = rows == 1 ? 10 : rows == 2 ? 6 : 2;

        Direction facing = state.getValue(FACING);
        // The panel sits on the side opposite FACING. For example, NORTH occupies z 10 to 16,
        // which after a wall click is the face of the clicked block.
        return switch (facing) {
            case NORTH -> Block.box(0, minY, 10, 16, 16, 16);
            case SOUTH -> Block.box(0, minY, 0, 16, 16, 6);
            case EAST -> Block.box(0, minY, 0, 6, 16, 16);
            case WEST -> Block.box(10, minY, 0, 16, 16, 16);
            // FACING only takes horizontal values, so this branch mirrors NORTH.
            default -> Block.box(0, minY, 10, 16, 16, 16);
        };
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<SmallTheatreBoxBlockEntity> getBlockEntityClass() {
        return SmallTheatreBoxBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SmallTheatreBoxBlockEntity> getBlockEntityType() {
        return ModBlockEntityTypes.SMALL_THEATRE_BOX.get();
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
