/*
 * Message carrying a block position and a long session id under the request_route_config type.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestRouteConfigPayload(BlockPos pos, long sessionId) implements CustomPacketPayload {
    public static final Type<RequestRouteConfigPayload> TYPE = new Type<>(CreateSignallingAdditions.id("request_route_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRouteConfigPayload> STREAM_CODEC = StreamCodec.ofMember(RequestRouteConfigPayload::encode, RequestRouteConfigPayload::new);

    /**
     * Reads the position and then the eight-byte id, the same order encode writes them, so these
     * two methods must change together. The fixed-size long needs no length limit.
     */
    public RequestRouteConfigPayload(RegistryFriendlyByteBuf buffer) { this(buffer.readBlockPos(), buffer.readLong()); }
    private void encode(RegistryFriendlyByteBuf buffer) { buffer.writeBlockPos(pos); buffer.writeLong(sessionId); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
