// Stand-in for Registrate: entries declared under one mod id, each created and registered in
// declaration order when the mod bus fires its registry's RegisterEvent.
package com.tterrag.registrate;

import com.tterrag.registrate.builders.BlockBuilder;
import com.tterrag.registrate.builders.BlockEntityBuilder;
import com.tterrag.registrate.builders.ItemBuilder;
import com.tterrag.registrate.util.entry.RegistryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Queues each declared entry with its registry key and factory. When a RegisterEvent reaches the
 * listener on the mod bus, the factories queued for that registry run in declaration order, and
 * each result is registered under its entry's id and bound to the entry.
 */
public abstract class AbstractRegistrate<S extends AbstractRegistrate<S>> {
    private record Pending<R, T extends R>(ResourceKey<? extends Registry<R>> registry, RegistryEntry<R, T> entry, Supplier<T> factory) {}

    private final String modid;
    private final List<Pending<?, ?>> pending = new ArrayList<>();

    protected AbstractRegistrate(String modid) {
        this.modid = modid;
    }

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    /** Declares an entry; the factory runs when its registry is filled. */
    public <R, T extends R, E extends RegistryEntry<R, T>> E declare(ResourceKey<? extends Registry<R>> registry, E entry, Supplier<T> factory) {
        pending.add(new Pending<>(registry, entry, factory));
        return entry;
    }

    public ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath(modid, name);
    }

    public <T extends Item> ItemBuilder<T, S> item(String name, Function<Item.Properties, T> factory) {
        return new ItemBuilder<>(this, self(), name, factory);
    }

    public <T extends Block> BlockBuilder<T> block(String name, Function<Block.Properties, T> factory) {
        return new BlockBuilder<>(this, name, factory);
    }

    public <T extends BlockEntity> BlockEntityBuilder<T> blockEntity(String name, BlockEntityType.Factory<T> factory) {
        return new BlockEntityBuilder<>(this, name, factory);
    }

    public S registerEventListeners(IEventBus bus) {
        bus.addListener(this::onRegister);
        return self();
    }

    private void onRegister(RegisterEvent event) {
        for (Pending<?, ?> p : pending)
            if (p.registry == event.getRegistryKey())
                register(event, p);
    }

    private <R, T extends R> void register(RegisterEvent event, Pending<R, T> p) {
        T value = p.factory.get();
        event.register(p.registry, p.entry.getId(), () -> value);
        p.entry.bind(value);
    }
}
