// Stand-in for Minecraft's MinecraftServer: the integrated server holding the overworld and the
// player list, ticked by the launcher.
package net.minecraft.server;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final PlayerList playerList;

    public MinecraftServer() {
        overworld = new ServerLevel(this, Level.OVERWORLD);
        playerList = new PlayerList(this);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return dimension == overworld.dimension() ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public HolderLookup.Provider registryAccess() {
        // Returns a fixed empty provider, where Minecraft's server gives its loaded registries.
        return HolderLookup.Provider.EMPTY;
    }
}
