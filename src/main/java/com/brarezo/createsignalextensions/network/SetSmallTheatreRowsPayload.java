/*
 * Carries a block position and a row count for a small theatre block as a custom network payload.
 * The position goes on the wire first, then the count.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetSmallTheatreRowsPayload(BlockPos pos, int rows) implements CustomPacketPayload {
    public static final Type<SetSmallTheatreRowsPayload> TYPE = new Type<>(CreateSignallingAdditions.id("set_small_theatre_rows"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmallTheatreRowsPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetSmallTheatreRowsPayload::encode, SetSmallTheatreRowsPayload::new);

    public SetSmallTheatreRowsPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readBlockPos(), buf.readVarInt());
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // No bound is checked here, so any int encodes: small non-negative counts take one byte
        // and negative ones take five.
        buf.writeVarInt(rows);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
