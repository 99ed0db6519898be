package com.brarezo.createsignalextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.signal.SignallingChunkManager;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * J7: adaptive chunk loading forces the chunks of the signals ahead of players near linked lamps
 * and of trains running across linked Create signals, within max_forced_chunks. Each test has a
 * world of its own and positions of its own.
 */
class ChunkLoadingTest {
    private Launcher game;
    private Railway rail;
    private ItemStack tool;

    /**
     * A lamp at x, z linked with the linking tool to a Create signal beside it, whose boundary is on
     * the edge from a to b.
     */
    private BlockPos lamp(int x, int z, TrackNode a, TrackNode b) {
        BlockPos signal = rail.signal(new BlockPos(x, Railway.Y, z - 1), a, b, 5.5, true, SignalBlock.SignalType.ENTRY_SIGNAL).getBlockPos();
        BlockPos head = new BlockPos(x, Railway.Y + 1, z);
        game.level.setBlock(head.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        game.moveTo(Vec3.atCenterOf(head).add(0, 0, 3), 180, 0);
        game.hold(new ItemStack(ModBlocks.NSW_SINGLE_COLOUR_SIGNAL.get()));
        game.useItemOn(head.below(), Direction.UP);
        use(signal, true);
        use(head, false);
        return head;
    }

    /** Uses the linking tool, which keeps the selection, on pos, sneaking or not. */
    private void use(BlockPos pos, boolean sneaking) {
        if (tool == null)
            tool = new ItemStack(CreateSignallingAdditions.SIGNAL_LINKING_TOOL.get());
        game.hold(tool);
        game.sneak(sneaking);
        game.useItemOn(pos, Direction.NORTH);
        game.sneak(false);
    }

    private void follow(BlockPos source, BlockPos following) {
        use(source, true);
        use(following, false);
    }

    private Set<Long> forced() {
        return SignallingChunkManager.TICKETS.forcedChunks(game.level);
    }

    private static Set<Long> chunks(BlockPos... lamps) {
        return Arrays.stream(lamps).map(p -> new ChunkPos(p).toLong()).collect(Collectors.toSet());
    }

    private Train trainAcross(TrackNode a, TrackNode b, TrackNode c) {
        Train train = rail.train("Up", a, b, 3, 2);
        train.navigation.startNavigation(new GlobalStation("Far"), List.of(Couple.create(a, b), Couple.create(b, c)));
        return train;
    }

    @Test
    void forcedChunksFollowAPlayerAndATrain() {
        game = Launcher.boot();
        rail = new Railway(game);
        TrackNode[] n = new TrackNode[5];
        for (int i = 0; i < 5; i++)
            n[i] = i == 0 ? rail.node(0, 0) : rail.connect(n[i - 1], rail.node(200 * i, 0));
        // Lamps 200 blocks apart, more than the view distance of 10 chunks, each following the last.
        BlockPos[] lamps = new BlockPos[4];
        for (int i = 0; i < 4; i++) {
            lamps[i] = lamp(200 * i + 10, 3, n[i], n[i + 1]);
            if (i > 0)
                follow(lamps[i - 1], lamps[i]);
        }

        // A player by a lamp brings in the next two lamps ahead of it, and they follow the player.
        game.moveTo(Vec3.atCenterOf(lamps[0]), 0, 0);
        game.tick(20);
        assertEquals(chunks(lamps[1], lamps[2]), forced());
        game.moveTo(Vec3.atCenterOf(lamps[2]), 0, 0);
        game.tick(20);
        assertEquals(chunks(lamps[1], lamps[2], lamps[3]), forced());
        game.tick(600);
        assertEquals(chunks(lamps[3]), forced());

        // A train running across a linked signal brings in its lamp and the lamps ahead.
        game.moveTo(new Vec3(-5000, Railway.Y, 0), 0, 0);
        Train train = trainAcross(n[0], n[1], n[2]);
        game.tick(20);
        assertEquals(chunks(lamps), forced());
        // Further on, its path starts at the end of the third lamp's block: the lamps behind are let go.
        train.navigation.startNavigation(train.navigation.destination, List.of(Couple.create(n[3], n[4])));
        game.tick(600);
        assertEquals(chunks(lamps[2], lamps[3]), forced());
    }

    @Test
    void aSecondWorldInTheSameGameForcesTheSameChunks() {
        for (int world = 0; world < 2; world++) {
            game = Launcher.boot();
            rail = new Railway(game);
            tool = null;
            TrackNode a = rail.node(0, 9000), b = rail.connect(a, rail.node(32, 9000));
            BlockPos hub = lamp(10, 9003, a, b), following = lamp(58, 9003, a, b);
            follow(hub, following);
            game.moveTo(Vec3.atCenterOf(hub), 0, 0);
            game.tick(20);
            assertEquals(chunks(following), forced());
        }
        game.moveTo(new Vec3(-5000, Railway.Y, 0), 0, 0);
        game.tick(600);
        assertEquals(Set.of(), forced());
    }

    @Test
    void playersOutrankTrainsWhenTheLimitIsReached() {
        game = Launcher.boot();
        rail = new Railway(game);
        TrackNode a = rail.node(0, 3000), b = rail.connect(a, rail.node(32, 3000));
        TrackNode t0 = rail.node(0, 3400), t1 = rail.connect(t0, rail.node(32, 3400)), t2 = rail.connect(t1, rail.node(64, 3400));
        // A hub lamp followed by twelve lamps in chunks of their own, and 15 chunks away a train's
        // lamp with a chain of five ahead: 18 chunks wanted.
        BlockPos hub = lamp(10, 3003, a, b);
        BlockPos[] followers = new BlockPos[12];
        for (int i = 0; i < 12; i++)
            follow(hub, followers[i] = lamp(16 * i + 26, 3003, a, b));
        BlockPos[] ahead = new BlockPos[6];
        for (int i = 0; i < 6; i++) {
            ahead[i] = i == 0 ? lamp(10, 3243, t0, t1) : lamp(16 * i + 10, 3243, a, b);
            if (i > 0)
                follow(ahead[i - 1], ahead[i]);
        }
        trainAcross(t0, t1, t2);
        CommonConfig.MAX_SIGNALLING_FORCED_CHUNKS.set(16);
        try {
            game.moveTo(new Vec3(-5000, Railway.Y, 0), 0, 0);
            game.tick(20);
            assertEquals(chunks(ahead), forced());
            // With the budget full, the train's farthest chunks make way at once.
            game.moveTo(Vec3.atCenterOf(hub), 0, 0);
            game.tick(20);
            Set<Long> expected = new HashSet<>(chunks(followers));
            expected.addAll(chunks(Arrays.copyOf(ahead, 4)));
            assertEquals(expected, forced());
        } finally {
            CommonConfig.MAX_SIGNALLING_FORCED_CHUNKS.set(128);
        }
    }

    @Test
    void aTrainBringsInTheBranchItsPathTakes() {
        game = Launcher.boot();
        rail = new Railway(game);
        TrackNode t0 = rail.node(0, 6000), t1 = rail.connect(t0, rail.node(32, 6000)), t2 = rail.connect(t1, rail.node(64, 6000));
        TrackNode a = rail.node(0, 6100), b = rail.connect(a, rail.node(32, 6100));
        BlockPos home = lamp(10, 6003, t0, t1);
        BlockPos taken = lamp(42, 6003, t1, t2), afterTaken = lamp(74, 6003, a, b);
        BlockPos other = lamp(10, 6035, a, b), afterOther = lamp(10, 6067, a, b);
        follow(home, taken);
        follow(home, other);
        follow(taken, afterTaken);
        follow(other, afterOther);
        game.moveTo(new Vec3(-5000, Railway.Y, 0), 0, 0);
        trainAcross(t0, t1, t2);
        game.tick(20);
        // The other branch's signal is loaded to be probed, but nothing beyond it.
        assertEquals(chunks(home, taken, afterTaken, other), forced());
    }
}
