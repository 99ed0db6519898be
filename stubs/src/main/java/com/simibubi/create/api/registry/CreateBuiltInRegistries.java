// Stand-in for Create's registries: the display source registry.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.behaviour.display.DisplaySource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds the display source registry and its create:display_source key.
 */
public final class CreateBuiltInRegistries {
    public static final ResourceKey<Registry<DisplaySource>> DISPLAY_SOURCE_KEY =
        ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "display_source"));
    public static final Registry<DisplaySource> DISPLAY_SOURCE = new Registry<>(DISPLAY_SOURCE_KEY);

    private CreateBuiltInRegistries() {}
}
