/*
 * Holds the speed limits of a speed board. There is a default limit, plus separate multiple-unit
 * and high-speed limits that apply only when the placed block variant has the matching panel and
 * its override flag is set. getApplicableSpeedKmh picks the limit for a train's category and falls
 * back through the available panels. openConfigurationScreen sends the current values to a player.
 * setConfiguration clamps and stores the values that come back. write and read save and sync all
 * fields.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.brarezo.createsignalextensions.ModBlocks;
import com.brarezo.createsignalextensions.network.OpenSpeedBoardConfigPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public class SpeedBoardBlockEntity extends TrackLinkedBlockEntity {
    /**
     * All three limits are in km/h, start at 60, and are kept within 1..999 by clamp.
     */
    private int defaultSpeedKmh = 60;
    private int muSpeedKmh = 60;
    private int highSpeedKmh = 60;
    private boolean muOverridden = false;
    private boolean highOverridden = false;
    private boolean turnoutMode = false;

    public SpeedBoardBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public int getSpeedKmh() { return defaultSpeedKmh; }
    public int getDefaultSpeedKmh() { return defaultSpeedKmh; }
    /**
     * Without an override the MU limit mirrors the default. For example, default 80 with a stored
     * MU value of 120 but no override gives 80.
     */
    public int getMuSpeedKmh() { return muOverridden ? muSpeedKmh : defaultSpeedKmh; }
    public int getHighSpeedKmh() { return highOverridden ? highSpeedKmh : defaultSpeedKmh; }
    public boolean isMuOverridden() { return muOverridden; }
    public boolean isHighOverridden() { return highOverridden; }
    public boolean hasMuPanel() { Block b = getBlockState().getBlock(); return b == ModBlocks.SPEED_BOARD_DEFAULT_MU.get() || b == ModBlocks.SPEED_BOARD_DEFAULT_MU_HIGH_SPEED.get(); }
    public boolean hasHighPanel() { Block b = getBlockState().getBlock(); return b == ModBlocks.SPEED_BOARD_DEFAULT_HIGH_SPEED.get() || b == ModBlocks.SPEED_BOARD_DEFAULT_MU_HIGH_SPEED.get(); }
    public boolean isTurnoutBoard() { return turnoutMode; }
    /**
     * && binds tighter than ||. A board is therefore unrestricted if it is the dedicated block, or
     * if its state has an UNRESTRICTED property set to true.
     */
    public boolean isUnrestricted() { return getBlockState().getBlock() == ModBlocks.UNRESTRICTED_SPEED_BOARD.get() || getBlockState().hasProperty(SpeedBoardBlock.UNRESTRICTED) && getBlockState().getValue(SpeedBoardBlock.UNRESTRICTED); }

    /**
     * Manual driving, a null category and DEFAULT all use the default limit. HIGH_SPEED falls back
     * to the MU panel when there is no high-speed panel. For example, on a board with only an MU
     * panel, default 60 and an overridden MU of 100, a high-speed train gets 100.
     */
    public int getApplicableSpeedKmh(TrainSpeedCategory category, boolean manual) {
        if (manual || category == null || category == TrainSpeedCategory.DEFAULT) return defaultSpeedKmh;
        if (category == TrainSpeedCategory.MULTIPLE_UNIT) return hasMuPanel() ? getMuSpeedKmh() : defaultSpeedKmh;
        if (category == TrainSpeedCategory.HIGH_SPEED) {
            if (hasHighPanel()) return getHighSpeedKmh();
            if (hasMuPanel()) return getMuSpeedKmh();
            return defaultSpeedKmh;
        }
        return defaultSpeedKmh;
    }

    public void setConfiguration(int def, int mu, int high, boolean muOverride, boolean highOverride, boolean turnout) {
        defaultSpeedKmh = clamp(def);
        muSpeedKmh = clamp(mu);
        highSpeedKmh = clamp(high);
        // Override flags are forced off when the block lacks that panel, even if the caller passes
        // true.
        muOverridden = hasMuPanel() && muOverride;
        highOverridden = hasHighPanel() && highOverride;
        turnoutMode = turnout;
        // setChanged marks the data for saving, and notifyUpdate syncs the new values to clients.
        setChanged();
        notifyUpdate();
    }

    /**
     * Keeps a value within 1..999, so 0 becomes 1 and 1500 becomes 999.
     */
    private static int clamp(int v) { return Math.max(1, Math.min(999, v)); }

    public void openConfigurationScreen(ServerPlayer player) {
        if (isUnrestricted()) return;
        // Sends the effective MU and high-speed limits, so a panel without an override shows the
        // default value.
        PacketDistributor.sendToPlayer(player, new OpenSpeedBoardConfigPayload(worldPosition, defaultSpeedKmh, getMuSpeedKmh(), getHighSpeedKmh(), hasMuPanel(), hasHighPanel(), muOverridden, highOverridden, turnoutMode));
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("DefaultSpeedKmh", defaultSpeedKmh);
        tag.putInt("MuSpeedKmh", muSpeedKmh);
        tag.putInt("HighSpeedKmh", highSpeedKmh);
        tag.putBoolean("MuOverridden", muOverridden);
        tag.putBoolean("HighOverridden", highOverridden);
        tag.putBoolean("TurnoutMode", turnoutMode);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // When DefaultSpeedKmh is absent, this falls back to a SpeedKmh key and then to 60. The
        // result is clamped in case the tag holds an out-of-range value.
        defaultSpeedKmh = clamp(tag.contains("DefaultSpeedKmh") ? tag.getInt("DefaultSpeedKmh") : (tag.contains("SpeedKmh") ? tag.getInt("SpeedKmh") : 60));
        // Missing MU and high-speed values take the default just read, so defaultSpeedKmh must be
        // read first.
        muSpeedKmh = clamp(tag.contains("MuSpeedKmh") ? tag.getInt("MuSpeedKmh") : defaultSpeedKmh);
        highSpeedKmh = clamp(tag.contains("HighSpeedKmh") ? tag.getInt("HighSpeedKmh") : defaultSpeedKmh);
        // Override flags are read as stored and are not checked against the block's panels here.
        muOverridden = tag.getBoolean("MuOverridden");
        highOverridden = tag.getBoolean("HighOverridden");
        turnoutMode = tag.getBoolean("TurnoutMode");
    }
}
