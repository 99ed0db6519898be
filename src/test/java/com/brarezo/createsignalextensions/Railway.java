package com.brarezo.createsignalextensions;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import com.simibubi.create.content.trains.track.TrackBlock;

import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import standin.Launcher;

/**
 * Builds Create's railway in a started world as plain data, the way Create would hold it: a track
 * graph at height Y, track blocks, Create signals on the graph with their groups, and trains.
 */
final class Railway {
    static final int Y = 64;

    final Launcher game;
    final TrackGraph graph = new TrackGraph(UUID.randomUUID());

    Railway(Launcher game) {
        this.game = game;
        Create.RAILWAYS.trackNetworks.put(graph.id, graph);
    }

    /** A node over the centre of the block column at x, z. */
    TrackNode node(int x, int z) {
        return graph.addNode(new Vec3(x + 0.5, Y, z + 0.5), Level.OVERWORLD);
    }

    TrackNode connect(TrackNode a, TrackNode b) {
        graph.connect(a, b, null);
        return b;
    }

    /** A straight track block at x, z running along x (or along z). */
    BlockPos track(int x, int z, boolean alongX) {
        BlockPos pos = new BlockPos(x, Y, z);
        game.level.setBlock(pos, AllBlocks.TRACK.defaultBlockState().setValue(TrackBlock.ALONG_X, alongX), Block.UPDATE_ALL);
        return pos;
    }

    /**
     * A Create signal block at pos for a boundary on the edge from a to b, position blocks from a.
     * Side true faces trains coming from a. Each side protects a group of its own; the signal shows
     * green.
     */
    SignalBlockEntity signal(BlockPos pos, TrackNode a, TrackNode b, double position, boolean side, SignalBlock.SignalType type) {
        SignalBoundary boundary = new SignalBoundary();
        boundary.setLocation(Couple.create(a.getLocation(), b.getLocation()), position);
        for (boolean s : new boolean[] {true, false}) {
            SignalEdgeGroup group = new SignalEdgeGroup(UUID.randomUUID());
            Create.RAILWAYS.signalEdgeGroups.put(group.id, group);
            boundary.groups.set(s, group.id);
        }
        graph.addPoint(boundary);
        game.level.setBlock(pos, AllBlocks.TRACK_SIGNAL.defaultBlockState().setValue(SignalBlock.TYPE, type), Block.UPDATE_ALL);
        SignalBlockEntity be = (SignalBlockEntity) game.level.getBlockEntity(pos);
        be.bind(boundary, side);
        be.enterState(SignalBlockEntity.SignalState.GREEN);
        return be;
    }

    /** The group the signal protects, the one a train enters past it. */
    static SignalEdgeGroup protectedGroup(SignalBlockEntity signal) {
        SignalBoundary boundary = signal.getSignal();
        boolean side = boundary.blockEntities.get(true).containsKey(signal.getBlockPos());
        return Create.RAILWAYS.signalEdgeGroups.get(boundary.groups.get(side));
    }

    /**
     * A one-carriage train on the edge from a to b, its front frontPosition blocks from a and its
     * rear length blocks behind, both on that edge.
     */
    Train train(String name, TrackNode a, TrackNode b, double frontPosition, double length) {
        TrackEdge edge = graph.getConnectionsFrom(a).get(b);
        Train train = new Train(UUID.randomUUID(), Component.literal(name), graph);
        Carriage carriage = new Carriage(new TravellingPoint(a, b, edge, frontPosition, false),
            new TravellingPoint(a, b, edge, frontPosition - length, false));
        carriage.entity = new CarriageContraptionEntity(game.level);
        train.carriages.add(carriage);
        Create.RAILWAYS.trains.put(train.id, train);
        return train;
    }
}
