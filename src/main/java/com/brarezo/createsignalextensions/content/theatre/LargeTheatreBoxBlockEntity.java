/*
 * Keeps one indication string up to date on the server from one of two links. A linked route
 * interface supplies its selected theatre indication. A linked light signal supplies a turnout
 * direction, shown as a backslash for left or a slash for right. Setting either link clears the
 * other. The lazy tick and each link setter recompute the string, and only an actual change marks
 * the entity dirty and pushes an update to clients. Both linked positions and the current string
 * are written to and read from NBT, so the client copy can display the indication.
 */
package com.brarezo.createsignalextensions.content.theatre;

import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.brarezo.createsignalextensions.content.signal.DoubleColourDisplayedAspect;
import com.brarezo.createsignalextensions.content.signal.DoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.SignalAspectLinkManager;
import com.brarezo.createsignalextensions.content.signal.SingleColourDisplayedAspect;
import com.brarezo.createsignalextensions.content.signal.SingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.TurnoutDirection;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LargeTheatreBoxBlockEntity extends SmartBlockEntity {
    /**
     * If a loaded tag holds both links, refreshIndication uses this one and ignores linkedSignal.
     */
    private BlockPos linkedRouteInterface;
    private BlockPos linkedSignal;
    /**
     * Never null: the field starts empty, refreshIndication only assigns non-null strings, and
     * read uses getString, which returns an empty string for a missing key.
     */
    private String indication = "";

    public LargeTheatreBoxBlockEntity(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
        super(typeIn, pos, state);
        // Lazy ticks run every 4 ticks, so a new route or signal aspect reaches the box with up to
        // that delay.
        setLazyTickRate(4);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        // Indications are computed only on the server; clients receive them through notifyUpdate
        // and read.
        if (level == null || level.isClientSide) {
            return;
        }
        refreshIndication();
    }

    public void setLinkedRouteInterface(BlockPos routeInterfacePos) {
        // immutable() keeps a caller from later changing the stored position through a mutable
        // BlockPos.
        linkedRouteInterface = routeInterfacePos == null ? null : routeInterfacePos.immutable();
        // Linking a route interface drops any signal link, so only one source drives the
        // indication.
        linkedSignal = null;
        setChanged();
        // Refreshing before notifyUpdate means the update sent to clients already carries the new
        // indication.
        refreshIndication();
        notifyUpdate();
    }

    public void clearLinkedRouteInterface() {
        linkedRouteInterface = null;
        linkedSignal = null;
        // Unlike the setters, clearing writes the empty indication directly instead of recomputing
        // it.
        indication = "";
        setChanged();
        notifyUpdate();
    }

    public BlockPos getLinkedRouteInterfacePos() {
        return linkedRouteInterface;
    }

    public void setLinkedSignal(BlockPos signalPos) {
        linkedSignal = signalPos == null ? null : signalPos.immutable();
        linkedRouteInterface = null;
        setChanged();
        refreshIndication();
        notifyUpdate();
    }

    public BlockPos getLinkedSignalPos() {
        return linkedSignal;
    }

    public String getIndication() {
        return indication;
    }

    /**
     * Computes the next value from the route interface link first, otherwise from the signal link,
     * and falls back to empty. An unloaded chunk, a block entity of another type or a block
     * without a turnout aspect also yields empty. Example: a single-colour signal showing
     * MEDIUM_TURNOUT_RIGHT_ON maps to RIGHT and produces a slash.
     */
    private void refreshIndication() {
        String next = "";
        // Checking hasChunkAt first means an unloaded target gives an empty indication instead of
        // a lookup into an unloaded chunk.
        if (level != null && linkedRouteInterface != null && level.hasChunkAt(linkedRouteInterface)) {
            BlockEntity blockEntity = level.getBlockEntity(linkedRouteInterface);
            if (blockEntity instanceof RouteInterfaceBlockEntity routeInterface) {
                String mapped = routeInterface.getSelectedTheatreIndication();
                // A null or blank mapping leaves the indication empty.
                if (mapped != null && !mapped.isBlank()) {
                    next = mapped;
                }
            }
        } else if (level instanceof ServerLevel serverLevel && linkedSignal != null && level.hasChunkAt(linkedSignal)) {
            var signalState = level.getBlockState(linkedSignal);
            TurnoutDirection direction = TurnoutDirection.NONE;

            if (signalState.getBlock() instanceof SingleColourLightSignalBlock) {
                SingleColourDisplayedAspect aspect = signalState.getValue(SingleColourLightSignalBlock.ASPECT);
                direction = switch (aspect) {
                    case TURNOUT_LEFT, MEDIUM_TURNOUT_LEFT_ON, MEDIUM_TURNOUT_LEFT_OFF -> TurnoutDirection.LEFT;
                    case TURNOUT_RIGHT, MEDIUM_TURNOUT_RIGHT_ON, MEDIUM_TURNOUT_RIGHT_OFF -> TurnoutDirection.RIGHT;
                    default -> TurnoutDirection.NONE;
                };
            } else if (signalState.getBlock() instanceof DoubleColourLightSignalBlock) {
                DoubleColourDisplayedAspect aspect = signalState.getValue(DoubleColourLightSignalBlock.ASPECT);
                // A double-colour aspect carries no direction, so for its two turnout aspects the
                // direction comes from the link manager; other aspects stay NONE.
                if (aspect == DoubleColourDisplayedAspect.CAUTION_TURNOUT
                    || aspect == DoubleColourDisplayedAspect.MEDIUM_TURNOUT) {
                    direction = SignalAspectLinkManager.get(serverLevel).displayedTurnoutDirection(serverLevel, linkedSignal);
                }
            }

            // NONE leaves next as the empty string set at the top.
            if (direction == TurnoutDirection.LEFT) {
                next = "\\";
            } else if (direction == TurnoutDirection.RIGHT) {
                next = "/";
            }
        }

        // Comparing first makes repeated ticks with the same result do nothing, avoiding a save
        // mark and client sync every 4 ticks.
        if (!Objects.equals(indication, next)) {
            indication = next;
            setChanged();
            notifyUpdate();
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // An absent link is left out of the tag, and read turns a missing key back into null.
        if (linkedRouteInterface != null) {
            tag.putLong("LinkedRouteInterface", linkedRouteInterface.asLong());
        }
        if (linkedSignal != null) {
            tag.putLong("LinkedSignal", linkedSignal.asLong());
        }
        tag.putString("Indication", indication);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        linkedRouteInterface = tag.contains("LinkedRouteInterface")
            ? BlockPos.of(tag.getLong("LinkedRouteInterface"))
            : null;
        linkedSignal = tag.contains("LinkedSignal")
            ? BlockPos.of(tag.getLong("LinkedSignal"))
            : null;
        indication = tag.getString("Indication");
    }
}
