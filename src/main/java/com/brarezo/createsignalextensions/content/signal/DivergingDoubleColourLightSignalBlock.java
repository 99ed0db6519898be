/*
 * Double-colour light signal whose only difference from its parent is PhysicalType.DIVERGING; all
 * behaviour is inherited.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DivergingDoubleColourLightSignalBlock extends DoubleColourLightSignalBlock {
    public DivergingDoubleColourLightSignalBlock(BlockBehaviour.Properties properties) {
        super(properties, PhysicalType.DIVERGING);
    }
}
