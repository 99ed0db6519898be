/*
 * Ground shunt signal variant that inherits all behaviour from GroundTheatreShuntSignalBlock and
 * changes only its codec and description text.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GroundRunningShuntSignalBlock extends GroundTheatreShuntSignalBlock {

    /**
     * Its own codec, so decoding builds this subclass rather than the parent.
     */
    public static final MapCodec<GroundRunningShuntSignalBlock> CODEC =
        simpleCodec(GroundRunningShuntSignalBlock::new);

    public GroundRunningShuntSignalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends GroundShuntSignalBlock> codec() {
        return CODEC;
    }

    @Override
    protected String signalDescription() {
        return "Ground running-equipped shunt signal";
    }
}
