// Stand-in for Create's AllDataComponents: the item components that hold a track selection.
package com.simibubi.create;

import com.simibubi.create.content.trains.track.BezierTrackPointLocation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;

/**
 * Declares three track-targeting item component types, each named by a create-namespaced id.
 */
public final class AllDataComponents {
    public static final DataComponentType<BlockPos> TRACK_TARGETING_ITEM_SELECTED_POS = new DataComponentType<>("create:track_targeting_item_selected_pos");
    public static final DataComponentType<Boolean> TRACK_TARGETING_ITEM_SELECTED_DIRECTION = new DataComponentType<>("create:track_targeting_item_selected_direction");
    public static final DataComponentType<BezierTrackPointLocation> TRACK_TARGETING_ITEM_BEZIER = new DataComponentType<>("create:track_targeting_item_bezier");

    private AllDataComponents() {}
}
