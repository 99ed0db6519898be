// Stand-in for Create's TrackObserverBlockEntity: the observer block and the observer point it
// placed on the track.
package com.simibubi.create.content.trains.observer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TrackObserverBlockEntity extends SmartBlockEntity {
    private TrackObserver observer;

    public TrackObserverBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Adds no behaviours, unlike Create, whose track-targeting behaviour holds the observer point.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public TrackObserver getObserver() {
        return observer;
    }

    public void setObserver(TrackObserver observer) {
        this.observer = observer;
    }
}
