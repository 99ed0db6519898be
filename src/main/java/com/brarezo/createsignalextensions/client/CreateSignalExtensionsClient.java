package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.CreateSignalExtensions;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * This entry point is loaded only on the physical client.
 */
@Mod(value = CreateSignalExtensions.ID, dist = Dist.CLIENT)
public final class CreateSignalExtensionsClient {
    public CreateSignalExtensionsClient(ModContainer container) {
        // Lets the mod list open NeoForge's generic screen for the registered config.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
