/*
 * Converts a block state's vertical_offset property, stored in sixteenths of a block, into a
 * signed offset in blocks.
 */
package com.brarezo.createsignalextensions.content;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Vertical offset stored in sixteenths of a block; {@link #DEFAULT} means no offset.
 */
public final class HeightVariable {
    public static final int MIN = 0;
    public static final int DEFAULT = 16;
    /**
     * Stored values 0 to 48 map to offsets of -1.0 through +2.0 blocks.
     */
    public static final int MAX = 48;

    public static final IntegerProperty VERTICAL_OFFSET =
        IntegerProperty.create("vertical_offset", MIN, MAX);

    private HeightVariable() {}

    public static boolean supports(BlockState state) {
        return state.hasProperty(VERTICAL_OFFSET);
    }

    public static int stored(BlockState state) {
        // Blocks without the property report DEFAULT, so they read as a zero offset.
        return supports(state) ? state.getValue(VERTICAL_OFFSET) : DEFAULT;
    }

    public static double blocks(BlockState state) {
        // Subtracting DEFAULT centres the scale; for example, a stored 40 gives (40 - 16) / 16 =
        // 1.5 blocks.
        return (stored(state) - DEFAULT) / 16.0;
    }
}
