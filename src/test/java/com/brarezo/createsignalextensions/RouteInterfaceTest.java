/*
 * Drives the route interface end to end in a booted game. Each test lays the a-j-s/d track, puts a
 * train before the signal with a navigation path, then places and links blocks through simulated
 * item use and screen clicks. It then checks the interface's probed route, the text its screens
 * draw, and the values it hands to display links and theatre indicators. The helpers build on one
 * another: send makes and routes a train, and routeInterface places and links the interface so it
 * probes that train. open then shows the interface's screen, and shown and clickNear read and
 * click the text that screen last drew.
 */
package com.brarezo.createsignalextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarezo.createsignalextensions.client.RouteInterfaceScreen;
import com.brarezo.createsignalextensions.client.RoutePathMapScreen;
import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.brarezo.createsignalextensions.content.route.RouteProbe;
import com.brarezo.createsignalextensions.content.theatre.ShuntTheatreBlockEntity;
import com.brarezo.createsignalextensions.content.theatre.SmallTheatreBoxBlock;
import com.brarezo.createsignalextensions.content.theatre.SmallTheatreBoxBlockEntity;
import com.brarezo.createsignalextensions.network.RequestRouteConfigPayload;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * J6 route probing, J12 the route interface screen, J13 the route path map, J14 its display
 * sources, J15-J17 the theatre indicators, and the rules they rest on. The track: a=(0,0) to the
 * junction j=(32,0), then straight on to s=(64,0) or diverging right to d=(64,12); a Create
 * signal on a-j faces trains from a; each test has a world of its own.
 */
class RouteInterfaceTest {
    /**
     * Route key of the diverging route from the junction to d, built from each node's block centre
     * at Y 64: j=(32,0) gives 32.5,64.0,0.5 and d=(64,12) gives 64.5,64.0,12.5.
     */
    private static final String D_KEY = "32.5,64.0,0.5 -> 64.5,64.0,12.5";
    /**
     * JUnit makes a new instance for each test method by default, so every test boots and builds
     * its own world here.
     */
    private final Launcher game = Launcher.boot();
    private final Railway rail = new Railway(game);
    /**
     * j is the junction; s lies straight on from a-j and d lies off to the right of it.
     */
    private final TrackNode a = rail.node(0, 0), j = rail.node(32, 0), s = rail.node(64, 0), d = rail.node(64, 12);
    /**
     * The interface sits one block above the signal's level and two blocks further from the track,
     * so placing it never lands on the signal.
     */
    private final BlockPos signalPos = new BlockPos(16, Railway.Y, 2), ri = new BlockPos(16, Railway.Y + 1, 4);
    /**
     * Create's boundary for the signal at signalPos; the route-type test passes it straight to
     * RouteProbe.probe.
     */
    private final SignalBoundary boundary;

    RouteInterfaceTest() {
        rail.connect(a, j);
        rail.connect(j, s);
        rail.connect(j, d);
        // The signal stands 16 along a-j. Trains made at 10 and 14 on that edge are therefore
        // before it, and the one at 14 is the nearer.
        boundary = rail.signal(signalPos, a, j, 16, true, SignalBlock.SignalType.ENTRY_SIGNAL).getSignal();
    }

    /** A train on a-j before the signal, sent to a station along the nodes. */
    private Train send(String station, TrackNode... nodes) {
        // T1 stands at 10 along a-j, short of the signal at 16, so the probe from that signal
        // finds it.
        Train train = rail.train("T1", a, j, 10, 4);
        route(train, station, nodes);
        return train;
    }

    /**
     * Turns the node list into consecutive edge pairs, so (a, j, d) gives a-j then j-d; a single
     * node gives an empty path.
     */
    private static void route(Train train, String station, TrackNode... nodes) {
        List<Couple<TrackNode>> path = new ArrayList<>();
        for (int i = 1; i < nodes.length; i++)
            path.add(Couple.create(nodes[i - 1], nodes[i]));
        // Starting navigation again on a train that is already routed gives it the new destination
        // and path; the tests use this to switch a train between s and d.
        train.navigation.startNavigation(new GlobalStation(station), path);
    }

    /** Places a block from its item on a stone block below pos. */
    private void place(ItemLike item, BlockPos pos) {
        // The item is then used on this stone's top face, so the block is placed at pos itself.
        game.level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        game.hold(new ItemStack(item));
        game.useItemOn(pos.below(), Direction.UP);
    }

    /** With the linking tool, sneak-uses the source, then uses the target; the hand is left empty. */
    private void link(BlockPos source, BlockPos target) {
        game.hold(new ItemStack(CreateSignallingAdditions.SIGNAL_LINKING_TOOL.get()));
        // A sneak-use picks the source; the plain use that follows binds it to the target.
        game.sneak(true);
        game.useItemOn(source, Direction.UP);
        game.sneak(false);
        game.useItemOn(target, Direction.UP);
        // Emptying the hand keeps a later useItemOn, such as the one in open, from using the tool
        // again.
        game.hold(ItemStack.EMPTY);
    }

    /**
     * Callers send a train first: the interface is placed and linked, and after one tick its probe
     * result holds that train's route.
     */
    private RouteInterfaceBlockEntity routeInterface() {
        place(ModBlocks.ROUTE_INTERFACE.get(), ri);
        link(signalPos, ri);
        game.tick(1);
        return (RouteInterfaceBlockEntity) game.level.getBlockEntity(ri);
    }

    private void open() {
        // With the hand left empty by link, this use opens the interface's screen.
        game.useItemOn(ri, Direction.UP);
        game.tick(1);
    }

    private List<String> shown() {
        // Texts of one fresh render in draw order; the callers test them with contains or
        // containsAll, so order and position are ignored.
        return game.renderScreen().drawn().stream().map(GuiGraphics.DrawnText::text).toList();
    }

    /** Clicks dx, dy screen pixels from the last place the screen drew text, e.g. into a box under its caption. */
    private void clickNear(String text, double dx, double dy) {
        // reduce keeps the last match, so the latest draw of a repeated text wins; orElseThrow
        // fails the test if the text was never drawn.
        GuiGraphics.DrawnText at = game.renderScreen().drawn().stream().filter(t -> t.text().equals(text)).reduce((x, y) -> y).orElseThrow();
        // Button 0 is the left button. The offset is added to the centre of the text: dy 15 lands
        // in the box under a caption, and dx -6 lands just left of a path number.
        game.minecraft.screen.mouseClicked(at.centreX() + dx, at.centreY() + dy, 0);
    }

    @Test
    void trainAcrossTheSignalGivesARouteTheInterfaceLearnsLabelsAndShows() {
        // Path a-j-d takes the branch to d, so the probe gives key D_KEY and type DIVERGING RIGHT.
        Train train = send("Central", a, j, d);
        RouteInterfaceBlockEntity be = routeInterface();
        RouteProbe.Result route = be.getRouteProbeResult();
        assertEquals(List.of(true, D_KEY, "DIVERGING RIGHT", "Central", "T1"),
            List.of(route.resolved(), route.routeKey(), route.routeType(), route.destinationName(), route.trainName()));

        open();
        assertInstanceOf(RouteInterfaceScreen.class, game.minecraft.screen);
        game.click("SIGNAL INFO  ▸");
        game.click("ROUTES  ▸");
        // Before anything is labelled, the current route reads Unmapped, and the one learned route
        // is 1 of 1 and active.
        assertTrue(shown().containsAll(List.of("Aspect: GREEN", "Destination: Central", "Current route: Unmapped",
            "Route 1 of 1 (active)", "NORMAL", "DIVERGING RIGHT  ▾")));
        clickNear("Label", 0, 15);
        game.type("Platform 2");
        clickNear("Large Theatre", 0, 15);
        // The lower-case r comes back as R from getSelectedTheatreIndication below.
        game.type("r");
        game.click("SAVE");
        // Clicking NORMAL turns the route's indication to SHUNT, as the assertion below shows.
        game.click("NORMAL");
        game.click("DIVERGING RIGHT  ▾");
        // The type picked from the list overrides the probed DIVERGING RIGHT.
        game.click("DIVERGING LEFT");
        // The ticks let the edits reach the block entity before its getters are read.
        game.tick(2);
        assertEquals(List.of("Platform 2", "R", "SHUNT", "DIVERGING LEFT"), List.of(be.getSelectedRouteDisplayValue(),
            be.getSelectedTheatreIndication(), be.getSelectedRouteIndication(), be.getSelectedRouteType()));
        assertTrue(shown().contains("Current route: Platform 2"));

        game.click("SMALL THEATRE");
        clickNear("Cell 1", 0, 15);
        game.type("p1");
        game.click("SAVE");
        game.tick(2);
        // Only cell 1 was filled: p1 comes back as P1, and the other five cells stay empty
        // strings.
        assertEquals(List.of("P1", "", "", "", "", ""), be.getSelectedSmallTheatreIndications());
        game.click("BACK");

        // While the screen is open it follows the interface: the train now sets the straight route.
        route(train, "North", a, j, s);
        // Twenty ticks let the interface probe the new path; the screen that stays open then lists
        // the straight route as a second one.
        game.tick(20);
        game.click("SIGNAL INFO  ▸");
        game.click("ROUTES  ▸");
        assertTrue(shown().containsAll(List.of("Destination: North", "Route 2 of 2", "SHUNT")));
        // The route deleted here is D_KEY's, and its label goes with it, leaving one route, which
        // is active.
        game.click("DELETE ROUTE");
        game.tick(2);
        assertNull(be.getRouteLabel(D_KEY));
        assertTrue(shown().contains("Route 1 of 1 (active)"));
    }

    @Test
    void interfaceScreenSetsRangeLearningAndDestinationRules() {
        send("Central", a, j, d);
        RouteInterfaceBlockEntity be = routeInterface();
        open();
        game.click("SIGNAL INFO  ▸");
        // One step of 16 up from the starting range gives the 144 checked below.
        game.click("+");
        game.click("ROUTES  ▸");
        game.click("ALLOW NEW ROUTES: ON");
        game.tick(2);
        // Clearing the learned routes leaves the screen with "No routes found yet".
        game.click("CLEAR LOADED ROUTES");
        game.tick(2);
        assertEquals(144, be.getAutomaticRouteRange());
        assertFalse(be.isAllowNewRoutes());
        assertTrue(shown().containsAll(List.of("144 blocks", "ALLOW NEW ROUTES: OFF", "No routes found yet")));

        // Collapsing both sections brings the destination rules button into reach.
        game.click("SIGNAL INFO  ▾");
        game.click("ROUTES  ▾");
        game.click("DESTINATION RULES  (* any, ? one)  ▸");
        game.click("NEW");
        clickNear("Station / destination pattern", 0, 15);
        // cen* matches the destination Central, so this rule applies to the train.
        game.type("cen*");
        clickNear("Theatre", 0, 15);
        game.type("c");
        game.click("SAVE");
        game.click("SMALL THEATRE");
        clickNear("Cell 2", 0, 15);
        game.type("x2");
        game.click("SAVE");
        game.tick(2);
        // The rule's theatre C is upper-cased and takes the place of the route's own indication.
        assertEquals("C", be.getSelectedTheatreIndication());
        // Cell 2 is the second of the six, so X2 lands at index 1.
        assertEquals(List.of("", "X2", "", "", "", ""), be.getSelectedSmallTheatreIndications());

        game.click("BACK");
        // The ticks let the saved rule reach the block entity before its editor opens again.
        game.tick(6);
        game.click("DESTINATION RULES  (* any, ? one)  ▸");
        assertTrue(shown().containsAll(List.of("Rule 1 / 1", "cen*", "C")));
        // Deleting the only rule drops its C, and the editor falls back to a blank new rule.
        game.click("DELETE");
        game.tick(2);
        assertEquals("", be.getSelectedTheatreIndication());
        assertTrue(shown().contains("New rule"));
    }

    @Test
    void ruleMappingScreenTakesTheCellsARefreshBringsWhileItIsOpen() {
        send("Central", a, j, d);
        RouteInterfaceBlockEntity be = routeInterface();
        open();
        game.click("DESTINATION RULES  (* any, ? one)  ▸");
        game.click("NEW");
        // NEW leaves the pattern box ready for typing, so no click into it is needed.
        game.type("cen*");
        game.click("SMALL THEATRE");
        game.tick(1);
        // Another player saves cells for the rule; then a refresh asked for earlier arrives.
        be.setDestinationRule("cen*", "cen*", "", List.of("B2", "", "", "", "", ""));
        // The request is sent with the interface's position and 0L; its reply reaches the mapping
        // screen while that screen is still open.
        PacketDistributor.sendToServer(new RequestRouteConfigPayload(ri, 0L));
        game.tick(1);
        game.click("SAVE");
        game.tick(1);
        // SAVE keeps B2, the cell the refresh brought, and does not write back the empty cells the
        // screen showed before.
        assertEquals(List.of("B2", "", "", "", "", ""), be.getSelectedSmallTheatreIndications());
    }

    @Test
    void pathMapShowsTheLearnedPathsAndEditsTheSelectedRoute() {
        Train train = send("Central", a, j, d);
        RouteInterfaceBlockEntity be = routeInterface();
        // Sending the same train on to s and ticking teaches the interface a second, straight
        // route, so the map shows two paths.
        route(train, "North", a, j, s);
        game.tick(12);
        open();
        game.click("ROUTES  ▸");
        game.click("PATH MAP");
        assertInstanceOf(RoutePathMapScreen.class, game.minecraft.screen);
        // The signal marker where the paths start, and each path's number at its end.
        assertTrue(shown().containsAll(List.of("SIGNAL", "1", "2", "Route 1  •  STRAIGHT")));

        // Six pixels left of the "2" drawn at a path's end selects route 2.
        clickNear("2", -6, 0);
        assertTrue(shown().contains("Route 2  •  DIVERGING RIGHT"));
        // Clicking the selected route's type changes it; the text checked below shows STRAIGHT
        // afterwards.
        game.click("DIVERGING RIGHT");
        clickNear("Label", 0, 15);
        game.type("Yard");
        // The box for this caption lies to the left of it, hence the -50 offset.
        clickNear("Large theatre indication", -50, 15);
        game.type("y");
        game.click("SAVE");
        // + raises the range by 16 to 144, which the map's caption then shows.
        game.click("+");
        game.tick(12);
        // The label is kept as typed, and the indication is upper-cased to Y.
        assertEquals(List.of("Yard", "Y"), List.of(be.getRouteLabel(D_KEY), be.getTheatreIndication(D_KEY)));
        assertTrue(shown().containsAll(List.of("Yard  •  STRAIGHT", "Automatic route range: 144 blocks")));

        // Deleting removes D_KEY's label, and "Yard" no longer appears on the map.
        game.click("DELETE ROUTE");
        game.tick(12);
        assertNull(be.getRouteLabel(D_KEY));
        assertFalse(shown().contains("Yard"));
        game.click("BACK");
        assertInstanceOf(RouteInterfaceScreen.class, game.minecraft.screen);
    }

    @Test
    void displaySourcesShowTheInterfaceOnDisplayLinks() {
        send("Central", a, j, d);
        place(ModBlocks.ROUTE_INTERFACE.get(), ri);
        List<DisplayLinkBlockEntity> links = new ArrayList<>();
        for (var source : List.of(ModDisplaySources.SIGNAL_ASPECT, ModDisplaySources.SIGNAL_DEBUG, ModDisplaySources.SELECTED_ROUTE,
                ModDisplaySources.SELECTED_ROUTE_DESTINATION, ModDisplaySources.SELECTED_ROUTE_DEBUG)) {
            // links.size() runs from 0 to 4, so the five links stand at x offsets -2 to 2, two
            // blocks past the interface on z.
            BlockPos pos = ri.offset(links.size() - 2, 0, 2);
            game.level.setBlock(pos, AllBlocks.DISPLAY_LINK.defaultBlockState(), Block.UPDATE_ALL);
            DisplayLinkBlockEntity link = (DisplayLinkBlockEntity) game.level.getBlockEntity(pos);
            // Each link reads the interface through one source, in the same order as the expected
            // lines below.
            link.target(ri, source.get());
            links.add(link);
        }
        // Linking and labelling refresh the display links around the interface at once.
        link(signalPos, ri);
        // The signal's debug lines give its position as 16, 64, 2. The selected route reads
        // UNMAPPED until a label is set, and the route debug source gives the probe's key and
        // train.
        assertEquals(List.of(List.of("GREEN"), List.of("State: GREEN", "Type: entry_signal", "Boundary: OK", "Pos: 16, 64, 2"),
            List.of("UNMAPPED"), List.of("Central"), List.of("Route: " + D_KEY, "Train: T1")),
            links.stream().map(DisplayLinkBlockEntity::getDisplayedLines).toList());
        ((RouteInterfaceBlockEntity) game.level.getBlockEntity(ri)).setRouteLabel(D_KEY, "Platform 2");
        // Index 2 is the SELECTED_ROUTE link; the new label shows there with no tick.
        assertEquals(List.of("Platform 2"), links.get(2).getDisplayedLines());
    }

    @Test
    void largeTheatreBoxShowsTheRouteIndicationOrTheSignalTurnoutSide() {
        send("Central", a, j, d);
        // The indication "2" is set on the route the train takes, D_KEY.
        routeInterface().setTheatreIndication(D_KEY, "2");
        // The three blocks stand in a row, two blocks apart, along x from the interface.
        BlockPos box = ri.offset(2, 0, 0), lamp = ri.offset(4, 0, 0), lampBox = ri.offset(6, 0, 0);
        place(ModBlocks.LARGE_THEATRE_BOX.get(), box);
        place(ModBlocks.NSW_SINGLE_COLOUR_DIVERGING_SIGNAL.get(), lamp);
        place(ModBlocks.LARGE_THEATRE_BOX.get(), lampBox);
        // The first box reads the interface; the lamp reads the signal; the second box reads the
        // lamp.
        link(ri, box);
        link(signalPos, lamp);
        link(lamp, lampBox);
        game.tick(20);
        assertEquals(List.of("2"), game.renderBlockEntity(box).text());
        // The lamp shows a turnout to the right for the diverging route: the box shows a slash.
        assertEquals(List.of("/"), game.renderBlockEntity(lampBox).text());
    }

    @Test
    void smallTheatreBoxShowsTheRouteCellsInTheRowsSetOnItsScreen() {
        send("Central", a, j, d);
        // Six cells are stored for the route; the box shows them upper-cased.
        routeInterface().setSmallTheatreIndications(D_KEY, List.of("p1", "a", "b", "c", "d", "e"));
        BlockPos box = ri.offset(2, 0, 0);
        place(ModBlocks.SMALL_THEATRE_BOX.get(), box);
        link(ri, box);
        game.useItemOn(box, Direction.UP);
        game.tick(1);
        // The 2x2 layout sets ROWS to 2: the box keeps all six cells, but only the first four are
        // drawn.
        game.click("2x2");
        game.tick(5);
        assertEquals(2, game.level.getBlockState(box).getValue(SmallTheatreBoxBlock.ROWS));
        assertEquals(List.of("P1", "A", "B", "C", "D", "E"), ((SmallTheatreBoxBlockEntity) game.level.getBlockEntity(box)).getIndications());
        assertEquals(List.of("P1", "A", "B", "C"), game.renderBlockEntity(box).text());
    }

    @Test
    void shuntTheatreShowsTheFirstTwoCellsOfItsRoute() {
        send("Central", a, j, d);
        // Three cells are set, but the shunt theatre keeps and draws only the first two.
        routeInterface().setSmallTheatreIndications(D_KEY, List.of("s1", "s2", "s3"));
        BlockPos shunt = ri.offset(2, 0, 0);
        place(ModBlocks.NSW_GROUND_THEATRE_SHUNT_SIGNAL.get(), shunt);
        link(ri, shunt);
        game.tick(5);
        assertEquals(List.of("S1", "S2"), ((ShuntTheatreBlockEntity) game.level.getBlockEntity(shunt)).getIndications());
        assertEquals(List.of("S1", "S2"), game.renderBlockEntity(shunt).text());
    }

    @Test
    void routeTypeIsTheSideOfTheExitTakenByNavigationOrSteering() {
        // left mirrors d across the through line, at z -12, so j has one exit on each side.
        TrackNode left = rail.node(64, -12);
        rail.connect(j, left);
        Train train = send("Central", a, j, s);
        List<String> types = new ArrayList<>();
        // Each exit is probed in turn, giving STRAIGHT for s, DIVERGING LEFT for left and
        // DIVERGING RIGHT for d.
        for (TrackNode exit : List.of(s, left, d)) {
            route(train, "Central", a, j, exit);
            types.add(RouteProbe.probe(boundary, signalPos).routeType());
        }
        // A path that starts at the junction gives the route, but not from which side it is entered.
        route(train, "Central", j, d);
        types.add(RouteProbe.probe(boundary, signalPos).routeType());
        assertEquals(List.of("STRAIGHT", "DIVERGING LEFT", "DIVERGING RIGHT", "UNKNOWN"), types);

        // A driver's steering sets the route of a train without navigation.
        train.navigation.destination = null;
        train.manualSteer = TravellingPoint.SteerDirection.LEFT;
        RouteProbe.Result steered = RouteProbe.probe(boundary, signalPos);
        // The key ends at left's block centre: z -12 gives -11.5.
        assertEquals(List.of("32.5,64.0,0.5 -> 64.5,64.0,-11.5", "DIVERGING LEFT"), List.of(steered.routeKey(), steered.routeType()));
        // Of two trains, the one nearer the signal sets the route.
        route(rail.train("T2", a, j, 14, 4), "Central", a, j, d);
        assertEquals("T2", RouteProbe.probe(boundary, signalPos).trainName());
    }

    @Test
    void interfaceMapsRoutesByLearningAndDestinationRules() {
        Train train = send("Central", a, j, d);
        RouteInterfaceBlockEntity be = routeInterface();
        // The theatre indication is stored as "left" and reads back as L below.
        be.setRouteLabel(D_KEY, "Platform 2");
        be.setTheatreIndication(D_KEY, "left");
        // With learning off an unknown route is taken as the closest known one and not learned.
        be.setAllowNewRoutes(false);
        // With learning off, the straight path is not added; it maps to D_KEY, the closest known
        // route, with that route's label and indication.
        route(train, "Central Yard", a, j, s);
        game.tick(12);
        assertEquals(List.of(D_KEY, "Platform 2", "L"), List.of(be.getRouteProbeResult().routeKey(), be.getSelectedRouteDisplayValue(), be.getSelectedTheatreIndication()));
        open();
        game.click("ROUTES  ▸");
        assertTrue(shown().contains("Route 1 of 1 (active)"));

        // Destination rules match the train's destination by glob, ignoring case, first rule first;
        // a rule without a large theatre indication leaves the route's.
        be.setDestinationRule("", "north", "n", List.of());
        be.setDestinationRule("", "c?ntral*", "", List.of(" a-b c "));
        be.setDestinationRule("", "*yard", "y", List.of());
        // For "Central Yard", north does not match and c?ntral* matches first: c, one character,
        // ntral, then * takes " Yard". That rule has an empty large theatre, so the route's L
        // stays, and its cell " a-b c " reads back as AB.
        assertEquals(List.of("L", "AB"), List.of(be.getSelectedTheatreIndication(), be.getSelectedSmallTheatreIndications().get(0)));
        be.removeDestinationRule("c?ntral*");
        // With c?ntral* gone, *yard matches "Central Yard" ignoring case, giving Y.
        assertEquals("Y", be.getSelectedTheatreIndication());
    }

    @Test
    void automaticRangeIsKeptInStepsOf16AndCutsTheLearnedPath() {
        send("Central", a, j, d);
        RouteInterfaceBlockEntity be = routeInterface();
        // Ranges are kept in steps of 16 between 16 and 256: 300 is held at 256, and 23 goes down
        // to 16.
        be.setAutomaticRouteRange(300);
        assertEquals(256, be.getAutomaticRouteRange());
        be.setAutomaticRouteRange(23);
        assertEquals(16, be.getAutomaticRouteRange());
        List<RouteProbe.PathPoint> path = be.getRouteProbeResult().visualPath();
        RouteProbe.PathPoint first = path.get(0), last = path.get(path.size() - 1);
        // The learned path begins at the junction's centre, (32.5, 0.5).
        assertEquals(List.of(32.5, 0.5), List.of(first.x(), first.z()));
        // The straight-line distance from the path's first point to its last equals the 16-block
        // range, within 1e-6.
        assertEquals(16, Math.hypot(last.x() - first.x(), last.z() - first.z()), 1e-6);
    }
}
