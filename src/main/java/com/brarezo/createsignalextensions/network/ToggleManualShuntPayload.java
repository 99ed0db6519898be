/*
 * Carries a single train UUID as a custom network payload. The private encoder and the buffer
 * constructor together form its stream codec, and nothing else is sent.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ToggleManualShuntPayload(UUID trainId) implements CustomPacketPayload {
    public static final Type<ToggleManualShuntPayload> TYPE = new Type<>(CreateSignallingAdditions.id("toggle_manual_shunt"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleManualShuntPayload> STREAM_CODEC =
            StreamCodec.ofMember(ToggleManualShuntPayload::encode, ToggleManualShuntPayload::new);

    public ToggleManualShuntPayload(RegistryFriendlyByteBuf buf) {
        // A UUID goes on the wire as two longs, so this payload always has the same size whatever
        // the id is.
        this(buf.readUUID());
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(trainId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
