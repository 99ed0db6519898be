// Stand-in for Create's TrackTargetingBlockItem: places a block tied to a selected track point.
// Create keeps the selection in the stack's components and drops it once the block is placed.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.trains.graph.EdgePointType;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class TrackTargetingBlockItem extends BlockItem {
    private final EdgePointType<?> type;

    public TrackTargetingBlockItem(Block block, Properties properties, EdgePointType<?> type) {
        super(block, properties);
        this.type = type;
    }

    public EdgePointType<?> getType() {
        return type;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        if (!stack.has(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS))
            return InteractionResult.FAIL;
        InteractionResult result = super.useOn(context);
        if (result != InteractionResult.FAIL) {
            stack.remove(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS);
            stack.remove(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_DIRECTION);
            stack.remove(AllDataComponents.TRACK_TARGETING_ITEM_BEZIER);
        }
        return result;
    }
}
