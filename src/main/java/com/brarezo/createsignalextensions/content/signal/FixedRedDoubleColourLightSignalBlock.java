/*
 * Double-colour light signal built as PhysicalType.FIXED_RED, which the parent's tick holds
 * permanently at the STOP aspect.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FixedRedDoubleColourLightSignalBlock extends DoubleColourLightSignalBlock {
    public FixedRedDoubleColourLightSignalBlock(BlockBehaviour.Properties properties) {
        super(properties, PhysicalType.FIXED_RED);
    }
}
