/*
 * A single-colour signal fixed to the TWO_ASPECT type with no turnout, so it shows STOP when
 * unlinked.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TwoAspectSingleColourLightSignalBlock extends SingleColourLightSignalBlock {
	public TwoAspectSingleColourLightSignalBlock(final BlockBehaviour.Properties pProperties) {
		super(pProperties, TurnoutCapability.NONE, PhysicalType.TWO_ASPECT);
	}
}
