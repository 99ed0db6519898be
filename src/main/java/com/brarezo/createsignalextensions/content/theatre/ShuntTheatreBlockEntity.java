/*
 * Mirrors the first two small-theatre indications of a linked route interface into a fixed pair of
 * cells on the server. The lazy tick and the link setter call refresh. It pads a short source list
 * with empty strings, and it marks the entity dirty and syncs clients only when the pair changes.
 * The link and both cells are stored in NBT as LinkedRouteInterface, Cell0 and Cell1.
 */
package com.brarezo.createsignalextensions.content.theatre;

import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ShuntTheatreBlockEntity extends SmartBlockEntity {
    private BlockPos linkedRouteInterface;
    /**
     * Always holds exactly two entries, because write reads indexes 0 and 1 without a size check.
     */
    private List<String> indications = new ArrayList<>(List.of("", ""));

    public ShuntTheatreBlockEntity(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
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
        refresh();
    }

    public void setLinkedRouteInterface(BlockPos routeInterfacePos) {
        linkedRouteInterface = routeInterfacePos == null ? null : routeInterfacePos.immutable();
        setChanged();
        refresh();
        notifyUpdate();
    }

    public BlockPos getLinkedRouteInterfacePos() {
        return linkedRouteInterface;
    }

    public List<String> getIndications() {
        // Returns an unmodifiable snapshot, so callers cannot alter the stored cells.
        return List.copyOf(indications);
    }

    private void refresh() {
        // Without a loaded, linked route interface both cells become empty.
        List<String> next = List.of("", "");
        if (level != null && linkedRouteInterface != null && level.hasChunkAt(linkedRouteInterface)) {
            BlockEntity blockEntity = level.getBlockEntity(linkedRouteInterface);
            if (blockEntity instanceof RouteInterfaceBlockEntity routeInterface) {
                List<String> all = routeInterface.getSelectedSmallTheatreIndications();
                // Only the first two source entries are used. For example, a one-entry list [X]
                // gives [X, empty], and entries past index 1 are ignored.
                next = List.of(
                    all.size() > 0 ? all.get(0) : "",
                    all.size() > 1 ? all.get(1) : ""
                );
            }
        }

        // Element-wise list equality means an unchanged pair causes no dirty mark or update.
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
        tag.putString("Cell0", indications.get(0));
        tag.putString("Cell1", indications.get(1));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        linkedRouteInterface = tag.contains("LinkedRouteInterface")
            ? BlockPos.of(tag.getLong("LinkedRouteInterface"))
            : null;
        // Missing Cell keys read back as empty strings, so the two-entry size holds after loading.
        indications = new ArrayList<>(List.of(
            tag.getString("Cell0"),
            tag.getString("Cell1")
        ));
    }
}
