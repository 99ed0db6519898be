package com.brarezo.createsignalextensions.content.speed;

import com.brarezo.createsignalextensions.ModBlockEntityTypes;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Track-linked speed board shared by all five speed board entries. FACING sets the direction of
 * travel the board applies to; using it opens the speed configuration screen.
 */
public class SpeedBoardBlock extends HorizontalDirectionalBlock implements IBE<SpeedBoardBlockEntity>, IWrenchable {
    /**
     * Read by SpeedBoardBlockEntity.isUnrestricted alongside the unrestricted board's own block.
     */
    public static final BooleanProperty UNRESTRICTED = BooleanProperty.create("unrestricted");
    public static final MapCodec<SpeedBoardBlock> CODEC = simpleCodec(SpeedBoardBlock::new);

    public SpeedBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(UNRESTRICTED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player, so the board applies to trains moving toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, UNRESTRICTED);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success. The screen is opened from the server by sending a
        // payload to the player.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        return onBlockEntityUse(level, pos, be -> {
            if (player instanceof ServerPlayer serverPlayer) {
                be.openConfigurationScreen(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        });
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A 4-pixel post through the full height, the same for every facing.
        return Block.box(6, 0, 6, 10, 16, 10);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // IBE.onRemove removes the block entity when the block is replaced, which unregisters the
        // board from SpeedRestrictionManager.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<SpeedBoardBlockEntity> getBlockEntityClass() {
        return SpeedBoardBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SpeedBoardBlockEntity> getBlockEntityType() {
        return ModBlockEntityTypes.SPEED_BOARD.get();
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
