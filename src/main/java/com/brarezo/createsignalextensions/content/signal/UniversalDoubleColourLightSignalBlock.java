/*
 * A double-colour signal whose physical type is fixed to UNIVERSAL, with every other behaviour
 * inherited unchanged.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class UniversalDoubleColourLightSignalBlock extends DoubleColourLightSignalBlock {
	public UniversalDoubleColourLightSignalBlock(final BlockBehaviour.Properties pProperties) {
		super(pProperties, PhysicalType.UNIVERSAL);
	}
}
