// Stand-in for NeoForge's PacketDistributor: sends a payload across the integrated game's
// connection, to the server or to one player's client.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static Player serverSidePlayer;
    private static Player clientSidePlayer;

    private PacketDistributor() {}

    /** The two ends of the integrated game's one connection. */
    public static void connect(Player serverSide, Player clientSide) {
        serverSidePlayer = serverSide;
        clientSidePlayer = clientSide;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.send(payload, NetworkRegistry.Direction.TO_SERVER, serverSidePlayer);
        for (CustomPacketPayload p : payloads)
            NetworkRegistry.send(p, NetworkRegistry.Direction.TO_SERVER, serverSidePlayer);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player != serverSidePlayer)
            return;
        NetworkRegistry.send(payload, NetworkRegistry.Direction.TO_CLIENT, clientSidePlayer);
        for (CustomPacketPayload p : payloads)
            NetworkRegistry.send(p, NetworkRegistry.Direction.TO_CLIENT, clientSidePlayer);
    }
}
