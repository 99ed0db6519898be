/*
 * Carries a current speed and a limiter speed for a train speed display as a custom network
 * payload. Both are sent as doubles, speed first.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TrainSpeedHudPayload(double speedKmh, double limiterKmh) implements CustomPacketPayload {
    public static final Type<TrainSpeedHudPayload> TYPE = new Type<>(CreateSignallingAdditions.id("train_speed_hud"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TrainSpeedHudPayload> STREAM_CODEC =
            StreamCodec.ofMember(TrainSpeedHudPayload::encode, TrainSpeedHudPayload::new);

    public TrainSpeedHudPayload(RegistryFriendlyByteBuf buf) {
        // Both values are plain eight-byte doubles with no rounding or range check, so fractions
        // and negative values pass through unchanged. The first read is the speed and the second
        // the limiter.
        this(buf.readDouble(), buf.readDouble());
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeDouble(speedKmh);
        buf.writeDouble(limiterKmh);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
