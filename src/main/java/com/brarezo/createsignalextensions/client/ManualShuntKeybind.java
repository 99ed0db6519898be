/*
 * Lets the player toggle manual shunting on the train they are driving with a key, J by default.
 * The mapping is registered through the mod-bus Registration subscriber. clientTick is added to
 * the game bus by CreateSignallingAdditionsClient; it drains each queued press and sends
 * ToggleManualShuntPayload with the train's id. A press does nothing when no train has a carriage
 * controlled by this player.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.network.ToggleManualShuntPayload;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class ManualShuntKeybind {
    public static final KeyMapping TOGGLE = new KeyMapping(
            "key.create_signal_extensions.toggle_shunt",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.create_signal_extensions");

    @EventBusSubscriber(modid = "create_signal_extensions", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent e) {
            e.register(TOGGLE);
        }
    }

    public static void clientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, consumeClick is never called, so presses are left unconsumed until a
        // player exists.
        if (mc.player == null)
            return;
        // The while loop drains every press queued since the last tick, sending one packet per
        // press.
        while (TOGGLE.consumeClick()) {
            Train t = findControlledTrain(mc);
            if (t != null && t.id != null)
                PacketDistributor.sendToServer(new ToggleManualShuntPayload(t.id));
        }
    }

    private static Train findControlledTrain(Minecraft mc) {
        // Scans the client-side railway's trains for a carriage whose entity reports this player
        // as its controller, and returns the first match. Carriages whose anyAvailableEntity is
        // null are skipped.
        for (Train t : Create.RAILWAYS.sided(mc.level).trains.values())
            if (t != null && t.carriages != null)
                for (Carriage c : t.carriages) {
                    CarriageContraptionEntity e = c.anyAvailableEntity();
                    if (e != null && e.getControllingPlayer()
                            .map(id -> id.equals(mc.player.getUUID())).orElse(false))
                        return t;
                }
        return null;
    }
}
