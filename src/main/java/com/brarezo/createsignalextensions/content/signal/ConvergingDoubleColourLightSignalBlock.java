/*
 * Double-colour light signal whose only difference from its parent is PhysicalType.CONVERGING; all
 * behaviour is inherited.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ConvergingDoubleColourLightSignalBlock extends DoubleColourLightSignalBlock {
    public ConvergingDoubleColourLightSignalBlock(BlockBehaviour.Properties properties) {
        super(properties, PhysicalType.CONVERGING);
    }
}
