/*
 * Uses the signal linking tool, an empty hand and Create's wrench on signal heads, shunt signals,
 * route interfaces, theatre boxes and add-on lamps, and checks the message each use gives and the
 * links, aspects and forced chunks that follow. Before every test a new game is built with nodes
 * a, b and c running east along z = 0, and one entry signal on each of the a–b and b–c edges. The
 * tool is then put in the player's hand. Linking always takes two uses in order: a sneak-use
 * selects the source, then a plain use on the target links it, and most tests depend on the
 * selection the tool keeps between those uses.
 */
package com.brarezo.createsignalextensions;

import static com.brarezo.createsignalextensions.ModBlocks.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.brarezo.createsignalextensions.content.signal.DoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.MainlineAddonLampBlock;
import com.brarezo.createsignalextensions.content.signal.SignalAspectLinkManager;
import com.brarezo.createsignalextensions.content.signal.SingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.theatre.LargeTheatreBoxBlockEntity;
import com.brarezo.createsignalextensions.content.theatre.ShuntTheatreBlockEntity;
import com.brarezo.createsignalextensions.content.theatre.SmallTheatreBoxBlockEntity;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

/**
 * J2, J4, J5, J8 and J10: what the player's use of the signal linking tool, a signal, a shunt
 * signal, a route interface or an add-on lamp does.
 */
class SignalUseTest {
    private Launcher game;
    private Railway rail;
    /**
     * Track nodes at x = 0, 32 and 64, joined a to b and b to c.
     */
    private TrackNode a, b, c;
    /**
     * Entry signal on the a–b edge; tests put a train in its protected group to make linked heads
     * show STOP.
     */
    private SignalBlockEntity first;
    /**
     * sig is that signal's position, shown as 10, 64, 2 in messages; sig2 is the second signal's
     * position, at x = 40 on the b–c edge.
     */
    private BlockPos sig, sig2;

    @BeforeEach
    void world() {
        // Runs before every test and rebuilds the game, railway and both signals, so each test
        // starts from the same layout and selection state.
        game = Launcher.boot();
        rail = new Railway(game);
        a = rail.node(0, 0);
        b = rail.connect(a, rail.node(32, 0));
        c = rail.connect(b, rail.node(64, 0));
        first = rail.signal(new BlockPos(10, Railway.Y, 2), a, b, 10.5, true, SignalBlock.SignalType.ENTRY_SIGNAL);
        sig = first.getBlockPos();
        sig2 = rail.signal(new BlockPos(40, Railway.Y, 2), b, c, 8.5, true, SignalBlock.SignalType.ENTRY_SIGNAL).getBlockPos();
        // Leaves the linking tool in hand, which tests rely on when they call use without first
        // calling holdTool.
        holdTool();
    }

    private void holdTool() {
        game.hold(new ItemStack(CreateSignallingAdditions.SIGNAL_LINKING_TOOL.get()));
    }

    private BlockPos put(Block block, int x, int z) {
        // Heads go one block above track level, so messages show them at y = 65 and the Create
        // signals at 64; UPDATE_ALL notifies neighbours and sends the change to clients.
        BlockPos pos = new BlockPos(x, Railway.Y + 1, z);
        game.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return pos;
    }

    /** Uses the block with what the player holds, sneaking or not, and gives the message shown. */
    private String use(BlockPos pos, boolean sneaking) {
        game.sneak(sneaking);
        game.useItemOn(pos, Direction.NORTH);
        // Sneaking is turned off right after the use, so a later use or tick is not treated as
        // sneaking.
        game.sneak(false);
        // Gives the player's last message rather than anything the use itself returns.
        return game.player.lastMessage();
    }

    private String useEmptyHanded(BlockPos pos, boolean sneaking) {
        // The hand stays empty afterwards, so a later tool use has to re-equip the tool with link
        // or holdTool.
        game.hold(ItemStack.EMPTY);
        return use(pos, sneaking);
    }

    private void link(BlockPos source, BlockPos target) {
        // Re-equips the tool first, because an empty-handed use earlier may have emptied the hand.
        holdTool();
        use(source, true);
        use(target, false);
    }

    private String aspect(BlockPos pos) {
        BlockState state = game.level.getBlockState(pos);
        // Reads the single-colour ASPECT property for a SingleColourLightSignalBlock, and the
        // double-colour property for any other block.
        return state.getBlock() instanceof SingleColourLightSignalBlock ? state.getValue(SingleColourLightSignalBlock.ASPECT).name()
            : state.getValue(DoubleColourLightSignalBlock.ASPECT).name();
    }

    private SignalAspectLinkManager links() {
        // The level's link manager, which holds the following-signal and following-display lists
        // the tool builds.
        return SignalAspectLinkManager.get(game.level);
    }

    @Test
    void theToolSelectsACreateSignalLinksAHeadAndKeepsTheSelectedChunkLoaded() {
        BlockPos head = put(NSW_SINGLE_COLOUR_SIGNAL.get(), 10, 3);
        // Selecting a Create signal force-loads its chunk: block x = 10, z = 2 is in chunk (0, 0),
        // because chunk coordinates are block coordinates divided by 16 and rounded down.
        assertEquals("Selected Create signal: 10, 64, 2", use(sig, true));
        assertEquals(Set.of(ChunkPos.asLong(0, 0)), game.level.getForcedChunks());
        assertEquals("NSW signal linked to selected Create signal at 10, 64, 2", use(head, false));
        // After twenty ticks the linked head has taken its aspect, and it shows PROCEED because
        // the block is clear.
        game.tick(20);
        assertEquals("PROCEED", aspect(head));
        // A train in the signal's protected group occupies the block, so after more ticks the head
        // drops to STOP.
        Railway.protectedGroup(first).trains.add(rail.train("t", a, b, 20, 3));
        game.tick(20);
        assertEquals("STOP", aspect(head));

        // Selecting in another chunk moves the forced chunk there; sneak-use in the air clears all.
        assertEquals("Selected Create signal: 40, 64, 2", use(sig2, true));
        // Block x = 40 is in chunk 40 / 16 = 2, and only that chunk stays forced.
        assertEquals(Set.of(ChunkPos.asLong(2, 0)), game.level.getForcedChunks());
        // While a Create signal is selected, a plain use on another Create signal records it as
        // the selected signal's following signal, so sig follows sig2.
        assertEquals("Following Create signal linked: 10, 64, 2", use(sig, false));
        assertEquals(List.of(sig), links().followingSignals(sig2));
        game.sneak(true);
        game.useItem();
        game.sneak(false);
        assertEquals("Signal Linking Tool reset", game.player.lastMessage());
        assertEquals(Set.of(), game.level.getForcedChunks());
        // After the reset nothing is selected, so a plain use on a Create signal only asks for a
        // selection.
        assertEquals("Sneak-right-click this Create signal first to select it", use(sig, false));
    }

    @Test
    void theToolLinksARouteInterfaceAndItsTheatres() {
        BlockPos ri = put(ROUTE_INTERFACE.get(), 9, 3);
        BlockPos small = put(SMALL_THEATRE_BOX.get(), 9, 4);
        BlockPos large = put(LARGE_THEATRE_BOX.get(), 9, 5);
        BlockPos shunt = put(NSW_GROUND_THEATRE_SHUNT_SIGNAL.get(), 9, 6);
        BlockPos head = put(NSW_DOUBLE_COLOUR_SIGNAL.get(), 10, 3);

        // The Create signal is selected first so that the route interface takes it as its linked
        // signal.
        use(sig, true);
        assertEquals("Route Interface linked to selected Create signal at 10, 64, 2", use(ri, false));
        assertEquals(sig, ((RouteInterfaceBlockEntity) game.level.getBlockEntity(ri)).getLinkedSignalPos());
        // A sneak-use makes the route interface the selection, and the three theatres linked next
        // all point back to it.
        assertEquals("Selected Route Interface: 9, 65, 3", use(ri, true));
        assertEquals("Small Theatre Box linked to selected Route Interface at 9, 65, 3", use(small, false));
        assertEquals("Large Theatre Box linked to selected Route Interface at 9, 65, 3", use(large, false));
        assertEquals("Shunt theatre linked to selected Route Interface at 9, 65, 3", use(shunt, false));
        assertEquals(ri, ((SmallTheatreBoxBlockEntity) game.level.getBlockEntity(small)).getLinkedRouteInterfacePos());
        assertEquals(ri, ((ShuntTheatreBlockEntity) game.level.getBlockEntity(shunt)).getLinkedRouteInterfacePos());
        LargeTheatreBoxBlockEntity box = (LargeTheatreBoxBlockEntity) game.level.getBlockEntity(large);
        assertEquals(ri, box.getLinkedRouteInterfacePos());

        // A large box can be linked straight to a mainline head instead, but not to a shunt signal.
        assertEquals("Selected NSW signal head: 9, 65, 6", use(shunt, true));
        assertEquals("Selected CSA mainline signal is missing or unloaded", use(large, false));
        assertEquals("Selected NSW signal head: 10, 65, 3", use(head, true));
        // Linking directly replaces the route-interface link: the box now holds the head's
        // position and no route interface.
        assertEquals("Large Theatre Box linked directly to CSA signal at 10, 65, 3", use(large, false));
        assertEquals(head, box.getLinkedSignalPos());
        assertNull(box.getLinkedRouteInterfacePos());
    }

    @Test
    void theToolMakesFollowingLinksBetweenHeadsAndToAnEndOfLineMarker() {
        BlockPos head = put(NSW_SINGLE_COLOUR_SIGNAL.get(), 10, 3);
        BlockPos next = put(NSW_DOUBLE_COLOUR_SIGNAL.get(), 40, 3);
        BlockPos distant = put(NSW_SINGLE_COLOUR_DISTANT_SIGNAL.get(), 5, 3);
        BlockPos marker = put(NSW_END_OF_LINE_MARKER.get(), 60, 3);

        // A head that has no Create signal yet cannot be the source of a following link.
        use(head, true);
        assertEquals("Selected source NSW signal is not linked to a Create signal", use(next, false));
        // With the Create signal selected, the distant signal is refused and the plain head is
        // linked, which makes head a valid source below.
        use(sig, true);
        assertEquals("Distant signals do not link to Create signals; select the distant, then link its following NSW signal",
            use(distant, false));
        use(head, false);
        // next is linked to the second Create signal so that it can be a following target.
        link(sig2, next);
        assertEquals("Selected NSW signal head: 10, 65, 3", use(head, true));
        // Using the selected head on itself is refused and adds no link.
        assertEquals("A signal cannot follow itself", use(head, false));
        assertEquals("Following NSW signal linked: 40, 65, 3", use(next, false));
        assertEquals("End of Line Marker linked as following endpoint: 60, 65, 3", use(marker, false));
        // Following displays keep their link order: next first, then marker.
        assertEquals(List.of(next, marker), links().followingDisplays(head));
        // Using a head that is already a following link again removes it, so a plain use toggles
        // the link.
        assertEquals("Following NSW signal link removed: 40, 65, 3", use(next, false));
        assertEquals(List.of(marker), links().followingDisplays(head));

        // A distant follows a head without a Create signal of its own, and never ends at a marker.
        use(distant, true);
        assertEquals("Distant signals must follow an NSW signal, not an End of Line Marker", use(marker, false));
        assertEquals("Following NSW signal linked to distant: 10, 65, 3", use(head, false));
        assertEquals(List.of(head), links().followingDisplays(distant));
        // A sneak-use on a marker does not select it, because markers can only be link targets.
        assertEquals("End of Line Markers are link destinations; select the protecting NSW signal first", use(marker, true));
    }

    @Test
    void theToolsTooltipShowsItsUsageOnlyUnderShift() {
        Item tool = CreateSignallingAdditions.SIGNAL_LINKING_TOOL.get();
        List<Component> lines = new ArrayList<>();
        // With no Shift held, the tooltip gets only the hint line.
        tool.appendHoverText(new ItemStack(tool), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        assertEquals(List.of("Hold [Shift] for details"), lines.stream().map(Component::getString).toList());
        lines.clear();
        // Holding left Shift during the call expands the tooltip to four lines; the last one
        // explains how to clear the selection.
        game.holdKey(GLFW.GLFW_KEY_LEFT_SHIFT);
        tool.appendHoverText(new ItemStack(tool), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        game.releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT);
        assertEquals(4, lines.size());
        assertEquals("Sneak-right-click the air to clear the selection.", lines.get(3).getString());
    }

    @Test
    void sneakUseOnAnUnlinkedLampTogglesItsDemonstrationCycle() {
        BlockPos single = put(NSW_SINGLE_COLOUR_SIGNAL.get(), 10, 3);
        BlockPos dual = put(NSW_DOUBLE_COLOUR_SIGNAL.get(), 11, 3);
        // An empty-handed sneak-use on a lamp with no Create signal turns on its demonstration
        // cycle, and each lamp answers on its own.
        assertEquals("Signal Display Mode enabled", useEmptyHanded(single, true));
        assertEquals("Signal Display Mode enabled", useEmptyHanded(dual, true));
        // After 70 ticks both lamps show CAUTION, and after 190 in all the single lamp shows
        // PROCEED.
        game.tick(70);
        assertEquals(List.of("CAUTION", "CAUTION"), List.of(aspect(single), aspect(dual)));
        game.tick(120);
        assertEquals("PROCEED", aspect(single));
        // Turning the mode off brings the lamp back to STOP within 15 ticks.
        assertEquals("Signal Display Mode disabled", useEmptyHanded(single, true));
        game.tick(15);
        assertEquals("STOP", aspect(single));
        // Linking the lamp ends its demonstration.
        link(sig, dual);
        game.tick(20);
        assertEquals("PROCEED", aspect(dual));
    }

    @Test
    void sneakUseOnALinkedLampCyclesWhichNextSignalItLooksAtAndHighlightsIt() {
        // A branch from b to (64, 16) gets a third signal whose block is occupied, so a head
        // looking at the diverging head sees a stop ahead.
        TrackNode branch = rail.connect(b, rail.node(64, 16));
        SignalBlockEntity third = rail.signal(new BlockPos(44, Railway.Y, 2), b, branch, 12.5, true, SignalBlock.SignalType.ENTRY_SIGNAL);
        Railway.protectedGroup(third).trains.add(rail.train("occupier", b, branch, 20, 3));
        BlockPos head = put(NSW_SINGLE_COLOUR_SIGNAL.get(), 10, 3);
        BlockPos straight = put(NSW_SINGLE_COLOUR_SIGNAL.get(), 40, 3);
        BlockPos diverging = put(NSW_DOUBLE_COLOUR_SIGNAL.get(), 44, 3);
        link(sig, head);
        link(sig2, straight);
        link(third.getBlockPos(), diverging);
        // head gets two following heads, straight and diverging; in AUTO it looks at straight,
        // which is clear.
        link(head, straight);
        link(head, diverging);
        game.tick(20);
        assertEquals("PROCEED", aspect(head));

        // Each empty-handed sneak-use moves the look-ahead on one step: manual on straight, manual
        // on diverging, then back to AUTO; the first use is also checked to send highlight
        // particles.
        assertEquals("Look-ahead: MANUAL -> 40, 65, 3 | highlighting 40, 65, 3", useEmptyHanded(head, true));
        assertTrue(game.level.particlesSent() > 0);
        assertEquals("Look-ahead: MANUAL -> 44, 65, 3 | highlighting 44, 65, 3", useEmptyHanded(head, true));
        game.tick(20);
        // While it looks at the diverging head, whose signal is occupied, head shows CAUTION
        // instead of PROCEED.
        assertEquals("CAUTION", aspect(head));
        assertEquals("Look-ahead: AUTO | highlighting 40, 65, 3", useEmptyHanded(head, true));
        game.tick(20);
        assertEquals("PROCEED", aspect(head));
        // A head with no following links stays in AUTO and says so.
        assertEquals("Look-ahead: AUTO (no following NSW signal links configured)", useEmptyHanded(straight, true));
    }

    @Test
    void useShowsTheStatusOfSignalsShuntSignalsAndRouteInterfaces() {
        BlockPos single = put(NSW_SINGLE_COLOUR_DIVERGING_SIGNAL.get(), 10, 3);
        BlockPos dual = put(NSW_DOUBLE_COLOUR_SIGNAL.get(), 11, 3);
        BlockPos shunt = put(NSW_POST_SHUNT_SIGNAL.get(), 12, 3);
        BlockPos ri = put(ROUTE_INTERFACE.get(), 13, 3);
        // An empty-handed plain use shows status; an unlinked route interface only reports that it
        // is unlinked.
        assertEquals("Not linked to a signal", useEmptyHanded(ri, false));
        link(sig, single);
        link(sig, shunt);
        link(sig, ri);
        game.tick(20);
        // Each status line gives the block kind, its mode, the aspect it shows and its Create
        // signal; the unlinked double-colour head shows STOP.
        assertEquals("Single-colour signal: both turnout | showing PROCEED | Create signal 10, 64, 2", useEmptyHanded(single, false));
        assertEquals("Double-colour signal: normal | showing STOP | unlinked", useEmptyHanded(dual, false));
        assertEquals("Post-mounted shunt signal: SHUNT PROCEED | Create signal 10, 64, 2 | RESTRICTIVE", useEmptyHanded(shunt, false));
        // Only the start of the route interface's line is checked, and the full message is passed
        // as the failure text.
        assertTrue(useEmptyHanded(ri, false).startsWith("Signal 10, 64, 2 | Aspect: GREEN | Type: entry_signal | Boundary: OK | Route: DIAG"),
            game.player.lastMessage());
    }

    @Test
    void addOnLampsCombineAndTheWrenchFlipsTheDeadEndLamp() {
        BlockPos lamp = put(NSW_MAINLINE_SHUNT_LAMP.get(), 10, 3);
        BlockPos deadEnd = put(NSW_MAINLINE_DEAD_END_LAMP.get(), 11, 3);
        // Using a dead-end lamp item on a shunt lamp sets COMBINED on the shunt lamp and uses up
        // the one item held.
        game.hold(new ItemStack(NSW_MAINLINE_DEAD_END_LAMP.get()));
        use(lamp, false);
        assertTrue(game.level.getBlockState(lamp).getValue(MainlineAddonLampBlock.COMBINED));
        assertEquals(0, game.player.getMainHandItem().getCount());

        // Wrenching the dead-end lamp flips it to RIGHT and returns CONSUME.
        assertEquals(InteractionResult.CONSUME, wrench(deadEnd, false));
        assertTrue(game.level.getBlockState(deadEnd).getValue(MainlineAddonLampBlock.RIGHT));
        // The shunt lamp has no side to flip, so Create's own wrench handling applies.
        assertEquals(InteractionResult.PASS, wrench(lamp, false));
        // Sneak-wrenching the combined lamp gives both lamps back.
        wrench(lamp, true);
        assertTrue(game.level.getBlockState(lamp).isAir());
        assertEquals(List.of(NSW_MAINLINE_SHUNT_LAMP.get().asItem(), NSW_MAINLINE_DEAD_END_LAMP.get().asItem()),
            game.level.drops().stream().map(ItemStack::getItem).toList());
    }

    /** Hits the block with Create's wrench, which calls the block's IWrenchable methods. */
    private InteractionResult wrench(BlockPos pos, boolean sneaking) {
        // The hit is at the block centre on the north face, and the lamp's wrench methods are
        // called directly instead of through an item use.
        BlockState state = game.level.getBlockState(pos);
        UseOnContext context = new UseOnContext(game.player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        MainlineAddonLampBlock block = (MainlineAddonLampBlock) state.getBlock();
        return sneaking ? block.onSneakWrenched(state, context) : block.onWrenched(state, context);
    }
}
