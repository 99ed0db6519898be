/*
 * Client-side entry that registers NeoForge's generic ConfigurationScreen as this mod's config
 * screen factory, so its settings can be opened in game.
 */
package com.brarezo.createsignalextensions.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class CreateSignalExtensionsClient {
    public CreateSignalExtensionsClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
