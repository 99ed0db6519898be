/*
 * Display Link source showing the destination cached on a Route Interface block entity, refreshed
 * every 5 ticks.
 */
package com.brarezo.createsignalextensions.content.display;

import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class SelectedRouteDestinationDisplaySource extends DisplaySource {
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (context.getSourceBlockEntity() instanceof RouteInterfaceBlockEntity routeInterface) {
            String destination = routeInterface.getCachedDestination();
            // Both a null and a blank destination display as the fixed placeholder "NO
            // DESTINATION", so the target never receives an empty line.
            return List.of(Component.literal(destination == null || destination.isBlank()
                ? "NO DESTINATION" : destination));
        }
        return EMPTY;
    }
    @Override
    public int getPassiveRefreshTicks() { return 5; }
}
