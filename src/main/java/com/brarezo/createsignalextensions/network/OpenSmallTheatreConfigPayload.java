/*
 * Message with a block position, a row count and a linked string of up to 128 characters, under
 * the open_small_theatre_config type.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenSmallTheatreConfigPayload(BlockPos pos, int rows, String linked) implements CustomPacketPayload {
    public static final Type<OpenSmallTheatreConfigPayload> TYPE = new Type<>(CreateSignallingAdditions.id("open_small_theatre_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSmallTheatreConfigPayload> STREAM_CODEC = StreamCodec.ofMember(OpenSmallTheatreConfigPayload::encode, OpenSmallTheatreConfigPayload::new);
    /**
     * Reads in the order encode writes: position, VarInt rows, then linked. The 128 limit must
     * stay the same on both sides, since the buffer refuses a longer string.
     */
    public OpenSmallTheatreConfigPayload(RegistryFriendlyByteBuf b) { this(b.readBlockPos(), b.readVarInt(), b.readUtf(128)); }
    private void encode(RegistryFriendlyByteBuf b) { b.writeBlockPos(pos); b.writeVarInt(rows); b.writeUtf(linked, 128); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
