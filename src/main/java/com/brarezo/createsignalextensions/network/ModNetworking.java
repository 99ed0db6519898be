/*
 * Registers each custom payload of the mod with NeoForge. Five go from server to client: four open
 * configuration screens and one carries train speed HUD data. The rest go from client to server
 * and change route interfaces, small theatre boxes, speed boards, signal plates, converging signal
 * directions, trains or a block's height. Server handlers are queued with enqueueWork and look up
 * their target in the sending player's level at the payload's position. onBlockEntity and
 * onRouteInterface share the lookup, and refresh sends route data back to the screen that asked
 * for it.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.brarezo.createsignalextensions.content.signal.SignalAspectLinkManager;
import com.brarezo.createsignalextensions.content.signal.SignalPlateBlockEntity;
import com.brarezo.createsignalextensions.content.signal.TurnoutDirection;
import com.brarezo.createsignalextensions.content.speed.SpeedBoardBlockEntity;
import com.brarezo.createsignalextensions.content.speed.TrainMovementModeManager;
import com.brarezo.createsignalextensions.content.theatre.SmallTheatreBoxBlockEntity;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A static holder that is never instantiated; register is called with the payload registration
 * event.
 */
public final class ModNetworking {

    private ModNetworking() {
    }

    /**
     * Client-bound handlers are reached through a lambda, so a dedicated server never loads
     * ClientPayloadHandlers. Server-bound handlers act only on a loaded block entity of the right
     * type in the sender's level.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the network version. Client and server must report the
        // same value for the mod's payloads to connect, so changing a payload codec calls for a
        // new value here.
        PayloadRegistrar registrar = event.registrar("1");

        registrar.playToClient(OpenRouteConfigPayload.TYPE, OpenRouteConfigPayload.STREAM_CODEC,
                (p, c) -> com.brarezo.createsignalextensions.client.ClientPayloadHandlers.handleOpenRouteConfig(p, c));
        registrar.playToClient(OpenSmallTheatreConfigPayload.TYPE, OpenSmallTheatreConfigPayload.STREAM_CODEC,
                (p, c) -> com.brarezo.createsignalextensions.client.ClientPayloadHandlers.handleOpenSmallTheatreConfig(p, c));
        registrar.playToClient(OpenConvergingSignalConfigPayload.TYPE, OpenConvergingSignalConfigPayload.STREAM_CODEC,
                (p, c) -> com.brarezo.createsignalextensions.client.ClientPayloadHandlers.handleOpenConvergingSignalConfig(p, c));
        registrar.playToClient(OpenSpeedBoardConfigPayload.TYPE, OpenSpeedBoardConfigPayload.STREAM_CODEC,
                (p, c) -> com.brarezo.createsignalextensions.client.ClientPayloadHandlers.handleOpenSpeedBoardConfig(p, c));
        registrar.playToClient(TrainSpeedHudPayload.TYPE, TrainSpeedHudPayload.STREAM_CODEC,
                (p, c) -> com.brarezo.createsignalextensions.client.ClientPayloadHandlers.handleTrainSpeedHud(p, c));

        // A request changes nothing and only replies, passing the screen's session id back through
        // refresh.
        registrar.playToServer(RequestRouteConfigPayload.TYPE, RequestRouteConfigPayload.STREAM_CODEC,
                (p, c) -> onRouteInterface(c, p.pos(), be -> refresh(be, c, p.sessionId())));
        // The screen's CLEAR sends a blank label, which setRouteLabel ignores, so blank clears.
        registrar.playToServer(SaveRouteLabelPayload.TYPE, SaveRouteLabelPayload.STREAM_CODEC,
                (p, c) -> onRouteInterface(c, p.pos(), be -> {
                    if (p.label().isBlank()) be.clearRouteLabel(p.routeKey());
                    else be.setRouteLabel(p.routeKey(), p.label());
                    // The theatre indication, route type and route indication are saved after the
                    // label on both paths, so clearing the label still stores them.
                    be.setTheatreIndication(p.routeKey(), p.theatreIndication());
                    be.setRouteType(p.routeKey(), p.routeType());
                    be.setRouteIndication(p.routeKey(), p.routeIndication());
                }));
        registrar.playToServer(SaveSmallTheatreCellsPayload.TYPE, SaveSmallTheatreCellsPayload.STREAM_CODEC,
                (p, c) -> onRouteInterface(c, p.pos(), be -> be.setSmallTheatreIndications(p.routeKey(), p.cells())));
        registrar.playToServer(SaveDestinationRulePayload.TYPE, SaveDestinationRulePayload.STREAM_CODEC,
                (p, c) -> onRouteInterface(c, p.pos(), be -> {
                    // With delete set, only oldPattern is used. Otherwise oldPattern, the new
                    // pattern and both indications go to setDestinationRule together.
                    if (p.delete()) be.removeDestinationRule(p.oldPattern());
                    else be.setDestinationRule(p.oldPattern(), p.pattern(), p.theatreIndication(), p.smallTheatreIndications());
                }));
        // These four carry the screen's session id and answer with the same refresh as a request.
        registrar.playToServer(SetAutomaticRouteRangePayload.TYPE, SetAutomaticRouteRangePayload.STREAM_CODEC,
                (p, c) -> onRouteInterface(c, p.pos(), be -> {
                    // The change is applied before refresh, so the reply carries the new value;
                    // the three handlers below keep the same order.
                    be.setAutomaticRouteRange(p.range());
                    refresh(be, c, p.sessionId());
                }));
        registrar.playToServer(SetRouteLearningPayload.TYPE, SetRouteLearningPayload.STREAM_CODEC,
                (p, c) -> onRouteInterface(c, p.pos(), be -> {
                    be.setAllowNewRoutes(p.allowNewRoutes());
                    refresh(be, c, p.sessionId());
                }));
        registrar.playToServer(DeleteLoadedRoutePayload.TYPE, DeleteLoadedRoutePayload.STREAM_CODEC,
                (p, c) -> onRouteInterface(c, p.pos(), be -> {
                    be.deleteLoadedRoute(p.routeKey());
                    refresh(be, c, p.sessionId());
                }));
        registrar.playToServer(ClearLoadedRoutesPayload.TYPE, ClearLoadedRoutesPayload.STREAM_CODEC,
                (p, c) -> onRouteInterface(c, p.pos(), be -> {
                    be.clearLoadedRoutes();
                    refresh(be, c, p.sessionId());
                }));

        // The generic lookup requires a SmallTheatreBoxBlockEntity, so a payload aimed at any
        // other block does nothing.
        registrar.playToServer(SetSmallTheatreRowsPayload.TYPE, SetSmallTheatreRowsPayload.STREAM_CODEC,
                (p, c) -> onBlockEntity(c, p.pos(), SmallTheatreBoxBlockEntity.class, be -> be.setRows(p.rows())));
        registrar.playToServer(SetConvergingSignalDirectionPayload.TYPE, SetConvergingSignalDirectionPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    // The direction is stored in the per-level SignalAspectLinkManager, keyed by
                    // position, not in a block entity, so only the chunk is checked. The direction
                    // travels as its enum constant name, and valueOf accepts only exact constant
                    // names.
                    if (c.player().level() instanceof ServerLevel level && level.hasChunkAt(p.pos()))
                        SignalAspectLinkManager.get(level).setConvergingDirection(p.pos(), TurnoutDirection.valueOf(p.direction()));
                }));
        // All six fields go to setConfiguration in one call, in this order: default, mu and high
        // speeds, the two override flags, then the turnout mode.
        registrar.playToServer(SetSpeedBoardConfigPayload.TYPE, SetSpeedBoardConfigPayload.STREAM_CODEC,
                (p, c) -> onBlockEntity(c, p.pos(), SpeedBoardBlockEntity.class, be -> be.setConfiguration(
                        p.defaultKmh(), p.muKmh(), p.highKmh(), p.muOverridden(), p.highOverridden(), p.turnoutMode())));
        registrar.playToServer(SetSignalPlateTextPayload.TYPE, SetSignalPlateTextPayload.STREAM_CODEC,
                (p, c) -> onBlockEntity(c, p.pos(), SignalPlateBlockEntity.class, be -> be.setText(p.text())));
        registrar.playToServer(ToggleManualShuntPayload.TYPE, ToggleManualShuntPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    // Trains are looked up by id in Create's railway registry, not in the level,
                    // so an unknown id is skipped. The sender's UUID is passed along with the
                    // train.
                    Train train = Create.RAILWAYS.trains.get(p.trainId());
                    if (train != null && c.player().level() instanceof ServerLevel level)
                        TrainMovementModeManager.toggleManualShunt(level, train, c.player().getUUID());
                }));
        // The new offset is kept within HeightVariable.MIN..MAX.
        registrar.playToServer(AdjustSignalVerticalPayload.TYPE, AdjustSignalVerticalPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    // As in onBlockEntity, the level must be a ServerLevel and the chunk at the
                    // position must be loaded before the state is read.
                    if (!(c.player().level() instanceof ServerLevel level) || !level.hasChunkAt(p.pos()))
                        return;
                    BlockState state = level.getBlockState(p.pos());
                    // Only states that HeightVariable.supports accepts are changed; any other
                    // block is left alone.
                    if (!HeightVariable.supports(state))
                        return;
                    // The stored offset plus the delta is clamped. For example, a stored offset of
                    // 2 with a delta of -1 gives 1 when 1 lies in range, and a sum above MAX is
                    // stored as MAX.
                    int offset = Math.max(HeightVariable.MIN, Math.min(HeightVariable.MAX, HeightVariable.stored(state) + p.delta()));
                    // UPDATE_ALL notifies neighbors and sends the new state to clients, so
                    // renderers draw the block at its new height.
                    level.setBlock(p.pos(), state.setValue(HeightVariable.VERTICAL_OFFSET, offset), Block.UPDATE_ALL);
                }));
    }

    /**
     * Replies only when the sender is a ServerPlayer. The true flag and the session id go to
     * openConfigurationScreen, whose use-path call takes only the player.
     */
    private static void refresh(RouteInterfaceBlockEntity be, IPayloadContext context, long sessionId) {
        if (context.player() instanceof ServerPlayer player)
            be.openConfigurationScreen(player, true, sessionId);
    }

    private static void onRouteInterface(IPayloadContext context, BlockPos pos, Consumer<RouteInterfaceBlockEntity> action) {
        onBlockEntity(context, pos, RouteInterfaceBlockEntity.class, action);
    }

    /**
     * Generic lookup for server-bound payloads. The work is queued, then action runs only if the
     * sender's level is a ServerLevel, the chunk at pos is loaded and the block entity there is an
     * instance of type. Otherwise the payload is dropped without a reply. The block entity is
     * fetched twice, once for the check and once for the cast.
     */
    private static <T> void onBlockEntity(IPayloadContext context, BlockPos pos, Class<T> type, Consumer<T> action) {
        context.enqueueWork(() -> {
            if (context.player().level() instanceof ServerLevel level && level.hasChunkAt(pos)
                    && type.isInstance(level.getBlockEntity(pos)))
                action.accept(type.cast(level.getBlockEntity(pos)));
        });
    }
}
