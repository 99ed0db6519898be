// Stand-in for Create's CreateRegistrate: Registrate with display sources.
package com.simibubi.create.foundation.data;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.RegistryEntry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

/**
 * Builds a registrate for one mod id. Display sources are declared under the display-source
 * registry key with an id in that mod's namespace, and defaultCreativeTab ignores its tab.
 */
public class CreateRegistrate extends AbstractRegistrate<CreateRegistrate> {
    protected CreateRegistrate(String modid) {
        super(modid);
    }

    public static CreateRegistrate create(String modid) {
        return new CreateRegistrate(modid);
    }

    /** The tab new items are added to; null adds them to none, and the stand-in has no other. */
    public CreateRegistrate defaultCreativeTab(ResourceKey<CreativeModeTab> tab) {
        return this;
    }

    public <T extends DisplaySource> DisplaySourceBuilder<T> displaySource(String name, Supplier<T> factory) {
        return new DisplaySourceBuilder<>(name, factory);
    }

    public class DisplaySourceBuilder<T extends DisplaySource> {
        private final String name;
        private final Supplier<T> factory;

        DisplaySourceBuilder(String name, Supplier<T> factory) {
            this.name = name;
            this.factory = factory;
        }

        public RegistryEntry<DisplaySource, T> register() {
            return declare(CreateBuiltInRegistries.DISPLAY_SOURCE_KEY, new RegistryEntry<>(id(name)), factory);
        }
    }
}
