/*
 * Carries a block position, three speed values, two override flags and a turnout flag for a speed
 * board as one custom network payload. The stream codec pairs encode with the buffer constructor,
 * so both must list the seven fields in the same order.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetSpeedBoardConfigPayload(BlockPos pos, int defaultKmh, int muKmh, int highKmh,
                                         boolean muOverridden, boolean highOverridden, boolean turnoutMode)
        implements CustomPacketPayload {
    public static final Type<SetSpeedBoardConfigPayload> TYPE =
            new Type<>(CreateSignallingAdditions.id("set_speed_board_config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetSpeedBoardConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetSpeedBoardConfigPayload::encode, SetSpeedBoardConfigPayload::new);

    public SetSpeedBoardConfigPayload(RegistryFriendlyByteBuf buf) {
        // The ints are read as VarInts and the booleans as single bytes, matching encode. Swapping
        // two values of the same type here still decodes without error, but puts those values in
        // the wrong fields.
        this(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(defaultKmh);
        buf.writeVarInt(muKmh);
        buf.writeVarInt(highKmh);
        buf.writeBoolean(muOverridden);
        buf.writeBoolean(highOverridden);
        buf.writeBoolean(turnoutMode);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
