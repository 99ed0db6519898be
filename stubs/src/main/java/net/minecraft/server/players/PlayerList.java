// Stand-in for Minecraft's PlayerList: the players on the server and the view distance.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Fixed at 10; Minecraft's list reads it from server settings and can change it.
     */
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        server.overworld().players().add(player);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players)
            if (p.getUUID().equals(id))
                return p;
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }
}
