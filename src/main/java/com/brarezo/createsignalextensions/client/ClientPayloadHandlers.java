/*
 * Handles the mod's server-to-client payloads on the client. Each handler defers its work with
 * enqueueWork, so screens and HUD state are changed on the client's main thread rather than the
 * network thread. A route configuration payload goes first to whichever open route, mapping or
 * path-map screen matches its signal position, which updates that screen in place. Only when
 * nothing matches, and the payload is not a refresh response, does a new RouteInterfaceScreen
 * open, and not if that position's session was marked closed. The other handlers open their config
 * screen or pass speed values to TrainSpeedHud.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.network.OpenConvergingSignalConfigPayload;
import com.brarezo.createsignalextensions.network.OpenRouteConfigPayload;
import com.brarezo.createsignalextensions.network.OpenSmallTheatreConfigPayload;
import com.brarezo.createsignalextensions.network.OpenSpeedBoardConfigPayload;
import com.brarezo.createsignalextensions.network.TrainSpeedHudPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientPayloadHandlers {

    /**
     * Holds the last closed route-interface session for each signal position. Keys are stored
     * immutable so that a mutable BlockPos passed in cannot change later. An entry is removed only
     * when a new screen opens for that position.
     */
    private static final Map<BlockPos, Long> CLOSED_ROUTE_SESSIONS = new HashMap<>();

    private ClientPayloadHandlers() {
    }

    /**
     * Marks the route screen for pos as closed during sessionId. A later open payload from that
     * same session is then ignored instead of reopening the screen.
     */
    public static void markRouteInterfaceClosed(BlockPos pos, long sessionId) {
        CLOSED_ROUTE_SESSIONS.put(pos.immutable(), sessionId);
    }

    public static void handleOpenRouteConfig(OpenRouteConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.screen;
            // The first screen type whose position matches takes the update. An open screen for a
            // different signal falls through, and a non-refresh payload then replaces it with a
            // new RouteInterfaceScreen.
            if (current instanceof RouteInterfaceScreen screen && screen.isFor(payload.pos())) {
                screen.applyUpdate(payload);
            } else if (current instanceof SmallTheatreMappingScreen screen && screen.isFor(payload.pos())) {
                screen.applyUpdate(payload);
            } else if (current instanceof DestinationRuleSmallTheatreMappingScreen screen && screen.isFor(payload.pos())) {
                screen.applyUpdate(payload);
            } else if (current instanceof RoutePathMapScreen screen && screen.isFor(payload.pos())) {
                screen.applyUpdate(payload);
            } else if (payload.refreshResponse()) {
                // Refresh responses do not open a screen when no matching one is open.
            } else {
                // Example: session 7 is recorded as closed for this position. A payload with
                // session 7 opens nothing. A payload with session 8, or one for a position with no
                // record, drops the record and opens the screen.
                Long closed = CLOSED_ROUTE_SESSIONS.get(payload.pos());
                if (closed == null || closed != payload.sessionId()) {
                    CLOSED_ROUTE_SESSIONS.remove(payload.pos());
                    minecraft.setScreen(new RouteInterfaceScreen(payload));
                }
            }
        });
    }

    public static void handleOpenSmallTheatreConfig(OpenSmallTheatreConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new SmallTheatreConfigScreen(payload)));
    }



    public static void handleOpenConvergingSignalConfig(OpenConvergingSignalConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new ConvergingSignalConfigScreen(payload)));
    }

    public static void handleOpenSpeedBoardConfig(OpenSpeedBoardConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new SpeedBoardConfigScreen(payload)));
    }

    public static void handleTrainSpeedHud(TrainSpeedHudPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> TrainSpeedHud.acceptServerState(payload.speedKmh(), payload.limiterKmh()));
    }

}
