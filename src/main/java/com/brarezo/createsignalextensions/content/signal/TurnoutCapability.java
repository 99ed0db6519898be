/*
 * Which turnout sides a signal can indicate, with lower-case names serialized as the block-state
 * value.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.util.StringRepresentable;

public enum TurnoutCapability implements StringRepresentable {
	NONE("none"),
	LEFT("left"),
	RIGHT("right"),
	BOTH("both");

	private final String serializedName;

	TurnoutCapability(final String serializedName) {
		this.serializedName = serializedName;
	}

	@Override
	public String getSerializedName() {
		return serializedName;
	}

	/**
	 * NONE never matches a direction; BOTH matches LEFT and RIGHT.
	 */
	public boolean supports(final TurnoutDirection direction) {
		return switch (direction) {
			case NONE -> false;
			case LEFT -> this == LEFT || this == BOTH;
			case RIGHT -> this == RIGHT || this == BOTH;
		};
	}
}
