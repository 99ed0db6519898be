/*
 * Registers client-only pieces on the mod event bus: the vertical adjust key mapping and a block
 * entity renderer for each of five block entity types. The Dist.CLIENT value keeps the class from
 * being subscribed on a dedicated server, and each handler runs when the loader fires its
 * registration event.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.ModBlockEntityTypes;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Mod-bus client registrations: the height adjust key and the block entity renderers.
 */
@EventBusSubscriber(modid = "create_signal_extensions", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * Held while using a height-variable block to raise it, or lower it when sneaking. Default key
     * is V, which vanilla leaves free.
     */
    public static final KeyMapping VERTICAL_ADJUST = new KeyMapping(
            "key.create_signal_extensions.vertical_adjust",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            "key.categories.create_signal_extensions");

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent e) {
        // Registering is what lists the mapping in the controls screen and makes the loader track
        // its pressed state.
        e.register(VERTICAL_ADJUST);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each get() resolves a deferred block entity type, which must already be registered when
        // this event fires. Each renderer is built through its constructor from the provider
        // context.
        e.registerBlockEntityRenderer(ModBlockEntityTypes.SHUNT_THEATRE.get(), ShuntTheatreRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntityTypes.SPEED_BOARD.get(), SpeedBoardRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntityTypes.LARGE_THEATRE_BOX.get(), LargeTheatreBoxRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntityTypes.SMALL_THEATRE_BOX.get(), SmallTheatreBoxRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntityTypes.SIGNAL_PLATE.get(), SignalPlateRenderer::new);
    }
}
