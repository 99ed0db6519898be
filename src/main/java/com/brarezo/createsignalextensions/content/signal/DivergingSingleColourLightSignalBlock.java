/*
 * Single-colour light signal variant constructed with TurnoutCapability.BOTH and
 * PhysicalType.DIVERGING; everything else is inherited.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DivergingSingleColourLightSignalBlock extends SingleColourLightSignalBlock {
    public DivergingSingleColourLightSignalBlock(BlockBehaviour.Properties properties) {
        super(properties, TurnoutCapability.BOTH, PhysicalType.DIVERGING);
    }
}
