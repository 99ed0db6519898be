// Stand-in for Minecraft's ClientLevel: the client's copy of the world, kept up to date by the
// server's block updates.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<LocalPlayer> players = new java.util.ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The client has no server of its own to hand out. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public List<LocalPlayer> players() {
        return players;
    }
}
