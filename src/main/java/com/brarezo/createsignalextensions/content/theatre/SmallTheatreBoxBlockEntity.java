/*
 * Holds the small theatre box's data on the server: up to six indication cells copied from a
 * linked route interface, plus configuration. The lazy tick and the link setter call
 * refreshIndications, which marks the entity dirty and syncs clients only on a change. setRows
 * writes the ROWS value into the block state. openConfigurationScreen sends the current row count
 * and link text to a player. The link and six cells are stored in NBT as LinkedRouteInterface and
 * Cell0 to Cell5.
 */
package com.brarezo.createsignalextensions.content.theatre;

import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.brarezo.createsignalextensions.network.OpenSmallTheatreConfigPayload;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public class SmallTheatreBoxBlockEntity extends SmartBlockEntity {
    private BlockPos linkedRouteInterface;
    /**
     * Starts as six empty cells, but after a refresh it takes whatever size the route interface
     * returns; write and read bring it back to six.
     */
    private List<String> indications = new ArrayList<>(List.of("", "", "", "", "", ""));

    public SmallTheatreBoxBlockEntity(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
        super(typeIn, pos, state);
        setLazyTickRate(4);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        if (level == null || level.isClientSide) {
            return;
        }
        refreshIndications();
    }

    public void setLinkedRouteInterface(BlockPos routeInterfacePos) {
        linkedRouteInterface = routeInterfacePos == null ? null : routeInterfacePos.immutable();
        setChanged();
        refreshIndications();
        notifyUpdate();
    }

    public BlockPos getLinkedRouteInterfacePos() {
        return linkedRouteInterface;
    }

    public List<String> getIndications() {
        return List.copyOf(indications);
    }

    public void setRows(int rows) {
        // Without a level the block state cannot be changed, so the call does nothing at all.
        if (level == null) {
            return;
        }
        // Clamps to the ROWS range; for example, 0 becomes 1 and 5 becomes 3.
        int value = Math.max(1, Math.min(3, rows));
        BlockState state = getBlockState();
        // The block is set only when the value differs, and a state lacking ROWS is left alone.
        if (state.hasProperty(SmallTheatreBoxBlock.ROWS) && state.getValue(SmallTheatreBoxBlock.ROWS) != value) {
            // These flags send the new state to clients and notify neighbours, so the block's
            // shape follows the new row count.
            level.setBlock(worldPosition, state.setValue(SmallTheatreBoxBlock.ROWS, value), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }

        setChanged();
        notifyUpdate();
    }

    public void openConfigurationScreen(ServerPlayer player) {
        int rows = getBlockState().getValue(SmallTheatreBoxBlock.ROWS);
        // The link is sent as display text, either Unlinked or the x, y, z coordinates.
        String linked = linkedRouteInterface == null
            ? "Unlinked"
            : linkedRouteInterface.getX() + ", " + linkedRouteInterface.getY() + ", " + linkedRouteInterface.getZ();

        PacketDistributor.sendToPlayer(
            player,
            new OpenSmallTheatreConfigPayload(worldPosition, rows, linked)
        );
    }

    private void refreshIndications() {
        List<String> next = List.of("", "", "", "", "", "");
        if (level != null && linkedRouteInterface != null && level.hasChunkAt(linkedRouteInterface)) {
            BlockEntity blockEntity = level.getBlockEntity(linkedRouteInterface);
            if (blockEntity instanceof RouteInterfaceBlockEntity routeInterface) {
                // The route interface list is used as returned, without padding or trimming to
                // six.
                next = routeInterface.getSelectedSmallTheatreIndications();
            }
        }

        if (!indications.equals(next)) {
            indications = new ArrayList<>(next);
            setChanged();
            notifyUpdate();
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (linkedRouteInterface != null) {
            tag.putLong("LinkedRouteInterface", linkedRouteInterface.asLong());
        }
        // Exactly six cells are written whatever the list size: missing ones become empty, and
        // entries past index 5 are dropped.
        for (int i = 0; i < 6; i++) {
            tag.putString("Cell" + i, i < indications.size() ? indications.get(i) : "");
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        linkedRouteInterface = tag.contains("LinkedRouteInterface")
            ? BlockPos.of(tag.getLong("LinkedRouteInterface"))
            : null;
        // Reading always rebuilds exactly six cells, with missing keys giving empty strings.
        indications = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {
            indications.add(tag.getString("Cell" + i));
        }
    }
}
