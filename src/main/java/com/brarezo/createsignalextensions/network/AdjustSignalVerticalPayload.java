/*
 * Record message carrying a block position and a signed step count under the
 * adjust_signal_vertical type. It is serialized as the position first and then delta as a VarInt.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AdjustSignalVerticalPayload(BlockPos pos, int delta) implements CustomPacketPayload {
    public static final Type<AdjustSignalVerticalPayload> TYPE =
        new Type<>(CreateSignallingAdditions.id("adjust_signal_vertical"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdjustSignalVerticalPayload> STREAM_CODEC =
        StreamCodec.ofMember(AdjustSignalVerticalPayload::encode, AdjustSignalVerticalPayload::new);

    public AdjustSignalVerticalPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBlockPos(), buffer.readVarInt());
    }

    /**
     * Must write fields in the order the buffer constructor reads them. A VarInt delta of 1 takes
     * one byte, while any negative delta takes five.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        buffer.writeVarInt(delta);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
