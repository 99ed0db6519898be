/*
 * Carries a block position, a session id and a flag for allowing new routes as a custom network
 * payload. The encoder and the buffer constructor form the stream codec and must keep the order:
 * position, id, flag.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetRouteLearningPayload(BlockPos pos, long sessionId, boolean allowNewRoutes) implements CustomPacketPayload {
    public static final Type<SetRouteLearningPayload> TYPE = new Type<>(CreateSignallingAdditions.id("set_route_learning"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetRouteLearningPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetRouteLearningPayload::encode, SetRouteLearningPayload::new);

    public SetRouteLearningPayload(RegistryFriendlyByteBuf buf) {
        // The flag comes last as a single byte, so reading it before the long would shift every
        // later byte and corrupt both values.
        this(buf.readBlockPos(), buf.readLong(), buf.readBoolean());
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeLong(sessionId);
        buf.writeBoolean(allowNewRoutes);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
