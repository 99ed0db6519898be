/*
 * Message holding a block position, three speeds as VarInts and five flags, under the
 * open_speed_board_config type. The codec links encode with the buffer constructor. Both handle
 * position, defaultKmh, muKmh, highKmh, hasMu, hasHigh, muOverridden, highOverridden and
 * turnoutMode in that order.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenSpeedBoardConfigPayload(
    BlockPos pos,
    int defaultKmh,
    int muKmh,
    int highKmh,
    boolean hasMu,
    boolean hasHigh,
    boolean muOverridden,
    boolean highOverridden,
    boolean turnoutMode
) implements CustomPacketPayload {
    public static final Type<OpenSpeedBoardConfigPayload> TYPE =
        new Type<>(CreateSignallingAdditions.id("open_speed_board_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSpeedBoardConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(OpenSpeedBoardConfigPayload::encode, OpenSpeedBoardConfigPayload::new);

    /**
     * Arguments are positional, so swapping two reads of the same type, such as two booleans,
     * still decodes without error but puts values into the wrong fields. Keep this list in step
     * with encode.
     */
    public OpenSpeedBoardConfigPayload(RegistryFriendlyByteBuf b) {
        this(
            b.readBlockPos(),
            b.readVarInt(),
            b.readVarInt(),
            b.readVarInt(),
            b.readBoolean(),
            b.readBoolean(),
            b.readBoolean(),
            b.readBoolean(),
            b.readBoolean()
        );
    }

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeBlockPos(pos);
        // A VarInt speed under 128, such as 80, takes one byte; a negative value takes five.
        b.writeVarInt(defaultKmh);
        b.writeVarInt(muKmh);
        b.writeVarInt(highKmh);
        b.writeBoolean(hasMu);
        b.writeBoolean(hasHigh);
        b.writeBoolean(muOverridden);
        b.writeBoolean(highOverridden);
        b.writeBoolean(turnoutMode);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
