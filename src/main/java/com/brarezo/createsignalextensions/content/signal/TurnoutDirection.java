/*
 * Which side a turnout leads to, or NONE for straight.
 */
package com.brarezo.createsignalextensions.content.signal;

public enum TurnoutDirection {
	NONE,
	LEFT,
	RIGHT
}
