// Stand-in for Create's TrackBlockEntity: the curves that start at this track block, by the
// position of their other end.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TrackBlockEntity extends SmartBlockEntity {
    private final Map<BlockPos, BezierConnection> connections = new HashMap<>();

    public TrackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public Map<BlockPos, BezierConnection> getConnections() {
        return connections;
    }
}
