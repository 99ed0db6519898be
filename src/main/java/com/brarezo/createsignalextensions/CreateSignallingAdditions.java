/*
 * Mod entry point that connects the mod to NeoForge at load time. It registers the client and
 * common config specs, then hooks Registrate, the creative tab register, networking and chunk
 * ticket setup onto the mod bus. It forces the static holder classes to initialise, and adds
 * server-tick and block right-click listeners on the game bus. REGISTRATE is a static of this
 * class, so it exists before the constructor runs and before any holder class adds entries to it.
 */
package com.brarezo.createsignalextensions;

import com.brarezo.createsignalextensions.config.ClientConfig;
import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.route.SignalLinkingToolItem;
import com.brarezo.createsignalextensions.content.signal.SignalAspectLinkManager;
import com.brarezo.createsignalextensions.content.signal.SignallingChunkManager;
import com.brarezo.createsignalextensions.content.speed.ModScheduleInstructions;
import com.brarezo.createsignalextensions.content.speed.SpeedRestrictionManager;
import com.brarezo.createsignalextensions.content.speed.TrainObserverSpeedMonitor;
import com.brarezo.createsignalextensions.network.ModNetworking;
import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.entry.ItemEntry;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(CreateSignallingAdditions.ID)
public class CreateSignallingAdditions {

    public static final String ID = "create_signal_extensions";
    public static final Logger LOGGER = LogManager.getLogger(ID);

    /**
     * Casting null to ResourceKey picks that overload of defaultCreativeTab; tab contents are
     * listed by hand in ModCreativeTabs instead.
     */
    public static final CreateRegistrate REGISTRATE = CreateRegistrate.create(ID)
            .defaultCreativeTab((ResourceKey<CreativeModeTab>) null);
    /**
     * As a static field, this item is queued with REGISTRATE when the class initialises, before
     * the constructor hooks the mod bus.
     */
    public static final ItemEntry<SignalLinkingToolItem> SIGNAL_LINKING_TOOL = REGISTRATE
            .item("signal_linking_tool", SignalLinkingToolItem::new)
            .register();

    public CreateSignallingAdditions(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        container.registerConfig(ModConfig.Type.COMMON, CommonConfig.SPEC);
        // Registrate adds its queued entries when the registry events fire on the mod bus, after
        // this constructor returns, so holders initialised further down are still included.
        REGISTRATE.registerEventListeners(modBus);
        ModCreativeTabs.register(modBus);
        modBus.addListener(ModNetworking::register);
        modBus.addListener(SignallingChunkManager::registerTicketController);
        ModDisplaySources.register();
        ModScheduleInstructions.register();

        // These empty register() calls only make Java initialise each holder class, so its static
        // entries reach REGISTRATE.
        ModItems.register();
        ModBlocks.register();
        ModBlockEntityTypes.register();

        // Register signal aspect link handler
        NeoForge.EVENT_BUS.addListener(SignalAspectLinkManager::onServerTick);

        // Register speed restriction handler
        NeoForge.EVENT_BUS.addListener(SpeedRestrictionManager::onServerTick);

        // Register train observer speed monitoring
        NeoForge.EVENT_BUS.addListener(TrainObserverSpeedMonitor::onServerTick);

        // Register right-click handler for train observers
        NeoForge.EVENT_BUS.addListener(TrainObserverSpeedMonitor::onRightClickBlock);

        LOGGER.info("Create: Signalling Additions 1.4.0 Beta 3 loaded");
    }

    /**
     * Builds a location in this mod's namespace, for example id("heightvariable") gives
     * create_signal_extensions:heightvariable.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }
}
