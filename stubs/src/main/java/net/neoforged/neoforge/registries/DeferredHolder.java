// Stand-in for NeoForge's DeferredHolder: a registry entry named before it exists, resolved once
// its registry is filled.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    DeferredHolder(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        this.key = ResourceKey.create(registry, id);
    }

    public ResourceLocation getId() {
        return key.location();
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null)
            throw new NullPointerException("Registry object not present: " + key.location());
        return value;
    }
}
