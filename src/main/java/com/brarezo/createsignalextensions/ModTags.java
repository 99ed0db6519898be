/*
 * Holds the tag keys for height-variable blocks and items, both in this mod's namespace.
 */
package com.brarezo.createsignalextensions;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class ModTags {

    // Blocks and items tagged as height-variable
    public static final TagKey<Block> HEIGHTVARIABLE_BLOCKS = TagKey.create(Registries.BLOCK,
            CreateSignallingAdditions.id("heightvariable"));
    /**
     * Uses the same id as the block tag but in the item registry, so it is a separate tag with its
     * own data file.
     */
    public static final TagKey<Item> HEIGHTVARIABLE_ITEMS = TagKey.create(Registries.ITEM,
            CreateSignallingAdditions.id("heightvariable"));

    private ModTags() {
    }
}
