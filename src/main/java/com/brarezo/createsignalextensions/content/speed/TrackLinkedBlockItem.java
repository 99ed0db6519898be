/*
 * Item that places a track-linked sign in two steps. Right-clicking a track block stores the track
 * position and facing on the stack. Using the item elsewhere places the block through Create's
 * track-targeting item and copies that selection into the new TrackLinkedBlockEntity. Sneak-using
 * while a selection exists clears it. Placement is refused without a selection or when the track
 * is too far: 16 blocks for a straight target, or the server's maximum track placement length plus
 * 16 when the stack holds a curve target. The selection lives only in the stack's data components.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.track.BezierTrackPointLocation;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackTargetingBlockItem;
import com.simibubi.create.infrastructure.config.AllConfigs;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TrackLinkedBlockItem extends TrackTargetingBlockItem {
    /**
     * Placement radius in blocks when the selection has no curve point.
     */
    private static final double STRAIGHT_MAX_PLACEMENT_DISTANCE = 16.0;

    public TrackLinkedBlockItem(Block block, Item.Properties properties) {
        super(block, properties, EdgePointType.SIGNAL);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        BlockState clickedState = level.getBlockState(clickedPos);
        Player player = context.getPlayer();
        // Without a player there is no look angle for choosing a direction and nobody to message,
        // so use fails.
        if (player == null)
            return InteractionResult.FAIL;

        // Sneaking clears only when something is selected. Otherwise it falls through to selecting
        // or placing.
        if (player.isShiftKeyDown() && stack.has(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS)) {
            // Stack changes and messages happen only on the server, while both sides return the
            // same result.
            if (!level.isClientSide) {
                clearSelection(stack);
                player.displayClientMessage(Component.literal("Track link cleared").withStyle(ChatFormatting.YELLOW), true);
            }
            return InteractionResult.SUCCESS;
        }

        if (clickedState.getBlock() instanceof ITrackBlock track) {
            if (!level.isClientSide) {
                // front is true when the track axis closest to the player's look direction points
                // the positive way.
                boolean front = track.getNearestTrackAxis(level, clickedPos, clickedState, player.getLookAngle()).getSecond() == Direction.AxisDirection.POSITIVE;
                stack.set(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS, clickedPos);
                stack.set(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_DIRECTION, front);
                // Drops any curve point so a new straight selection never pairs with a curve from
                // an earlier one.
                stack.remove(AllDataComponents.TRACK_TARGETING_ITEM_BEZIER);
                player.displayClientMessage(Component.literal("Track selected - place the sign").withStyle(ChatFormatting.GREEN), true);
            }
            return InteractionResult.SUCCESS;
        }

        if (!stack.has(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS)) {
            if (!level.isClientSide) player.displayClientMessage(Component.literal("Select a track before placing this sign").withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        BlockPos targetTrack = stack.get(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS);
        boolean targetDirection = stack.getOrDefault(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_DIRECTION, false);
        BezierTrackPointLocation targetBezier = stack.get(AllDataComponents.TRACK_TARGETING_ITEM_BEZIER);
        // A replaceable clicked block is taken over; otherwise the sign goes into the neighbour on
        // the clicked face. This must match where the parent places the block, because the block
        // entity is looked up at placedPos.
        BlockPos placedPos = clickedPos.relative(context.getClickedFace(), clickedState.canBeReplaced() ? 0 : 1);
        // For example, with a configured maximum of 32, a curve target may be up to 48 blocks
        // away.
        double maxDistance = targetBezier == null ? STRAIGHT_MAX_PLACEMENT_DISTANCE : AllConfigs.server().trains.maxTrackPlacementLength.get() + 16.0;
        // closerThan is strict, so a distance exactly equal to the limit is refused.
        if (targetTrack != null && targetTrack.closerThan(placedPos, maxDistance)) {
            InteractionResult result = superBlockPlacement(context);
            // The link is written only on the server and only when placement did not fail. The
            // selection is cleared even if no TrackLinkedBlockEntity is found at placedPos.
            if (!level.isClientSide && result != InteractionResult.FAIL) {
                BlockEntity be = level.getBlockEntity(placedPos);
                if (be instanceof TrackLinkedBlockEntity linked) {
                    linked.setTrackTarget(targetTrack, targetDirection, targetBezier);
                    player.displayClientMessage(Component.literal("Sign linked to track").withStyle(ChatFormatting.GREEN), true);
                }
                clearSelection(stack);
            }
            return result;
        }

        if (!level.isClientSide) player.displayClientMessage(Component.literal("Selected track is too far away").withStyle(ChatFormatting.RED), true);
        return InteractionResult.FAIL;
    }

    /**
     * Snapshots the selection components, delegates to the parent item, then restores them if
     * placement did not fail and a position was stored. The selection therefore survives any
     * change the parent makes, and on the server useOn clears it right afterwards.
     */
    private InteractionResult superBlockPlacement(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        BlockPos pos = stack.get(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS);
        Boolean dir = stack.get(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_DIRECTION);
        BezierTrackPointLocation bezier = stack.get(AllDataComponents.TRACK_TARGETING_ITEM_BEZIER);
        InteractionResult result = super.useOn(context);
        if (result != InteractionResult.FAIL && pos != null) {
            stack.set(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS, pos);
            if (dir != null) stack.set(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_DIRECTION, dir);
            if (bezier != null) stack.set(AllDataComponents.TRACK_TARGETING_ITEM_BEZIER, bezier);
        }
        return result;
    }

    /**
     * Removes all three selection components together, so no partial selection such as a direction
     * without a position is left behind.
     */
    private static void clearSelection(ItemStack stack) {
        stack.remove(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS);
        stack.remove(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_DIRECTION);
        stack.remove(AllDataComponents.TRACK_TARGETING_ITEM_BEZIER);
    }
}
