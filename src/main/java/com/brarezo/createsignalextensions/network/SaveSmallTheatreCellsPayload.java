/*
 * Carries a block position, a route key and six cells of at most four characters each as one
 * custom network payload. The stream codec pairs the private encoder with the buffer constructor,
 * so both must keep the order: position, key, then cells.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaveSmallTheatreCellsPayload(BlockPos pos, String routeKey, List<String> cells) implements CustomPacketPayload {
    public static final Type<SaveSmallTheatreCellsPayload> TYPE =
            new Type<>(CreateSignallingAdditions.id("save_small_theatre_cells"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SaveSmallTheatreCellsPayload> STREAM_CODEC =
            StreamCodec.ofMember(SaveSmallTheatreCellsPayload::encode, SaveSmallTheatreCellsPayload::new);

    public SaveSmallTheatreCellsPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readBlockPos(), buf.readUtf(8192), readCells(buf));
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeUtf(routeKey, 8192);
        for (int row = 0; row < 6; row++) {
            // Exactly six cells are always written: a null or short list is padded with empty
            // strings and entries past the sixth are dropped, so a two-cell list goes out as those
            // two plus four empty ones.
            buf.writeUtf(cells != null && row < cells.size() ? cells.get(row) : "", 4);
        }
    }

    private static List<String> readCells(RegistryFriendlyByteBuf buf) {
        List<String> cells = new ArrayList<>(6);
        for (int row = 0; row < 6; row++) {
            // Each read uses the same four-character cap as the writer, so a decoded list always
            // has six entries.
            cells.add(buf.readUtf(4));
        }
        return cells;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
