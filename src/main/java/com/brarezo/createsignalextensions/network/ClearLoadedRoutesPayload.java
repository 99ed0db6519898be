/*
 * Message pairing a block position with a long session id under the clear_loaded_routes type. The
 * codec links the private encode with the buffer constructor, so both must keep the order:
 * position, then the eight-byte id.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClearLoadedRoutesPayload(BlockPos pos, long sessionId) implements CustomPacketPayload {
    public static final Type<ClearLoadedRoutesPayload> TYPE = new Type<>(CreateSignallingAdditions.id("clear_loaded_routes"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearLoadedRoutesPayload> STREAM_CODEC = StreamCodec.ofMember(ClearLoadedRoutesPayload::encode, ClearLoadedRoutesPayload::new);

    /**
     * readLong and writeLong always use exactly eight bytes, so the id needs no length limit.
     */
    public ClearLoadedRoutesPayload(RegistryFriendlyByteBuf buffer) { this(buffer.readBlockPos(), buffer.readLong()); }
    private void encode(RegistryFriendlyByteBuf buffer) { buffer.writeBlockPos(pos); buffer.writeLong(sessionId); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
