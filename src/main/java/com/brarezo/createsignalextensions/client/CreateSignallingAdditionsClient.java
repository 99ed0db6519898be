/*
 * Client-only entry point for the mod. It registers NeoForge's generic ConfigurationScreen as the
 * mod's config screen, and adds the HUD render handler and the shunt-key tick handler to the game
 * event bus.
 */
package com.brarezo.createsignalextensions.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "create_signal_extensions", dist = Dist.CLIENT)
public final class CreateSignallingAdditionsClient {

    public CreateSignallingAdditionsClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        NeoForge.EVENT_BUS.addListener(TrainSpeedHud::onRenderGui);
        NeoForge.EVENT_BUS.addListener(ManualShuntKeybind::clientTick);
    }
}
