/*
 * Boots the game once for the whole class and checks what the mod registered and what its config
 * holds. Registry counts come from ours, which counts only the entries whose key namespace is the
 * mod ID. The other checks cover the creative tab, schedule instruction types, network payloads,
 * ticket controllers, config types and screen, key mappings and renderers. The config test reads
 * the defaults and ranges and sees how an out-of-range value is read.
 */
package com.brarezo.createsignalextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarezo.createsignalextensions.config.ClientConfig;
import com.brarezo.createsignalextensions.config.CommonConfig;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.trains.schedule.Schedule;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** J1 and J28: what the mod registers when the loader starts it, and its config values. */
class StartTest {
    /**
     * The field is static, so both tests share one boot, and a config value changed in one test
     * stays changed for the other.
     */
    private static final Launcher GAME = Launcher.boot();

    private static long ours(Registry<?> registry) {
        // Counts the values whose registry key has the mod ID as its namespace.
        return registry.values().stream().filter(v -> key(registry, v).getNamespace().equals(CreateSignallingAdditions.ID)).count();
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceLocation key(Registry<T> registry, Object value) {
        // The unchecked cast lets a wildcard-typed registry be asked for the key of a value taken
        // from it.
        return registry.getKey((T) value);
    }

    @Test
    void bootRegistersEverythingTheModDeclares() {
        assertEquals(List.of("CreateSignallingAdditions", "CreateSignallingAdditionsClient"),
            GAME.modInstances.stream().map(o -> o.getClass().getSimpleName()).toList());
        assertEquals(35, ours(BuiltInRegistries.BLOCK));
        // There is one more item than there are blocks, and the creative tab below lists all 36.
        assertEquals(36, ours(BuiltInRegistries.ITEM));
        assertEquals(7, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(5, ours(CreateBuiltInRegistries.DISPLAY_SOURCE));
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(CreateSignallingAdditions.id("main"));
        assertEquals(36, tab.getDisplayItems().size());
        assertEquals("Create: Signalling Additions", tab.getDisplayName().getString());
        // Schedule instruction types are pairs whose first element is the key; two of them belong
        // to the mod.
        assertEquals(2, Schedule.INSTRUCTION_TYPES.stream().filter(t -> t.getFirst().getNamespace().equals(CreateSignallingAdditions.ID)).count());
        assertEquals(19, NetworkRegistry.registrations().size());
        assertEquals(List.of(CreateSignallingAdditions.id("adaptive_signalling")), GAME.ticketControllers.stream().map(c -> c.id()).toList());
        assertEquals(List.of(ModConfig.Type.CLIENT, ModConfig.Type.COMMON),
            GAME.mods.get(CreateSignallingAdditions.ID).getConfigs().stream().map(ModConfig::type).toList());
        IConfigScreenFactory factory = GAME.mods.get(CreateSignallingAdditions.ID).getExtensionPoint(IConfigScreenFactory.class);
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(GAME.mods.get(CreateSignallingAdditions.ID), null));
        assertEquals(List.of("key.create_signal_extensions.vertical_adjust", "key.create_signal_extensions.toggle_shunt"),
            GAME.minecraft.options.keyMappings.stream().map(k -> k.getName()).toList());
        assertEquals(5, GAME.renderers.size());
    }

    @Test
    void configValuesHaveTheirDefaultsAndRanges() {
        assertEquals(0.75, ClientConfig.minimumGuiScale());
        assertTrue(!CommonConfig.outOfUseX() && !CommonConfig.signalDebug() && CommonConfig.adaptiveChunkLoading());
        assertEquals(10, CommonConfig.signalRefreshTicks());
        assertEquals(128, CommonConfig.maxSignallingForcedChunks());
        assertEquals(25, CommonConfig.shuntProceedSpeedKmh());
        Map<String, ModConfigSpec.ConfigValue<?>> values = CommonConfig.SPEC.getValues();
        ModConfigSpec.IntValue refresh = (ModConfigSpec.IntValue) values.get("signals.signal_refresh_ticks");
        // signal_refresh_ticks accepts 5 to 40, and its default of 10 lies inside that range.
        assertEquals(List.of(5, 40), List.of(refresh.getMin(), refresh.getMax()));
        // A value outside its range falls back to the default, as a corrected config file does.
        CommonConfig.SHUNT_PROCEED_SPEED_KMH.set(1000);
        assertEquals(25, CommonConfig.shuntProceedSpeedKmh());
        CommonConfig.SHUNT_PROCEED_SPEED_KMH.set(40);
        assertEquals(40, CommonConfig.shuntProceedSpeedKmh());
        // The speed goes back to its default because GAME is shared with the other test.
        CommonConfig.SHUNT_PROCEED_SPEED_KMH.set(25);
        // The common spec holds six values in all.
        assertEquals(6, values.size());
        assertEquals(List.of(50, 100), List.of(ClientConfig.MINIMUM_GUI_SCALE_PERCENT.getMin(), ClientConfig.MINIMUM_GUI_SCALE_PERCENT.getMax()));
    }
}
