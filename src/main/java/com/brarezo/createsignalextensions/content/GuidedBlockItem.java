/*
 * Adds one tooltip line to a block item that changes with the Shift key. With Shift held it shows
 * the block's summary line in gray; otherwise it shows a dark gray prompt to hold Shift. The key
 * is fixed at construction and spliced into the translation key.
 */
package com.brarezo.createsignalextensions.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * Block item with a shift-to-expand tooltip. The key is the block's registry name and picks the
 * "tooltip.create_signal_extensions.<key>.summary" line.
 */
public class GuidedBlockItem extends BlockItem {
    private final String key;

    public GuidedBlockItem(Block block, Item.Properties properties, String key) {
        super(block, properties);
        this.key = key;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The inherited lines come first, so the extra line always ends up below them.
        super.appendHoverText(stack, context, tooltip, flag);
        // Shift is read each time the tooltip is built, so the line switches as soon as Shift is
        // pressed or released. For a key of "signal_plate" the lookup is
        // tooltip.create_signal_extensions.signal_plate.summary.
        tooltip.add(Screen.hasShiftDown()
            ? Component.translatable("tooltip.create_signal_extensions." + key + ".summary").withStyle(ChatFormatting.GRAY)
            : Component.translatable("tooltip.create_signal_extensions.hold_shift").withStyle(ChatFormatting.DARK_GRAY));
    }
}
