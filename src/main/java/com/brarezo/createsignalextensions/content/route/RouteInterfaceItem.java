/*
 * Block item that, when used on a block whose entity is a Create SignalBlockEntity, stores that
 * signal's position and dimension in the stack's custom data and does not place its block. Used on
 * any other block, it places normally. bindToSignal writes the record and getBoundSignal reads it
 * back. getBoundSignal returns null when no position is stored or when the position was recorded
 * in a different dimension from the level passed in.
 */
package com.brarezo.createsignalextensions.content.route;

import com.simibubi.create.content.trains.signal.SignalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RouteInterfaceItem extends BlockItem {
    /**
     * These custom-data keys are shared by bindToSignal and getBoundSignal, so renaming one makes
     * stacks bound earlier read as unbound.
     */
    private static final String KEY_X = "BoundSignalX";
    private static final String KEY_Y = "BoundSignalY";
    private static final String KEY_Z = "BoundSignalZ";
    private static final String KEY_DIM = "BoundSignalDimension";

    public RouteInterfaceItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockEntity be = level.getBlockEntity(pos);

        // Only the server writes the binding and sends the action-bar message. The client returns
        // success without touching the stack. Because the method returns here, the block is not
        // placed.
        if (be instanceof SignalBlockEntity) {
            if (!level.isClientSide()) {
                ItemStack stack = context.getItemInHand();
                bindToSignal(stack, level, pos);
                if (context.getPlayer() != null) {
                    context.getPlayer().displayClientMessage(
                        Component.translatable("message.create_signal_extensions.item_bound_signal",
                            pos.getX(), pos.getY(), pos.getZ()),
                        true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        return super.useOn(context);
    }

    /**
     * Merges into any existing custom data and overwrites a previous binding. For example, a
     * signal at (10, 64, -5) in the overworld stores 10, 64, -5 and "minecraft:overworld".
     */
    public static void bindToSignal(ItemStack stack, Level level, BlockPos pos) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putInt(KEY_X, pos.getX());
            tag.putInt(KEY_Y, pos.getY());
            tag.putInt(KEY_Z, pos.getZ());
            tag.putString(KEY_DIM, level.dimension().location().toString());
        });
    }

    public static BlockPos getBoundSignal(ItemStack stack, Level level) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        // All three coordinates must be present. A stack with no dimension key still returns its
        // position, because the check below is skipped.
        if (tag.contains(KEY_X) && tag.contains(KEY_Y) && tag.contains(KEY_Z)) {
            // Check dimension matches
            if (tag.contains(KEY_DIM)) {
                String dim = tag.getString(KEY_DIM);
                if (!dim.equals(level.dimension().location().toString())) {
                    return null;
                }
            }
            return new BlockPos(tag.getInt(KEY_X), tag.getInt(KEY_Y), tag.getInt(KEY_Z));
        }
        return null;
    }
}
