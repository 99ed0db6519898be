/*
 * Display Link source that shows route-probe diagnostics for a Route Interface block entity.
 */
package com.brarezo.createsignalextensions.content.display;

import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.brarezo.createsignalextensions.content.route.RouteProbe;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class SelectedRouteDebugDisplaySource extends DisplaySource {
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (context.getSourceBlockEntity() instanceof RouteInterfaceBlockEntity routeInterface) {
            RouteProbe.Result result = routeInterface.getRouteProbeResult();
            // An unresolved probe produces a single line holding its summary. A resolved one
            // produces two lines, the route key and the train name.
            if (!result.resolved())
                return List.of(Component.literal("Route: " + result.summary()));
            return List.of(Component.literal("Route: " + result.routeKey()),
                Component.literal("Train: " + result.trainName()));
        }
        // Any other source block entity yields no text.
        return EMPTY;
    }

    @Override
    public int getPassiveRefreshTicks() {
        // Refreshes every 5 ticks.
        return 5;
    }
}
