// Stand-in for Create's SignalBlockEntity: the signal block's link to its boundary on the track
// graph and the state Create's signalling set for it. No signalling logic runs here: the state is
// entered from outside, as Create's boundary would enter it.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SignalBlockEntity extends SmartBlockEntity {
    private SignalBoundary boundary;
    private SignalState state = SignalState.INVALID;

    public SignalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public SignalBoundary getSignal() {
        return boundary;
    }

    /** Binds this block to a boundary, on the given side of it. */
    public void bind(SignalBoundary boundary, boolean side) {
        this.boundary = boundary;
        boundary.addSignal(worldPosition, side, getBlockState().getValue(SignalBlock.TYPE));
    }

    public SignalState getState() {
        return state;
    }

    public void enterState(SignalState state) {
        this.state = state;
    }

    public enum SignalState {
        RED, YELLOW, GREEN, INVALID
    }
}
