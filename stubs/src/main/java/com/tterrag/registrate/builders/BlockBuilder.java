// Stand-in for Registrate's BlockBuilder: a block, the properties it starts from and changes, its
// item, and callbacks run once it is registered.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.BlockEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlockBuilder<T extends Block> {
    private final AbstractRegistrate<?> owner;
    private final String name;
    private final Function<BlockBehaviour.Properties, T> factory;
    private Supplier<BlockBehaviour.Properties> initialProperties = BlockBehaviour.Properties::of;
    private UnaryOperator<BlockBehaviour.Properties> propertiesCallback = p -> p;
    private final List<Consumer<T>> onRegister = new ArrayList<>();
    private BlockEntry<T> entry;

    public BlockBuilder(AbstractRegistrate<?> owner, String name, Function<BlockBehaviour.Properties, T> factory) {
        this.owner = owner;
        this.name = name;
        this.factory = factory;
    }

    public BlockBuilder<T> initialProperties(Supplier<? extends Block> block) {
        initialProperties = () -> BlockBehaviour.Properties.ofFullCopy(block.get());
        return this;
    }

    public BlockBuilder<T> properties(UnaryOperator<BlockBehaviour.Properties> callback) {
        UnaryOperator<BlockBehaviour.Properties> previous = propertiesCallback;
        propertiesCallback = p -> callback.apply(previous.apply(p));
        return this;
    }

    public <R> R transform(Function<BlockBuilder<T>, R> transform) {
        return transform.apply(this);
    }

    public BlockBuilder<T> onRegister(Consumer<T> callback) {
        onRegister.add(callback);
        return this;
    }

    public ItemBuilder<BlockItem, BlockBuilder<T>> item() {
        return item(BlockItem::new);
    }

    public <I extends Item> ItemBuilder<I, BlockBuilder<T>> item(BiFunction<? super T, Item.Properties, ? extends I> itemFactory) {
        return new ItemBuilder<>(owner, this, name, p -> itemFactory.apply(entry().get(), p));
    }

    private BlockEntry<T> entry() {
        if (entry == null)
            entry = new BlockEntry<>(owner.id(name));
        return entry;
    }

    public BlockEntry<T> register() {
        return owner.declare(Registries.BLOCK, entry(), () -> {
            T block = factory.apply(propertiesCallback.apply(initialProperties.get()));
            // Callbacks run inside the factory, before event.register has the block, whereas
            // Registrate runs onRegister callbacks once the entry is registered.
            onRegister.forEach(callback -> callback.accept(block));
            return block;
        });
    }
}
