/*
 * Block entity holding the plate's text. Text passed to setText is reduced to uppercase letters,
 * digits, space, slash, dot and hyphen, cut to at most 16 characters, saved under PlateText and
 * synced to clients.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SignalPlateBlockEntity extends SmartBlockEntity {
    private String text = "BN 511 DM";

    public SignalPlateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public String text() {
        return text;
    }

    public void setText(String v) {
        text = sanitize(v);
        // setChanged marks the data for saving, and sendData pushes the new text to clients.
        setChanged();
        sendData();
    }

    /**
     * Filters before uppercasing and truncates after filtering, so "ab#c-1" becomes "ABC-1"; null
     * yields an empty string.
     */
    private static String sanitize(String v) {
        if (v == null)
            return "";

        String s = v.replaceAll("[^A-Za-z0-9 /\\.-]", "").toUpperCase();
        return s.length() > 16 ? s.substring(0, 16) : s;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean client) {
        super.write(tag, registries, client);
        tag.putString("PlateText", text);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean client) {
        super.read(tag, registries, client);
        // A tag without PlateText leaves the current text in place, so the field's initial value
        // survives.
        if (tag.contains("PlateText"))
            text = tag.getString("PlateText");
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }
}
