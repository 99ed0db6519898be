// Stand-in for Minecraft's BlockItem: places its block where it is used, facing as the block's
// placement rule says, and takes one from the stack unless the player builds in creative mode.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        if (!context.canPlace())
            return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        if (state == null)
            return InteractionResult.FAIL;
        if (!level.setBlock(context.getClickedPos(), state, Block.UPDATE_ALL))
            return InteractionResult.FAIL;
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild)
            context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
