/*
 * Message carrying a block position, a route key, and the label, theatre indication, route type
 * and route indication for that key, under the save_route_label type.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaveRouteLabelPayload(BlockPos pos, String routeKey, String label, String theatreIndication, String routeType, String routeIndication) implements CustomPacketPayload {
    public static final Type<SaveRouteLabelPayload> TYPE = new Type<>(CreateSignallingAdditions.id("save_route_label"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveRouteLabelPayload> STREAM_CODEC = StreamCodec.ofMember(SaveRouteLabelPayload::encode, SaveRouteLabelPayload::new);
    /**
     * The string limits 8192, 64, 8, 32 and 16 equal those OpenRouteConfigPayload uses for the
     * same route fields, and they must match encode. All six values are read in the order encode
     * writes them.
     */
    public SaveRouteLabelPayload(RegistryFriendlyByteBuf b) { this(b.readBlockPos(), b.readUtf(8192), b.readUtf(64), b.readUtf(8), b.readUtf(32), b.readUtf(16)); }
    private void encode(RegistryFriendlyByteBuf b) { b.writeBlockPos(pos); b.writeUtf(routeKey, 8192); b.writeUtf(label, 64); b.writeUtf(theatreIndication, 8); b.writeUtf(routeType, 32); b.writeUtf(routeIndication, 16); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
