/*
 * Message carrying, for one block position, a previous pattern, a new pattern, a theatre
 * indication, six small theatre cells and a delete flag, under the save_destination_rule type.
 * encode and the buffer constructor share one field order. readCells reads the cells between the
 * theatre string and the flag.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaveDestinationRulePayload(
    BlockPos pos,
    String oldPattern,
    String pattern,
    String theatreIndication,
    List<String> smallTheatreIndications,
    boolean delete
) implements CustomPacketPayload {
    public static final Type<SaveDestinationRulePayload> TYPE = new Type<>(CreateSignallingAdditions.id("save_destination_rule"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveDestinationRulePayload> STREAM_CODEC = StreamCodec.ofMember(SaveDestinationRulePayload::encode, SaveDestinationRulePayload::new);
    public SaveDestinationRulePayload(RegistryFriendlyByteBuf b) { this(b.readBlockPos(), b.readUtf(128), b.readUtf(128), b.readUtf(8), readCells(b), b.readBoolean()); }
    private void encode(RegistryFriendlyByteBuf b) {
        b.writeBlockPos(pos); b.writeUtf(oldPattern, 128); b.writeUtf(pattern, 128); b.writeUtf(theatreIndication, 8);
        // Exactly six cells are always written, padded with empty strings and each at most 4
        // characters. A null or two-element list therefore decodes as six entries.
        for (int i = 0; i < 6; i++) b.writeUtf(smallTheatreIndications != null && i < smallTheatreIndications.size() ? smallTheatreIndications.get(i) : "", 4);
        b.writeBoolean(delete);
    }
    private static List<String> readCells(RegistryFriendlyByteBuf b) { List<String> values = new ArrayList<>(6); for (int i = 0; i < 6; i++) values.add(b.readUtf(4)); return values; }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
