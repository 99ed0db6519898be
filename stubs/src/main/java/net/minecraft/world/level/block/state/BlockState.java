// Stand-in for Minecraft's BlockState: a block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.members().contains(BuiltInRegistries.BLOCK.getKey(owner));
    }

    public boolean isAir() {
        return owner.isAir();
    }

    /** Air takes a placed block in its position; other blocks are kept. */
    public boolean canBeReplaced() {
        // Minecraft answers from the block's replaceable property, so blocks such as tall grass or
        // water also give true there.
        return isAir();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null)
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return Optional.ofNullable((T) values.get(property));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        if (value.equals(values.get(property)))
            return this;
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(owner, changed);
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        var possible = property.getPossibleValues();
        int index = possible.indexOf(getValue(property));
        return setValue(property, possible.get((index + 1) % possible.size()));
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return owner.getShape(this, level, pos, CollisionContext.empty());
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    /**
     * States are made anew by setValue, so compare them with equals; Minecraft interns every
     * state, so equal states are the same object and equals is identity.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.owner == owner && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}");
        if (!values.isEmpty()) {
            out.append('[');
            values.forEach((p, v) -> out.append(p.getName()).append('=').append(v).append(','));
            out.setCharAt(out.length() - 1, ']');
        }
        return out.toString();
    }
}
