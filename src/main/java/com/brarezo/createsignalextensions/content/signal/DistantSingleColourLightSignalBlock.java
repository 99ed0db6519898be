/*
 * Single-colour light signal variant constructed with TurnoutCapability.NONE and
 * PhysicalType.DISTANT; everything else is inherited.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DistantSingleColourLightSignalBlock extends SingleColourLightSignalBlock {
    public DistantSingleColourLightSignalBlock(BlockBehaviour.Properties properties) {
        super(properties, TurnoutCapability.NONE, PhysicalType.DISTANT);
    }
}
