/*
 * Draws a centred "speed | limit" line in km/h above the bottom of the screen each time the GUI is
 * rendered. Values pushed from the server through acceptServerState take priority for one second
 * after each update. After that, onRenderGui falls back to client-side train data, using
 * findControlledTrain to locate the train the local player is driving. The three static fields are
 * the only shared state: acceptServerState writes them and each render frame reads them.
 */
package com.brarezo.createsignalextensions.client;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class TrainSpeedHud {
    private static double serverSpeedKmh;
    private static double serverLimiterKmh;
    /**
     * Wall-clock deadline in milliseconds; server values are shown only while the current time is
     * at or before it.
     */
    private static long serverStateExpiresAtMs;

    private TrainSpeedHud() {
    }

    public static void acceptServerState(double speedKmh, double limiterKmh) {
        serverSpeedKmh = speedKmh;
        serverLimiterKmh = limiterKmh;
        // Each update extends validity by 1000 ms, so the HUD switches to local data about one
        // second after server updates stop.
        serverStateExpiresAtMs = System.currentTimeMillis() + 1_000L;
    }

    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn without a player or while the GUI is hidden.
        if (minecraft.player == null || minecraft.options.hideGui) return;

        final double speedKmh;
        final double limiterKmh;
        if (System.currentTimeMillis() <= serverStateExpiresAtMs) {
            // Use Server State
            speedKmh = serverSpeedKmh;
            limiterKmh = serverLimiterKmh;
        } else {
            // Local Fallback
            Train train = findControlledTrain(minecraft);
            // With expired server data and no train driven by this player, the HUD draws nothing
            // at all.
            if (train == null) return;
            // The factor 72 is 20 ticks per second times 3.6, which converts blocks per tick to
            // km/h when a block counts as a metre; for example, 0.5 gives 36 km/h. abs keeps
            // reversing trains positive.
            speedKmh = Math.abs(train.speed) * 72.0;
            double manualTopSpeed = train.maxSpeed() * AllConfigs.server().trains.manualTrainSpeedModifier.getF();
            // The limit is the manual top speed scaled by throttle, clamped so a negative product
            // shows 0.
            limiterKmh = Math.max(0, manualTopSpeed * train.throttle * 72.0);
        }

        String text = String.format(Locale.ROOT, "%.0f km/h  |  LIMIT %.0f km/h", speedKmh, limiterKmh);
        GuiGraphics graphics = event.getGuiGraphics();
        // Integer division centres the text horizontally; y sits a fixed 105 pixels above the
        // bottom edge.
        int x = (graphics.guiWidth() - minecraft.font.width(text)) / 2;
        int y = graphics.guiHeight() - 105;
        graphics.drawString(minecraft.font, Component.literal(text), x, y, 0xFFFFFF, true);
    }

    /**
     * Returns the first client-side train with any carriage entity whose controlling player UUID
     * matches the local player, or null if none matches. Null trains and trains without a carriage
     * list are skipped.
     */
    private static Train findControlledTrain(Minecraft minecraft) {
        for (Train train : Create.RAILWAYS.sided(minecraft.level).trains.values()) {
            if (train == null || train.carriages == null) continue;
            for (Carriage carriage : train.carriages) {
                CarriageContraptionEntity entity = carriage.anyAvailableEntity();
                if (entity != null && entity.getControllingPlayer()
                        .map(uuid -> uuid.equals(minecraft.player.getUUID()))
                        .orElse(false)) {
                    return train;
                }
            }
        }
        return null;
    }
}
