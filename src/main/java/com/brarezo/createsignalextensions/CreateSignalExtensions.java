/*
 * Mod entry point: the constructor receives the mod event bus and container, registers the client
 * config spec, attaches the shared Registrate to the bus, then runs each content registration step
 * and logs a load message. Static fields hold the mod id, logger, Registrate and the linking tool
 * entry, all created when the class loads. The id helper builds locations in this mod's namespace.
 */
package com.brarezo.createsignalextensions;

import com.brarezo.createsignalextensions.config.ClientConfig;
import com.brarezo.createsignalextensions.content.route.SignalLinkingToolItem;
import com.brarezo.createsignalextensions.network.ModNetworking;
import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.entry.ItemEntry;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateSignalExtensions {

    public static final String ID = "create_signal_extensions";
    public static final Logger LOGGER = LogManager.getLogger(ID);

    /**
     * The cast picks the ResourceKey overload, so no default creative tab is set.
     */
    public static final CreateRegistrate REGISTRATE = CreateRegistrate.create(ID).defaultCreativeTab((ResourceKey<CreativeModeTab>) null);

    public static final ItemEntry<SignalLinkingToolItem> SIGNAL_LINKING_TOOL =
            REGISTRATE.item("signal_linking_tool", SignalLinkingToolItem::new).register();

    public CreateSignalExtensions(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Attaches Registrate's listeners so its queued entries register through this bus.
        REGISTRATE.registerEventListeners(modBus);

        ModCreativeTabs.register(modBus);
        modBus.addListener(ModNetworking::register);
        ModDisplaySources.register();
        ModItems.register();
        ModBlocks.register();
        ModBlockEntityTypes.register();

        LOGGER.info("Create: Signalling Additions 0.1.2 loaded");
    }

    /**
     * For example, id("tool") gives create_signal_extensions:tool.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }
}
