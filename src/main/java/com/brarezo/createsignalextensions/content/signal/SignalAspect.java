/*
 * Aspects the resolver accepts as the next signal's aspect and compares against.
 */
package com.brarezo.createsignalextensions.content.signal;

public enum SignalAspect {
    STOP,
    CAUTION,
    MEDIUM,
    PRELIMINARY_MEDIUM,
    CAUTION_TURNOUT,
    MEDIUM_TURNOUT,
    PROCEED
}
