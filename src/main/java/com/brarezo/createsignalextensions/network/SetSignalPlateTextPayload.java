/*
 * Carries a block position and the text for a signal plate as a custom network payload. The stream
 * codec writes and reads them in that order.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetSignalPlateTextPayload(BlockPos pos, String text) implements CustomPacketPayload {
    public static final Type<SetSignalPlateTextPayload> TYPE = new Type<>(CreateSignallingAdditions.id("set_signal_plate_text"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetSignalPlateTextPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetSignalPlateTextPayload::encode, SetSignalPlateTextPayload::new);

    public SetSignalPlateTextPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readBlockPos(), buf.readUtf(32));
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // This 32-character cap matches the readUtf cap in the constructor, and longer text fails
        // to encode. Raising one limit without the other makes packets that encode fine fail to
        // decode.
        buf.writeUtf(text, 32);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
