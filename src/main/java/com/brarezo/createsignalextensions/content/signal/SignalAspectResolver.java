/*
 * Turns Create signal block entities into a SignalReading. resolve first checks whether the
 * current signal is at stop, then whether the signal ahead is, and picks a turnout reading from an
 * explicit direction or, failing that, from a RouteProbe of the current boundary; otherwise it
 * steps down from the next signal's aspect. isStop and isProtectedBlockOccupied both locate the
 * signal's side of its boundary with sideFor and read the matching edge group from
 * Create.RAILWAYS, but default oppositely when anything is missing.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.content.route.RouteProbe;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;

import java.util.UUID;

public final class SignalAspectResolver {
    private SignalAspectResolver() {
    }

    /**
     * Passes NONE and no next aspect, leaving occupancy and the route probe to decide the reading.
     */
    public static SignalReading resolve(SignalBlockEntity current, SignalBlockEntity next) {
        return resolve(current, next, TurnoutDirection.NONE, null);
    }

    public static SignalReading resolve(
            SignalBlockEntity current,
            SignalBlockEntity next,
            TurnoutDirection routeDirection
    ) {
        return resolve(current, next, routeDirection, null);
    }

    public static SignalReading resolve(
            SignalBlockEntity current,
            SignalBlockEntity next,
            TurnoutDirection routeDirection,
            SignalAspect nextNswAspect
    ) {
        if (current == null || isStop(current)) {
            return SignalReading.stop();
        }

        // A null next signal counts as clear here, unlike isStop(null); a supplied STOP aspect
        // forces stop even when next is clear.
        boolean nextIsStop = next != null && isStop(next);
        if (nextNswAspect == SignalAspect.STOP) {
            nextIsStop = true;
        }

        // An explicit direction wins over the route probe, and null is treated like NONE.
        if (routeDirection != null && routeDirection != TurnoutDirection.NONE) {
            return nextIsStop ? SignalReading.cautionTurnout(routeDirection) : SignalReading.mediumTurnout(routeDirection);
        }

        // Only the exact route types DIVERGING LEFT and DIVERGING RIGHT give a turnout; any other
        // type or an unresolved probe falls through to the plain aspects.
        RouteProbe.Result route = RouteProbe.probe(current.getSignal(), current.getBlockPos(), 128.0);
        if (route.resolved()) {
            TurnoutDirection direction = TurnoutDirection.NONE;
            if ("DIVERGING LEFT".equals(route.routeType())) {
                direction = TurnoutDirection.LEFT;
            } else if ("DIVERGING RIGHT".equals(route.routeType())) {
                direction = TurnoutDirection.RIGHT;
            }
            if (direction != TurnoutDirection.NONE) {
                return nextIsStop ? SignalReading.cautionTurnout(direction) : SignalReading.mediumTurnout(direction);
            }
        }

        if (nextIsStop) {
            return SignalReading.caution();
        }
        // Example: with next clear and aspect CAUTION the result is MEDIUM, MEDIUM gives
        // PRELIMINARY_MEDIUM, and PROCEED or no aspect gives PROCEED.
        if (nextNswAspect == SignalAspect.CAUTION
                || nextNswAspect == SignalAspect.CAUTION_TURNOUT
                || nextNswAspect == SignalAspect.MEDIUM_TURNOUT) {
            return SignalReading.medium();
        }
        if (nextNswAspect == SignalAspect.MEDIUM) {
            return SignalReading.preliminaryMedium();
        }
        return SignalReading.proceed();
    }

    public static String createState(SignalBlockEntity signal) {
        return signal == null ? "MISSING" : signal.getState().name();
    }

    /**
     * Every missing piece (signal, boundary, side or edge group) reads as stop, and a forced-red
     * side stops regardless of occupancy.
     */
    public static boolean isStop(SignalBlockEntity signal) {
        if (signal == null) {
            return true;
        }

        SignalBoundary boundary = signal.getSignal();
        if (boundary == null) {
            return true;
        }

        UUID groupId;
        Boolean side = sideFor(signal, boundary);
        if (side == null) {
            return true;
        }
        if (boundary.isForcedRed(side)) {
            return true;
        }

        if (isChain(signal)) {
            // Chain signals follow the Create signal state rather than local occupancy.
            return signal.getState().name().equals("RED");
        }

        groupId = boundary.groups.get(side);
        if (groupId == null) {
            return true;
        }
        SignalEdgeGroup group = Create.RAILWAYS.signalEdgeGroups.get(groupId);
        return group == null || group.isOccupiedUnless(boundary);
    }

    /**
     * Checks the true side's map first and returns null when the position is registered on neither
     * side, which callers treat as stop or as unoccupied.
     */
    private static Boolean sideFor(SignalBlockEntity signal, SignalBoundary boundary) {
        if (boundary.blockEntities.get(true).containsKey(signal.getBlockPos())) {
            return true;
        }
        if (boundary.blockEntities.get(false).containsKey(signal.getBlockPos())) {
            return false;
        }
        return null;
    }

    /**
     * True only when Create records a CROSS_SIGNAL type for this signal's position on its
     * boundary.
     */
    public static boolean isChain(SignalBlockEntity signal) {
        return signal != null
                && signal.getSignal() != null
                && signal.getSignal().getTypeFor(signal.getBlockPos()) == SignalBlock.SignalType.CROSS_SIGNAL;
    }

    /**
     * Same lookup as isStop without the forced-red and chain checks, and every missing piece reads
     * as unoccupied rather than stop.
     */
    public static boolean isProtectedBlockOccupied(SignalBlockEntity signal) {
        if (signal == null) {
            return false;
        }
        SignalBoundary boundary = signal.getSignal();
        if (boundary == null) {
            return false;
        }
        Boolean side = sideFor(signal, boundary);
        if (side == null) {
            return false;
        }
        UUID groupId = boundary.groups.get(side);
        if (groupId == null) {
            return false;
        }
        SignalEdgeGroup group = Create.RAILWAYS.signalEdgeGroups.get(groupId);
        return group != null && group.isOccupiedUnless(boundary);
    }
}
