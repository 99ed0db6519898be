// Stand-in for Minecraft's ServerLevel: the level the server ticks. Each tick runs the scheduled
// block ticks that are due, then every block entity ticker. Block changes and block entity
// updates are mirrored to the client's level, as the host's packets would carry them.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level {
    private record ScheduledTick(BlockPos pos, Block block, long due, long order) {}

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PriorityQueue<ScheduledTick> scheduled = new PriorityQueue<>(
        Comparator.comparingLong(ScheduledTick::due).thenComparingLong(ScheduledTick::order));
    private final List<ServerPlayer> players = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private long tickOrder;
    private Level clientMirror;
    private int particlesSent;
    private final Set<Long> forcedChunks = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The client's copy of this level, which block updates are sent to. */
    public void setClientMirror(Level mirror) {
        clientMirror = mirror;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        for (ScheduledTick t : scheduled)
            if (t.pos.equals(pos) && t.block == block)
                return;
        scheduled.add(new ScheduledTick(pos.immutable(), block, gameTime + delay, tickOrder++));
    }

    /** Adds or removes a vanilla forced chunk; true when that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        // Unlike Minecraft, which also loads or releases the chunk, this stub only changes the set
        // of chunk positions.
        return add ? forcedChunks.add(chunk) : forcedChunks.remove(chunk);
    }

    public Set<Long> getForcedChunks() {
        return forcedChunks;
    }

    public <T extends SimpleParticleType> int sendParticles(T type, double x, double y, double z, int count,
                                                            double dx, double dy, double dz, double speed) {
        particlesSent += count;
        // Minecraft sends the particles only to players near the point and returns how many were
        // sent to. This stub sends nothing, adds count to a running tally and returns the number
        // of players in the level.
        return players.size();
    }

    public int particlesSent() {
        return particlesSent;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (clientMirror == null)
            return;
        clientMirror.setBlock(pos, newState, 0);
        BlockEntity be = getBlockEntity(pos);
        BlockEntity mirrored = clientMirror.getBlockEntity(pos);
        if (be != null && mirrored != null)
            mirrored.handleUpdateTag(be.getUpdateTag(server.registryAccess()), server.registryAccess());
    }

    /** One game tick: the time moves on, then due block ticks and block entity tickers run. */
    public void tick() {
        gameTime++;
        while (!scheduled.isEmpty() && scheduled.peek().due <= gameTime) {
            ScheduledTick t = scheduled.poll();
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block))
                t.block.callTick(state, this, t.pos, random);
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values()))
            tickBlockEntity(this, be);
    }

    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> void tickBlockEntity(Level level, T be) {
        if (be.isRemoved() || level.getBlockEntity(be.getBlockPos()) != be)
            return;
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block))
            return;
        BlockEntityTicker<T> ticker = (BlockEntityTicker<T>) block.getTicker(level, state, be.getType());
        if (ticker != null)
            ticker.tick(level, be.getBlockPos(), state, be);
    }
}
