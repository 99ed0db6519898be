/*
 * Carries a block position, a session id and a route range as a custom network payload, and
 * defines how they go on the wire. The encoder and the buffer constructor must keep the same field
 * order, or the receiver reads the long's bytes into the wrong fields.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetAutomaticRouteRangePayload(BlockPos pos, long sessionId, int range) implements CustomPacketPayload {
    public static final Type<SetAutomaticRouteRangePayload> TYPE =
            new Type<>(CreateSignallingAdditions.id("set_automatic_route_range"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetAutomaticRouteRangePayload> STREAM_CODEC =
            StreamCodec.ofMember(SetAutomaticRouteRangePayload::encode, SetAutomaticRouteRangePayload::new);

    public SetAutomaticRouteRangePayload(RegistryFriendlyByteBuf buf) {
        // The session id is a fixed eight-byte long, while range is a VarInt, so small
        // non-negative ranges take a single byte.
        this(buf.readBlockPos(), buf.readLong(), buf.readVarInt());
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeLong(sessionId);
        buf.writeVarInt(range);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
