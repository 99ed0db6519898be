/*
 * Single-colour light signal variant constructed with TurnoutCapability.NONE and
 * PhysicalType.FIXED_RED; everything else is inherited.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FixedRedSingleColourLightSignalBlock extends SingleColourLightSignalBlock {
    public FixedRedSingleColourLightSignalBlock(BlockBehaviour.Properties properties) {
        super(properties, TurnoutCapability.NONE, PhysicalType.FIXED_RED);
    }
}
