/*
 * Declares a horizontally facing signal block with a boolean PROCEED state that starts false both
 * in the default state and on placement. Using a SignalLinkingToolItem on it runs the tool's own
 * useOn with a context built from the hit, so linking works by clicking the signal itself. Any
 * other item falls through to default block interaction.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.content.route.SignalLinkingToolItem;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Repeater signal with a proceed state; the signal linking tool can be used on it directly.
 */
public class RepeaterSignalBlock extends HorizontalDirectionalBlock implements IWrenchable {

    public static final MapCodec<RepeaterSignalBlock> CODEC =
        simpleCodec(RepeaterSignalBlock::new);
    /**
     * Serialised under the name "proceed"; it must be listed in createBlockStateDefinition
     * alongside FACING, or setValue on it throws.
     */
    public static final BooleanProperty PROCEED = BooleanProperty.create("proceed");

    public RepeaterSignalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(PROCEED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's horizontal look direction, so the front of the
        // signal faces the player who placed it.
        return defaultBlockState()
            .setValue(FACING, context.getHorizontalDirection().getOpposite())
            .setValue(PROCEED, false);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here because the constructor and placement set each
        // of them.
        builder.add(FACING, PROCEED);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.getItem() instanceof SignalLinkingToolItem tool) {
            // Returning SUCCESS reports the click as handled whatever the tool's useOn decided.
            tool.useOn(new UseOnContext(player, hand, hit));
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
