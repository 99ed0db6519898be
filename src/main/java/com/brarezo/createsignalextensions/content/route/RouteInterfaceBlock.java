package com.brarezo.createsignalextensions.content.route;

import com.brarezo.createsignalextensions.ModBlockEntityTypes;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Full block that faces the player who placed it. It is linked to a Create signal with the
 * linking tool, and using it opens the route configuration screen.
 */
public class RouteInterfaceBlock extends HorizontalDirectionalBlock implements IBE<RouteInterfaceBlockEntity>, IWrenchable {
    public static final MapCodec<RouteInterfaceBlock> CODEC = simpleCodec(RouteInterfaceBlock::new);

    public RouteInterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player, opposite to the way they look.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A linking tool used on the interface is passed straight to the tool's useOn so that the
        // interface can be selected and linked. The click counts as handled whatever the tool does.
        if (stack.getItem() instanceof SignalLinkingToolItem tool) {
            tool.useOn(new UseOnContext(player, hand, hit));
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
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
                // The status goes to the action bar first, because reading it may relink to a
                // nearby signal and the screen should then show the new link.
                player.displayClientMessage(be.getStatusMessage(), true);
                be.openConfigurationScreen(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        });
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Removal goes through IBE.onRemove, which deals with the block entity when the block is
        // replaced.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<RouteInterfaceBlockEntity> getBlockEntityClass() {
        return RouteInterfaceBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RouteInterfaceBlockEntity> getBlockEntityType() {
        return ModBlockEntityTypes.ROUTE_INTERFACE.get();
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
