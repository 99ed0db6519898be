/*
 * Links display blocks to Create signals with the linking tool and checks what each display shows
 * after the periodic refresh. Before each test a new game is booted with a straight railway of
 * nodes a, b and c at x 0, 32 and 64, and Create signals are placed on its edges through Railway.
 * The helpers work in order: signal places a boundary, put sets display blocks in a row, link
 * pairs sources with targets, occupy or routeTrain changes what Create sees, and shown reads the
 * result back. Each test then ticks the game and compares shown with the expected aspect names.
 */
package com.brarezo.createsignalextensions;

import static com.brarezo.createsignalextensions.ModBlocks.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.brarezo.createsignalextensions.content.signal.DoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.GroundShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.MainlineAddonLampBlock;
import com.brarezo.createsignalextensions.content.signal.RepeaterSignalBlock;
import com.brarezo.createsignalextensions.content.signal.SignalAspectLinkManager;
import com.brarezo.createsignalextensions.content.signal.SingleColourLightSignalBlock;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlockEntity;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** J3 and J11: on every refresh, linked displays show the aspect worked out from their Create signal. */
class AspectRefreshTest {
    private Launcher game;
    private Railway rail;
    private TrackNode a, b, c;

    @BeforeEach
    void world() {
        // Booted before each test, so links, signals and trains from one test are not seen by the
        // next.
        game = Launcher.boot();
        rail = new Railway(game);
        a = rail.node(0, 0);
        b = rail.connect(a, rail.node(32, 0));
        c = rail.connect(b, rail.node(64, 0));
    }

    /** A Create signal beside the track at x, on the edge from one node to the next. */
    private SignalBlockEntity signal(int x, TrackNode from, TrackNode to, SignalBlock.SignalType... type) {
        // The position is measured from the from node's centre, so the boundary sits level with
        // the block's centre; for signal(40, b, c) it is 40.5 - 32.5 = 8 blocks along b to c. Only
        // the first vararg is read, and ENTRY_SIGNAL is used when none is given.
        return rail.signal(new BlockPos(x, Railway.Y, 2), from, to, x + 0.5 - from.getLocation().getLocation().x, true,
            type.length > 0 ? type[0] : SignalBlock.SignalType.ENTRY_SIGNAL);
    }

    /** Puts the blocks in a row from x on and gives their positions. */
    private List<BlockPos> put(int x, Block... blocks) {
        // Displays go at height Y + 1 and z 3, one block apart, so put(10, eight blocks) fills x
        // 10 to 17 and a later put(40, ...) does not overlap it.
        List<BlockPos> positions = new ArrayList<>();
        for (Block block : blocks) {
            // x++ is a post-increment, so the first block lands at the given x.
            positions.add(new BlockPos(x++, Railway.Y + 1, 3));
            game.level.setBlock(positions.get(positions.size() - 1), block.defaultBlockState(), Block.UPDATE_ALL);
        }
        return positions;
    }

    /** With the linking tool, sneak-uses the source, then uses a target, for each target. */
    private void link(BlockPos source, List<BlockPos> targets) {
        // The tool is held once; each pass then selects the source again before using one target,
        // so every target is paired with the same source.
        game.hold(new ItemStack(CreateSignallingAdditions.SIGNAL_LINKING_TOOL.get()));
        for (BlockPos target : targets) {
            game.sneak(true);
            game.useItemOn(source, Direction.UP);
            game.sneak(false);
            game.useItemOn(target, Direction.NORTH);
        }
    }

    private void link(SignalBlockEntity source, List<BlockPos> targets) {
        link(source.getBlockPos(), targets);
    }

    /** What each display shows: its aspect, the repeater's proceed, the lamps lit or the nixie's text. */
    private List<String> shown(List<BlockPos> displays) {
        // The stream keeps the input order, so the list lines up with the positions. Any block not
        // matched by an earlier check is read as a ground shunt signal and must have that ASPECT
        // property.
        return displays.stream().map(pos -> {
            BlockState state = game.level.getBlockState(pos);
            // The repeater has no named aspect, only its PROCEED flag, which reads as "PROCEED" or
            // "OFF".
            if (state.getBlock() instanceof RepeaterSignalBlock)
                return state.getValue(RepeaterSignalBlock.PROCEED) ? "PROCEED" : "OFF";
            // The lamp's parts are joined: shunt lit gives "SHUNT", dead end lit gives "DEAD_END",
            // and LIT false adds "OFF", so an unlit lamp with neither flag reads "OFF".
            if (state.getBlock() instanceof MainlineAddonLampBlock)
                return (state.getValue(MainlineAddonLampBlock.SHUNT_LIT) ? "SHUNT" : "")
                    + (state.getValue(MainlineAddonLampBlock.DEAD_END_LIT) ? "DEAD_END" : "") + (state.getValue(MainlineAddonLampBlock.LIT) ? "" : "OFF");
            // The nixie is matched by its block entity, not its block, and yields the custom text
            // it was given, such as "P", "C" or "S" in the tests below.
            if (game.level.getBlockEntity(pos) instanceof NixieTubeBlockEntity nixie)
                return nixie.getCustomText();
            if (state.getBlock() instanceof SingleColourLightSignalBlock)
                return state.getValue(SingleColourLightSignalBlock.ASPECT).name();
            if (state.getBlock() instanceof DoubleColourLightSignalBlock)
                return state.getValue(DoubleColourLightSignalBlock.ASPECT).name();
            return state.getValue(GroundShuntSignalBlock.ASPECT).name();
        }).toList();
    }

    /**
     * Adds a 3-block train, front 25 blocks along from to to, to the group the signal protects,
     * which turns that signal's block occupied.
     */
    private void occupy(SignalBlockEntity signal, TrackNode from, TrackNode to) {
        Railway.protectedGroup(signal).trains.add(rail.train("occupier", from, to, 25, 3));
    }

    /** A train a little before the first signal, sent along the nodes. */
    private void routeTrain(TrackNode... nodes) {
        // Consecutive nodes become the path edges; routeTrain(a, b, branch) gives (a, b) then (b,
        // branch).
        List<Couple<TrackNode>> path = new ArrayList<>();
        for (int i = 1; i < nodes.length; i++)
            path.add(Couple.create(nodes[i - 1], nodes[i]));
        // The train starts 5 blocks along the first edge, before the signal at x 10, so it is the
        // next signal on this path.
        rail.train("runner", nodes[0], nodes[1], 5, 3).navigation.startNavigation(new GlobalStation("Depot"), path);
    }

    @Test
    void linkedDisplaysFollowTheirCreateSignalAndTheNextSignal() {
        // first guards a to b and second guards b to c; both show green from Railway.signal.
        SignalBlockEntity first = signal(10, a, b), second = signal(40, b, c);
        List<BlockPos> displays = put(10, NSW_SINGLE_COLOUR_SIGNAL.get(), NSW_DOUBLE_COLOUR_SIGNAL.get(),
            NSW_SINGLE_COLOUR_TWO_ASPECT_SIGNAL.get(), NSW_SINGLE_COLOUR_FIXED_RED_SIGNAL.get(),
            NSW_DOUBLE_COLOUR_FIXED_RED_SIGNAL.get(), NSW_GROUND_SHUNT_SIGNAL.get(),
            NSW_HANGING_RUNNING_SHUNT_SIGNAL.get(), AllBlocks.NIXIE_TUBE);
        link(first, displays);
        List<BlockPos> next = put(40, NSW_DOUBLE_COLOUR_SIGNAL.get());
        link(second, next);
        // The first display, a single colour head, is linked to the next head, so it takes that
        // head into account for its own aspect.
        link(displays.get(0), next);
        // Twenty ticks cover at least one refresh after linking. The fixed red heads stay at STOP
        // even with the line clear.
        game.tick(20);
        assertEquals(List.of("PROCEED", "PROCEED", "PROCEED", "STOP", "STOP", "SHUNT_PROCEED", "RUNNING_PROCEED", "P"), shown(displays));
        // second's block becomes occupied, so the next head will go to STOP and the heads before
        // it step down.
        occupy(second, b, c);
        // Displays change on the next refresh, every signal_refresh_ticks (10).
        game.tick(9);
        assertEquals(List.of("PROCEED"), shown(next));
        game.tick(1);
        assertEquals(List.of("STOP"), shown(next));
        // Heads that can show caution drop to it; the two aspect head keeps PROCEED, and the fixed
        // red and shunt heads are unchanged.
        assertEquals(List.of("CAUTION", "CAUTION", "PROCEED", "STOP", "STOP", "SHUNT_PROCEED", "RUNNING_PROCEED", "C"), shown(displays));
        occupy(first, a, b);
        game.tick(10);
        // With first's own block occupied, every display, shunt heads included, goes to STOP.
        assertEquals(List.of("STOP", "STOP", "STOP", "STOP", "STOP", "STOP", "STOP", "S"), shown(displays));
    }

    @Test
    void aDivergingRouteShowsATurnoutAspectWhereTheBlockHasOne() {
        // A branch from b to (64, 16), so a route through b to branch diverges from the straight
        // line on to c.
        TrackNode branch = rail.connect(b, rail.node(64, 16));
        SignalBlockEntity first = signal(10, a, b);
        List<BlockPos> displays = put(10, NSW_SINGLE_COLOUR_DIVERGING_SIGNAL.get(), NSW_SINGLE_COLOUR_SIGNAL.get(),
            NSW_DOUBLE_COLOUR_DIVERGING_SIGNAL.get(), NSW_DOUBLE_COLOUR_UNIVERSAL_SIGNAL.get(),
            NSW_DOUBLE_COLOUR_UNIVERSAL_TUNNEL_SIGNAL.get(), NSW_DOUBLE_COLOUR_SIGNAL.get(), AllBlocks.NIXIE_TUBE);
        link(first, displays);
        // The routed train makes first's route take the branch.
        routeTrain(a, b, branch);
        game.tick(10);
        // A plain single colour head cannot show a turnout and holds at stop; a plain double
        // colour head shows medium. The medium turnout flashes.
        assertEquals(List.of("MEDIUM_TURNOUT_RIGHT_ON", "STOP", "MEDIUM_TURNOUT", "MEDIUM_TURNOUT", "MEDIUM_TURNOUT", "MEDIUM", "M"),
            shown(displays));
        game.tick(10);
        // Ten ticks later the flashing single colour head is in its other phase.
        assertEquals("MEDIUM_TURNOUT_RIGHT_OFF", shown(displays).get(0));

        // The branch signal is 44.5 - 32.5 = 12 blocks along b to branch.
        SignalBlockEntity onBranch = signal(44, b, branch);
        List<BlockPos> next = put(44, NSW_SINGLE_COLOUR_SIGNAL.get());
        link(onBranch, next);
        link(displays.get(0), next);
        // With the branch block occupied the next head shows STOP, so the turnout heads show their
        // caution forms instead of medium; the plain double colour head stays at MEDIUM.
        occupy(onBranch, b, branch);
        game.tick(10);
        assertEquals(List.of("TURNOUT_RIGHT", "STOP", "CAUTION_TURNOUT", "CAUTION_TURNOUT", "CAUTION_TURNOUT", "MEDIUM", "T"),
            shown(displays));
    }

    @Test
    void convergingHeadsShowTheirTurnoutUnlessAtStop() {
        List<BlockPos> displays = put(10, NSW_SINGLE_COLOUR_CONVERGING_SIGNAL.get(), NSW_DOUBLE_COLOUR_CONVERGING_SIGNAL.get());
        SignalBlockEntity first = signal(10, a, b);
        link(first, displays);
        game.tick(20);
        // With no head linked ahead, the single colour head shows its flashing medium turnout to
        // the left, here in its off phase.
        assertEquals(List.of("MEDIUM_TURNOUT_LEFT_OFF", "MEDIUM_TURNOUT"), shown(displays));
        // Only the first head is linked to the end of line marker at x 30, yet both heads change
        // to their caution turnout forms.
        link(displays.get(0), put(30, NSW_END_OF_LINE_MARKER.get()));
        game.tick(10);
        assertEquals(List.of("TURNOUT_LEFT", "CAUTION_TURNOUT"), shown(displays));
        occupy(first, a, b);
        game.tick(10);
        assertEquals(List.of("STOP", "STOP"), shown(displays));
    }

    @Test
    void aspectsStepDownTowardsAStopAndADistantRepeatsTheHeadItPrecedes() {
        // A fourth node extends the line so there are three signals in a row at x 10, 40 and 70.
        TrackNode d = rail.connect(c, rail.node(96, 0));
        SignalBlockEntity first = signal(10, a, b), second = signal(40, b, c), third = signal(70, c, d);
        List<BlockPos> heads = put(10, NSW_DOUBLE_COLOUR_SIGNAL.get(), NSW_SINGLE_COLOUR_SIGNAL.get());
        List<BlockPos> secondHead = put(40, NSW_DOUBLE_COLOUR_SIGNAL.get());
        List<BlockPos> thirdHead = put(70, NSW_SINGLE_COLOUR_SIGNAL.get());
        // The distant stands at x 5, before the first heads, and is linked below to the first
        // double colour head only.
        List<BlockPos> distant = put(5, NSW_SINGLE_COLOUR_DISTANT_SIGNAL.get());
        link(first, heads);
        link(second, secondHead);
        link(third, thirdHead);
        link(heads.get(0), secondHead);
        link(secondHead.get(0), thirdHead);
        link(distant.get(0), heads.subList(0, 1));
        // Only the third block is occupied; forty ticks give several refreshes for the change to
        // reach the heads back along the chain.
        occupy(third, c, d);
        game.tick(40);
        // Stop, caution, then medium (flashing on a single colour head); the distant shows
        // proceed for a medium ahead.
        assertEquals(List.of("STOP", "CAUTION"), shown(List.of(thirdHead.get(0), secondHead.get(0))));
        assertEquals(List.of("MEDIUM", "MEDIUM_ON", "PROCEED"), shown(List.of(heads.get(0), heads.get(1), distant.get(0))));
        // Occupying the second block puts the second head at STOP, so the first heads drop to
        // CAUTION and the distant shows medium.
        occupy(second, b, c);
        game.tick(40);
        assertEquals(List.of("CAUTION", "CAUTION", "MEDIUM_ON"), shown(List.of(heads.get(0), heads.get(1), distant.get(0))));
        occupy(first, a, b);
        game.tick(20);
        assertEquals(List.of("CAUTION"), shown(distant));
    }

    @Test
    void aChainSignalLooksThroughToTheNextSignalOnTheStraightRoute() {
        SignalBlockEntity second = signal(40, b, c);
        List<BlockPos> head = put(10, NSW_DOUBLE_COLOUR_SIGNAL.get());
        // The first signal is a chain signal (CROSS_SIGNAL) with a head; the second has none yet.
        link(signal(10, a, b, SignalBlock.SignalType.CROSS_SIGNAL), head);
        game.tick(10);
        assertEquals(List.of("PROCEED"), shown(head));
        // While the next signal has no head, its Create state decides.
        occupy(second, b, c);
        game.tick(10);
        assertEquals(List.of("STOP"), shown(head));
        // Once the second signal has a head, that head's STOP makes the chain signal's head show
        // CAUTION rather than STOP.
        link(second, put(40, NSW_DOUBLE_COLOUR_SIGNAL.get()));
        game.tick(20);
        assertEquals(List.of("CAUTION"), shown(head));
    }

    @Test
    void routeIndicationsLightTheAddOnLampsAndHoldTheMainlineAtStop() {
        TrackNode branch = rail.connect(b, rail.node(64, 16));
        // The route interface at x 13 is linked like the displays and gives the route key used
        // below.
        List<BlockPos> displays = put(10, NSW_DOUBLE_COLOUR_DIVERGING_SIGNAL.get(), NSW_MAINLINE_SHUNT_LAMP.get(),
            NSW_POST_RUNNING_SHUNT_SIGNAL.get(), ROUTE_INTERFACE.get());
        link(signal(10, a, b), displays);
        routeTrain(a, b, branch);
        game.tick(20);
        // The fourth position is left out because the route interface has no aspect to read.
        assertEquals(List.of("MEDIUM_TURNOUT", "OFF", "RUNNING_PROCEED"), shown(displays.subList(0, 3)));
        RouteInterfaceBlockEntity ri = (RouteInterfaceBlockEntity) game.level.getBlockEntity(displays.get(3));
        // The route key comes from the interface's probe of the route the train sets.
        String route = ri.getRouteProbeResult().routeKey();
        // A shunt indication for the route holds the main head at STOP and lights the shunt lamp
        // and shunt head.
        ri.setRouteIndication(route, "SHUNT");
        game.tick(10);
        assertEquals(List.of("STOP", "SHUNT", "SHUNT_PROCEED"), shown(displays.subList(0, 3)));
        // A dead end shows caution unless a dead end lamp is there to show it.
        ri.setRouteIndication(route, "DEAD_END");
        game.tick(10);
        assertEquals(List.of("CAUTION_TURNOUT", "OFF", "RUNNING_PROCEED"), shown(displays.subList(0, 3)));
        // The same position now holds a dead end lamp, which takes over showing the dead end, so
        // the main head goes back to STOP.
        game.level.setBlock(displays.get(1), NSW_MAINLINE_DEAD_END_LAMP.get().defaultBlockState(), Block.UPDATE_ALL);
        game.tick(10);
        assertEquals(List.of("STOP", "DEAD_END"), shown(displays.subList(0, 2)));
    }

    @Test
    void theRepeaterFollowsItsCreateSignalAndAnEndOfLineMarkerEndsTheChain() {
        SignalBlockEntity first = signal(10, a, b);
        List<BlockPos> displays = put(10, NSW_SINGLE_COLOUR_SIGNAL.get(), NSW_REPEATER_SIGNAL.get());
        link(first, displays);
        // The single colour head is linked to an end of line marker at x 30, which ends the chain,
        // so it shows CAUTION rather than PROCEED.
        link(displays.get(0), put(30, NSW_END_OF_LINE_MARKER.get()));
        game.tick(10);
        assertEquals(List.of("CAUTION", "PROCEED"), shown(displays));
        occupy(first, a, b);
        game.tick(10);
        // With the block occupied the repeater shows "OFF".
        assertEquals(List.of("STOP", "OFF"), shown(displays));
    }

    @Test
    void unlinkedDisplaysShowTheirUnlinkedIndicationOrOutOfUseWhenConfigured() {
        List<BlockPos> displays = put(10, NSW_SINGLE_COLOUR_SIGNAL.get(), NSW_DOUBLE_COLOUR_SIGNAL.get(),
            NSW_SINGLE_COLOUR_DISTANT_SIGNAL.get(), NSW_SINGLE_COLOUR_TWO_ASPECT_SIGNAL.get());
        game.tick(10);
        // Unlinked main heads start at STOP, the distant shows UNLINKED, and the two aspect head
        // stays at STOP.
        assertEquals(List.of("STOP", "STOP", "UNLINKED", "STOP"), shown(displays));
        game.tick(20);
        // Twenty ticks later the single and double colour heads go DARK while the others keep
        // their indication.
        assertEquals(List.of("DARK", "DARK", "UNLINKED", "STOP"), shown(displays));
        CommonConfig.OUT_OF_USE_X.set(true);
        // The finally block sets the shared config back to false so later tests do not start with
        // it on.
        try {
            game.tick(5);
            assertEquals(List.of("OUT_OF_USE", "OUT_OF_USE", "OUT_OF_USE", "STOP"), shown(displays));
        } finally {
            CommonConfig.OUT_OF_USE_X.set(false);
        }
    }
}
