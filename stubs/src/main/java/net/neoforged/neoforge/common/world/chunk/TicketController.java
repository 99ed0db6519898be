// Stand-in for NeoForge's TicketController: forced chunk tickets held by an owner, per level.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class TicketController {
    private final ResourceLocation id;
    private final Map<ServerLevel, Map<UUID, Set<Long>>> tickets = new HashMap<>();

    /** The callback checks the tickets a saved world loads with; worlds here are never saved. */
    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    /** Adds or removes the owner's ticket on a chunk; true when that changed anything. */
    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Map<UUID, Set<Long>> owners = tickets.computeIfAbsent(level, l -> new HashMap<>());
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        if (add)
            return owners.computeIfAbsent(owner, o -> new LinkedHashSet<>()).add(chunk);
        Set<Long> chunks = owners.get(owner);
        return chunks != null && chunks.remove(chunk);
    }

    /** Every chunk this controller keeps forced in the level. */
    public Set<Long> forcedChunks(ServerLevel level) {
        Set<Long> all = new LinkedHashSet<>();
        tickets.getOrDefault(level, Map.of()).values().forEach(all::addAll);
        return all;
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper helper);
    }

    public interface TicketHelper {
        Map<UUID, Set<Long>> getEntityTickets();

        void removeAllTickets(UUID owner);
    }
}
