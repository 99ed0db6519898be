/*
 * Display Link source that shows the Route Interface's cached aspect string as one line,
 * refreshing every 5 ticks and giving no text when the source is anything else.
 */
package com.brarezo.createsignalextensions.content.display;

import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class SignalAspectDisplaySource extends DisplaySource {
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (context.getSourceBlockEntity() instanceof RouteInterfaceBlockEntity routeInterface)
            return List.of(Component.literal(routeInterface.getCachedAspect()));
        return EMPTY;
    }
    @Override
    public int getPassiveRefreshTicks() { return 5; }
}
