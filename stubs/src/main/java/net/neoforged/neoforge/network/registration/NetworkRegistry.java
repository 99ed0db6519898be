// Stand-in for NeoForge's network registry and the integrated game's connection: payloads sent to
// the other side are encoded through their codec into a buffer, queued, and decoded and handled
// when that side next ticks, as the real connection delivers them.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public enum Direction {
        TO_CLIENT, TO_SERVER
    }

    public record Registration(ResourceLocation id, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                               IPayloadHandler<?> handler, Direction direction) {
    }

    private record Packet(Registration registration, RegistryFriendlyByteBuf buffer, Player receiver) {
    }

    private static final Map<ResourceLocation, Registration> REGISTRATIONS = new LinkedHashMap<>();
    private static final Queue<Packet> TO_SERVER = new ArrayDeque<>();
    private static final Queue<Packet> TO_CLIENT = new ArrayDeque<>();

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> handler, Direction direction) {
        if (REGISTRATIONS.containsKey(type.id()))
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        REGISTRATIONS.put(type.id(), new Registration(type.id(), codec, handler, direction));
    }

    public static Map<ResourceLocation, Registration> registrations() {
        return REGISTRATIONS;
    }

    /** Encodes the payload and queues it for the receiving player's side. */
    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload, Direction direction, Player receiver) {
        Registration registration = REGISTRATIONS.get(payload.type().id());
        if (registration == null || registration.direction != direction)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent " + direction);
        // The stub encodes and decodes every payload, while the integrated game's in-memory
        // connection hands the payload object to the other side without encoding it.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), HolderLookup.Provider.EMPTY);
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec).encode(buffer, payload);
        (direction == Direction.TO_SERVER ? TO_SERVER : TO_CLIENT).add(new Packet(registration, buffer, receiver));
    }

    /** Decodes and handles everything queued for one side, on that side's main thread. */
    @SuppressWarnings("unchecked")
    public static void deliver(Direction direction) {
        Queue<Packet> queue = direction == Direction.TO_SERVER ? TO_SERVER : TO_CLIENT;
        while (!queue.isEmpty()) {
            Packet packet = queue.poll();
            CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) packet.registration.codec).decode(packet.buffer);
            if (packet.buffer.readableBytes() != 0)
                throw new IllegalStateException("Payload " + packet.registration.id + " left " + packet.buffer.readableBytes() + " bytes unread");
            IPayloadContext context = new IPayloadContext() {
                @Override
                public Player player() {
                    return packet.receiver;
                }

                @Override
                public CompletableFuture<Void> enqueueWork(Runnable task) {
                    task.run();
                    return CompletableFuture.completedFuture(null);
                }
            };
            ((IPayloadHandler<CustomPacketPayload>) packet.registration.handler).handle(payload, context);
        }
    }

    /** Drops what is queued, as a disconnect does. */
    public static void clearQueues() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }
}
