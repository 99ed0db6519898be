/*
 * Message carrying a block position and a short direction string under the
 * open_converging_signal_config type. It is written position first, then the string.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenConvergingSignalConfigPayload(BlockPos pos, String direction) implements CustomPacketPayload {
    public static final Type<OpenConvergingSignalConfigPayload> TYPE = new Type<>(CreateSignallingAdditions.id("open_converging_signal_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenConvergingSignalConfigPayload> STREAM_CODEC = StreamCodec.ofMember(OpenConvergingSignalConfigPayload::encode, OpenConvergingSignalConfigPayload::new);

    /**
     * Direction is limited to 16 characters on both sides. A longer string throws while encoding,
     * and a peer that writes one makes readUtf throw while decoding, so the two limits must change
     * together.
     */
    public OpenConvergingSignalConfigPayload(RegistryFriendlyByteBuf buffer) { this(buffer.readBlockPos(), buffer.readUtf(16)); }
    private void encode(RegistryFriendlyByteBuf buffer) { buffer.writeBlockPos(pos); buffer.writeUtf(direction, 16); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
