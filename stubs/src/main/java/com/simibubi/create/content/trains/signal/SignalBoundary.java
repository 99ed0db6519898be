// Stand-in for Create's SignalBoundary: a signal point on a track edge. Each side (true for trains
// coming from the edge's first node) has its signal blocks, signal type, the group it protects and
// whether it is forced red.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.content.trains.graph.EdgePointType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;

public class SignalBoundary extends TrackEdgePoint {
    public Couple<Map<BlockPos, Boolean>> blockEntities = Couple.create(new HashMap<>(), new HashMap<>());
    public Couple<SignalBlock.SignalType> types = Couple.create(SignalBlock.SignalType.ENTRY_SIGNAL, SignalBlock.SignalType.ENTRY_SIGNAL);
    public Couple<UUID> groups = Couple.create(null, null);
    private final Couple<Boolean> forcedRed = Couple.create(false, false);

    @Override
    public EdgePointType<?> getType() {
        return EdgePointType.SIGNAL;
    }

    public boolean isForcedRed(boolean primary) {
        return forcedRed.get(primary);
    }

    public void setForcedRed(boolean primary, boolean red) {
        forcedRed.set(primary, red);
    }

    /** Adds a signal block on one side; its type becomes that side's type. */
    public void addSignal(BlockPos pos, boolean side, SignalBlock.SignalType type) {
        blockEntities.get(side).put(pos, true);
        types.set(side, type);
    }

    public SignalBlock.SignalType getTypeFor(BlockPos pos) {
        return types.get(blockEntities.get(true).containsKey(pos));
    }
}
