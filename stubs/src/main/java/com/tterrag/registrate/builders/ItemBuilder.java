// Stand-in for Registrate's ItemBuilder: an item and its properties, declared on register (or, for
// a block's item, on build).
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.ItemEntry;

import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public class ItemBuilder<T extends Item, P> {
    private final AbstractRegistrate<?> owner;
    private final P parent;
    private final String name;
    private final Function<Item.Properties, T> factory;

    public ItemBuilder(AbstractRegistrate<?> owner, P parent, String name, Function<Item.Properties, T> factory) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.factory = factory;
    }

    public ItemEntry<T> register() {
        // The factory always gets a fresh Item.Properties, whereas Registrate's builder first
        // applies any properties callbacks.
        return owner.declare(Registries.ITEM, new ItemEntry<>(owner.id(name)), () -> factory.apply(new Item.Properties()));
    }

    public P build() {
        register();
        return parent;
    }
}
