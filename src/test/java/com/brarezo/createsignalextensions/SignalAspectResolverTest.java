/*
 * Checks the rules SignalAspectResolver follows on a straight track a-b-c with an entry signal on
 * each edge. resolve steps the current signal's reading down from the one shown ahead and turns it
 * into a turnout reading when a direction is given or a probed train diverges. isStop and
 * isProtectedBlockOccupied read the forced-red flag and the state of the signal's protected group.
 * A block is occupied by adding a train to that group.
 */
package com.brarezo.createsignalextensions;

import static com.brarezo.createsignalextensions.content.signal.SignalAspect.*;
import static com.brarezo.createsignalextensions.content.signal.SignalAspectResolver.isProtectedBlockOccupied;
import static com.brarezo.createsignalextensions.content.signal.SignalAspectResolver.isStop;
import static com.brarezo.createsignalextensions.content.signal.SignalAspectResolver.resolve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarezo.createsignalextensions.content.signal.SignalAspect;
import com.brarezo.createsignalextensions.content.signal.SignalAspectResolver;
import com.brarezo.createsignalextensions.content.signal.SignalReading;
import com.brarezo.createsignalextensions.content.signal.TurnoutDirection;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The rules SignalAspectResolver works readings out by, which J3's refresh rests on. */
class SignalAspectResolverTest {
    private final Launcher game = Launcher.boot();
    private final Railway rail = new Railway(game);
    /**
     * connect returns the node it links to, so b and c are built in line as a straight run of
     * 32-block edges.
     */
    private final TrackNode a = rail.node(0, 0), b = rail.connect(a, rail.node(32, 0)), c = rail.connect(b, rail.node(64, 0));
    /**
     * current guards a-b at 10.5 along the edge; next guards b-c at 8.5.
     */
    private final SignalBlockEntity current = rail.signal(new BlockPos(10, Railway.Y, 2), a, b, 10.5, true, SignalBlock.SignalType.ENTRY_SIGNAL);
    private final SignalBlockEntity next = rail.signal(new BlockPos(40, Railway.Y, 2), b, c, 8.5, true, SignalBlock.SignalType.ENTRY_SIGNAL);

    private static SignalReading reading(SignalAspect aspect, TurnoutDirection direction) {
        return new SignalReading(aspect, direction);
    }

    private void occupy(SignalBlockEntity signal) {
        // Adding a train to the group's list is enough to occupy the block; the train stands at 25
        // on a-b.
        Railway.protectedGroup(signal).trains.add(rail.train("occupier", a, b, 25, 3));
    }

    @Test
    void theNextSignalAndTheAspectItShowsStepTheReadingDown() {
        // With no next signal a clear current signal proceeds; with no current signal the reading
        // is stop.
        assertEquals(SignalReading.proceed(), resolve(current, null));
        assertEquals(SignalReading.stop(), resolve(null, next));
        // A reported stop counts even while the next Create signal is clear.
        assertEquals(List.of(CAUTION, MEDIUM, MEDIUM, MEDIUM, PRELIMINARY_MEDIUM, PROCEED, PROCEED),
            Stream.of(STOP, CAUTION, CAUTION_TURNOUT, MEDIUM_TURNOUT, MEDIUM, PRELIMINARY_MEDIUM, PROCEED)
                .map(ahead -> resolve(current, next, TurnoutDirection.NONE, ahead).aspect()).toList());
        // In the table above each aspect ahead steps the reading down one: STOP gives CAUTION, any
        // caution or medium turnout gives MEDIUM, MEDIUM gives PRELIMINARY_MEDIUM, and the rest
        // give PROCEED. An occupied next signal counts as stop even when PROCEED is reported
        // ahead.
        occupy(next);
        assertEquals(SignalReading.caution(), resolve(current, next, TurnoutDirection.NONE, PROCEED));
        // Its own stop wins over everything else.
        occupy(current);
        assertEquals(SignalReading.stop(), resolve(current, null, TurnoutDirection.LEFT, PROCEED));
    }

    @Test
    void aGivenDirectionOrAProbedDivergingRouteGivesATurnoutReading() {
        TrackNode left = rail.connect(b, rail.node(64, -16));
        // A given RIGHT with next clear gives a medium turnout to the right.
        assertEquals(reading(MEDIUM_TURNOUT, TurnoutDirection.RIGHT), resolve(current, next, TurnoutDirection.RIGHT));
        // A train routed onto the left branch is found when no direction is given.
        rail.train("runner", a, b, 5, 3).navigation.startNavigation(new GlobalStation("Yard"),
            List.of(Couple.create(a, b), Couple.create(b, left)));
        // With no direction given, the train routed from b onto left sets the turnout side to
        // LEFT.
        assertEquals(reading(MEDIUM_TURNOUT, TurnoutDirection.LEFT), resolve(current, null));
        // A stop ahead with a given direction gives a caution turnout that keeps that direction.
        assertEquals(reading(CAUTION_TURNOUT, TurnoutDirection.RIGHT), resolve(current, null, TurnoutDirection.RIGHT, STOP));
        occupy(next);
        // With next occupied and the runner still on the left branch, the reading is a caution
        // turnout to the left.
        assertEquals(reading(CAUTION_TURNOUT, TurnoutDirection.LEFT), resolve(current, next));
        // Turnout readings without a direction are plain ones.
        assertEquals(SignalReading.caution(), SignalReading.cautionTurnout(TurnoutDirection.NONE));
        assertEquals(SignalReading.medium(), SignalReading.mediumTurnout(TurnoutDirection.NONE));
    }

    @Test
    void aSignalReadsStopWhenForcedRedOrItsGroupIsOccupiedReservedOrMissing() {
        assertFalse(isStop(current));
        SignalBoundary boundary = current.getSignal();
        // Forced red alone makes a stop, but it does not count as occupying the block.
        boundary.setForcedRed(true, true);
        assertTrue(isStop(current));
        assertFalse(isProtectedBlockOccupied(current));
        boundary.setForcedRed(true, false);

        SignalEdgeGroup group = Railway.protectedGroup(current);
        // A group reserved by this signal's own boundary does not stop it; a reservation by
        // another boundary both stops it and counts as occupied.
        group.reserved = boundary;
        assertFalse(isStop(current));
        group.reserved = next.getSignal();
        assertTrue(isStop(current) && isProtectedBlockOccupied(current));
        group.reserved = null;
        // A group id that matches no group, or no id at all, reads stop without counting as
        // occupied.
        boundary.groups.set(true, UUID.randomUUID());
        assertTrue(isStop(current));
        assertFalse(isProtectedBlockOccupied(current));
        boundary.groups.set(true, null);
        assertTrue(isStop(current));
        boundary.groups.set(true, group.id);
        // A signal block on neither side of its boundary, or bound to none, reads stop.
        boundary.blockEntities.get(true).remove(current.getBlockPos());
        assertTrue(isStop(current));
        BlockPos loose = new BlockPos(20, Railway.Y, 2);
        game.level.setBlock(loose, AllBlocks.TRACK_SIGNAL.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(isStop((SignalBlockEntity) game.level.getBlockEntity(loose)));
    }

    @Test
    void aChainSignalFollowsItsCreateStateUnlessForcedRed() {
        // A CROSS_SIGNAL counts as a chain signal; the ENTRY_SIGNAL current does not.
        SignalBlockEntity chain = rail.signal(new BlockPos(50, Railway.Y, 2), b, c, 18.5, true, SignalBlock.SignalType.CROSS_SIGNAL);
        assertTrue(SignalAspectResolver.isChain(chain) && !SignalAspectResolver.isChain(current));
        Railway.protectedGroup(chain).trains.add(rail.train("occupier", b, c, 25, 3));
        // An occupied group does not stop a chain signal; only its Create state or forced red
        // does.
        assertFalse(isStop(chain));
        assertTrue(isProtectedBlockOccupied(chain));
        chain.enterState(SignalBlockEntity.SignalState.RED);
        assertTrue(isStop(chain));
        chain.enterState(SignalBlockEntity.SignalState.YELLOW);
        // Forced red wins over the YELLOW state.
        chain.getSignal().setForcedRed(true, true);
        assertTrue(isStop(chain));
    }
}
