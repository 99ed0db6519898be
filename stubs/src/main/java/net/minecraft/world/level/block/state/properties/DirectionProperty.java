// Stand-in for Minecraft's DirectionProperty: some of the six directions.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class DirectionProperty extends EnumProperty<Direction> {
    private DirectionProperty(String name, List<Direction> values) {
        super(name, values);
    }

    public static DirectionProperty create(String name, Direction... values) {
        // An empty list is accepted here, where Minecraft throws.
        return new DirectionProperty(name, List.of(values));
    }
}
