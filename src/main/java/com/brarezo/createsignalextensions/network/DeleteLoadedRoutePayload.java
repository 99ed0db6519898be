/*
 * Message naming one route key, tagged with a block position and a session id, under the
 * delete_loaded_route type. Fields travel in the order position, id, key.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DeleteLoadedRoutePayload(BlockPos pos, long sessionId, String routeKey) implements CustomPacketPayload {
    public static final Type<DeleteLoadedRoutePayload> TYPE = new Type<>(CreateSignallingAdditions.id("delete_loaded_route"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteLoadedRoutePayload> STREAM_CODEC = StreamCodec.ofMember(DeleteLoadedRoutePayload::encode, DeleteLoadedRoutePayload::new);

    /**
     * The 8192 limit must match the one in encode. The buffer rejects a longer key both when
     * writing and when reading, so an over-long key fails instead of being truncated.
     */
    public DeleteLoadedRoutePayload(RegistryFriendlyByteBuf buffer) { this(buffer.readBlockPos(), buffer.readLong(), buffer.readUtf(8192)); }
    private void encode(RegistryFriendlyByteBuf buffer) { buffer.writeBlockPos(pos); buffer.writeLong(sessionId); buffer.writeUtf(routeKey, 8192); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
