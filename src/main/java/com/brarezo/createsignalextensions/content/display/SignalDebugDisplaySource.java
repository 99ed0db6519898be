/*
 * Display Link source that reports the state of the signal linked to a Route Interface block
 * entity, refreshed every 5 ticks. Its output moves through three cases in order: no stored link,
 * a stored position with no signal block entity, and a found signal described over four lines.
 */
package com.brarezo.createsignalextensions.content.display;

import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class SignalDebugDisplaySource extends DisplaySource {
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (context.getSourceBlockEntity() instanceof RouteInterfaceBlockEntity routeInterface) {
            BlockPos pos = routeInterface.getLinkedSignalPos();
            // No stored position means no signal was ever linked.
            if (pos == null)
                return List.of(Component.literal("Signal: UNLINKED"));
            SignalBlockEntity signal = routeInterface.getLinkedSignal();
            // A link exists but no signal block entity was found, so the output adds a description
            // of whatever block occupies that position.
            if (signal == null)
                return List.of(Component.literal("Signal: MISSING"),
                    Component.literal(routeInterface.describeBlockAt(pos)));
            pos = routeInterface.getLinkedSignalPos();
            // Falls back to "unknown" when the block state has no TYPE property.
            String type = signal.getBlockState().getOptionalValue(SignalBlock.TYPE)
                .map(t -> t.getSerializedName()).orElse("unknown");
            return List.of(
                Component.literal("State: " + signal.getState().name()),
                Component.literal("Type: " + type),
                Component.literal("Boundary: " + (signal.getSignal() != null ? "OK" : "MISSING")),
                Component.literal("Pos: " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ())
            );
        }
        return EMPTY;
    }

    @Override
    public int getPassiveRefreshTicks() { return 5; }
}
