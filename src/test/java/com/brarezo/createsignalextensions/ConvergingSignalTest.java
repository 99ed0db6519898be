/*
 * Checks that a converging signal's chosen side is stored and decides its turnout aspect. One game
 * is booted for the whole class, so the two tests build their railways at z 0 and z 100 to keep
 * them apart. The lamp helper places a head facing the player and links it to a Create signal with
 * the linking tool; the tests then pick a side through the config screen or the link manager, tick
 * the game and read the head's aspect. The second test also checks occupancy and how the side is
 * saved and loaded.
 */
package com.brarezo.createsignalextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.brarezo.createsignalextensions.client.ConvergingSignalConfigScreen;
import com.brarezo.createsignalextensions.content.signal.SignalAspectLinkManager;
import com.brarezo.createsignalextensions.content.signal.SingleColourDisplayedAspect;
import com.brarezo.createsignalextensions.content.signal.SingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.TurnoutDirection;
import com.brarezo.createsignalextensions.network.SetConvergingSignalDirectionPayload;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** J9: a converging signal's screen stores LEFT or RIGHT, and its aspect shows that side. */
class ConvergingSignalTest {
    /**
     * Shared by both tests; each builds its own Railway on it.
     */
    private static final Launcher GAME = Launcher.boot();

    /** Places a lamp of the block on stone at x, z (facing the player) and links it to the signal. */
    private static BlockPos lamp(Block block, int x, int z, SignalBlockEntity signal) {
        BlockPos head = new BlockPos(x, Railway.Y + 1, z);
        GAME.level.setBlock(head.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The player stands 3 blocks south of the head at yaw 180, so the placed head faces the
        // player.
        GAME.moveTo(Vec3.atCenterOf(head).add(0, 0, 3), 180, 0);
        GAME.hold(new ItemStack(block));
        GAME.useItemOn(head.below(), Direction.UP);
        // Sneak-using the signal selects it as the source; using the head then links them.
        GAME.hold(new ItemStack(CreateSignallingAdditions.SIGNAL_LINKING_TOOL.get()));
        GAME.sneak(true);
        GAME.useItemOn(signal.getBlockPos(), Direction.UP);
        GAME.sneak(false);
        GAME.useItemOn(head, Direction.NORTH);
        // The hand is emptied so a later use of the head opens its screen rather than acting with
        // an item.
        GAME.hold(ItemStack.EMPTY);
        return head;
    }

    private static SingleColourDisplayedAspect aspect(BlockPos pos) {
        return GAME.level.getBlockState(pos).getValue(SingleColourLightSignalBlock.ASPECT);
    }

    @Test
    void theScreenStoresRightAndTheAspectShowsIt() {
        Railway rail = new Railway(GAME);
        TrackNode a = rail.node(0, 0), b = rail.node(32, 0);
        rail.connect(a, b);
        SignalBlockEntity sig = rail.signal(new BlockPos(10, Railway.Y, 2), a, b, 10.5, true, SignalBlock.SignalType.ENTRY_SIGNAL);
        BlockPos head = lamp(ModBlocks.NSW_SINGLE_COLOUR_CONVERGING_SIGNAL.get(), 10, 3, sig);
        GAME.tick(20);
        // The trailing _ON or _OFF flash phase is stripped so the check does not depend on the
        // tick the flash is in.
        assertEquals("MEDIUM_TURNOUT_LEFT", aspect(head).name().replaceAll("_O(N|FF)$", ""));

        // Using the head with an empty hand opens its config screen one tick later.
        GAME.useItemOn(head, Direction.NORTH);
        GAME.tick(1);
        assertInstanceOf(ConvergingSignalConfigScreen.class, GAME.minecraft.screen);
        GAME.click("RIGHT");
        GAME.tick(20);
        // The choice on the screen reaches the link manager for the world after the ticks.
        assertEquals(TurnoutDirection.RIGHT, SignalAspectLinkManager.get(GAME.level).convergingDirection(head));
        assertEquals("MEDIUM_TURNOUT_RIGHT", aspect(head).name().replaceAll("_O(N|FF)$", ""));
    }

    @Test
    void theStoredSideShowsAsCautionBeforeAStopAndNoneIsRefused() {
        Railway rail = new Railway(GAME);
        TrackNode a = rail.node(0, 100), b = rail.node(32, 100), c = rail.node(64, 100);
        rail.connect(rail.connect(a, b), c);
        SignalBlockEntity sig = rail.signal(new BlockPos(10, Railway.Y, 102), a, b, 10.5, true, SignalBlock.SignalType.ENTRY_SIGNAL);
        SignalBlockEntity next = rail.signal(new BlockPos(40, Railway.Y, 102), b, c, 8.5, true, SignalBlock.SignalType.ENTRY_SIGNAL);
        // Both heads are placed and linked to their own signals; the converging head is then
        // linked to nextHead.
        BlockPos head = lamp(ModBlocks.NSW_SINGLE_COLOUR_CONVERGING_SIGNAL.get(), 10, 103, sig);
        BlockPos nextHead = lamp(ModBlocks.NSW_SINGLE_COLOUR_SIGNAL.get(), 40, 103, next);
        GAME.hold(new ItemStack(CreateSignallingAdditions.SIGNAL_LINKING_TOOL.get()));
        GAME.sneak(true);
        GAME.useItemOn(head, Direction.NORTH);
        GAME.sneak(false);
        GAME.useItemOn(nextHead, Direction.NORTH);
        GAME.hold(ItemStack.EMPTY);
        SignalAspectLinkManager links = SignalAspectLinkManager.get(GAME.level);
        // The side is set straight in the manager, not through the screen.
        links.setConvergingDirection(head, TurnoutDirection.RIGHT);
        // The server refuses NONE; a saved side other than RIGHT reads back as LEFT.
        PacketDistributor.sendToServer(new SetConvergingSignalDirectionPayload(head, "NONE"));
        // A train in the next signal's protected group puts nextHead at STOP, so the converging
        // head shows turnout right in its caution form.
        Railway.protectedGroup(next).trains.add(rail.train("Ahead", b, c, 20, 5));
        GAME.tick(20);
        assertEquals(SingleColourDisplayedAspect.TURNOUT_RIGHT, aspect(head));
        // Occupying the head's own block puts it at STOP whatever side is stored.
        Railway.protectedGroup(sig).trains.add(rail.train("Here", a, b, 20, 5));
        GAME.tick(20);
        assertEquals(SingleColourDisplayedAspect.STOP, aspect(head));

        // A null provider is passed both to save and to load; the round trip keeps RIGHT.
        CompoundTag saved = links.save(new CompoundTag(), null);
        assertEquals(TurnoutDirection.RIGHT, SignalAspectLinkManager.load(saved, null).convergingDirection(head));
        // The first saved entry's side is overwritten before loading again.
        saved.getList("ConvergingDirections", Tag.TAG_COMPOUND).getCompound(0).putString("Direction", "NONE");
        assertEquals(TurnoutDirection.LEFT, SignalAspectLinkManager.load(saved, null).convergingDirection(head));
    }
}
