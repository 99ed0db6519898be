/*
 * Carries the state of a route configuration screen for one block: signal, aspect, destination,
 * current route key, route entries, destination rules, a range, two flags and a session id. encode
 * writes these in a fixed order, and the buffer constructor reads them back in the same order
 * through readRoutes and readDestinationRules. Any new field must therefore be added at the same
 * place in both. Over-long lists are clamped on the way out rather than rejected.
 */
package com.brarezo.createsignalextensions.network;

import com.brarezo.createsignalextensions.CreateSignallingAdditions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenRouteConfigPayload(
    BlockPos pos,
    String signal,
    String aspect,
    String destination,
    String currentRouteKey,
    List<RouteEntry> routes,
    List<DestinationRule> destinationRules,
    int automaticRouteRange,
    boolean allowNewRoutes,
    boolean refreshResponse,
    long sessionId
) implements CustomPacketPayload {
    /**
     * Single point of a route's drawn path, sent as three doubles, which is 24 bytes per point.
     */
    public record PathPoint(double x, double y, double z) {}
    public record RouteEntry(
        String key,
        String label,
        String theatreIndication,
        List<String> smallTheatreIndications,
        String routeType,
        String routeIndication,
        List<PathPoint> visualPath
    ) {
        /**
         * Replaces a null path with an empty list and stores an unmodifiable copy, so visualPath
         * is non-null after construction. List.copyOf throws if any point in the list is null.
         */
        public RouteEntry { visualPath = visualPath == null ? List.of() : List.copyOf(visualPath); }
    }
    public record DestinationRule(String pattern, String theatreIndication, List<String> smallTheatreIndications) {}
    public static final Type<OpenRouteConfigPayload> TYPE = new Type<>(CreateSignallingAdditions.id("open_route_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenRouteConfigPayload> STREAM_CODEC = StreamCodec.ofMember(OpenRouteConfigPayload::encode, OpenRouteConfigPayload::new);

    public OpenRouteConfigPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBlockPos(), buffer.readUtf(128), buffer.readUtf(64), buffer.readUtf(128), buffer.readUtf(8192), readRoutes(buffer), readDestinationRules(buffer), buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean(), buffer.readLong());
    }

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos); buffer.writeUtf(signal, 128); buffer.writeUtf(aspect, 64); buffer.writeUtf(destination, 128); buffer.writeUtf(currentRouteKey, 8192);
        // The count is clamped to 64 here, and the loop walks the same clamped sublist, so the
        // count written always matches the entries that follow. For example, 70 routes send only
        // the first 64.
        buffer.writeVarInt(Math.min(routes.size(), 64));
        // Each route always sends exactly six small theatre cells, padding missing ones with empty
        // strings, plus at most 256 path points. A list of two cells comes back as six with four
        // empty, and a 300-point path arrives as its first 256 points.
        for (RouteEntry route : routes.subList(0, Math.min(routes.size(), 64))) { buffer.writeUtf(route.key(), 8192); buffer.writeUtf(route.label(), 64); buffer.writeUtf(route.theatreIndication(), 8); List<String> small = route.smallTheatreIndications(); for (int i = 0; i < 6; i++) buffer.writeUtf(small != null && i < small.size() ? small.get(i) : "", 4); buffer.writeUtf(route.routeType(), 32); buffer.writeUtf(route.routeIndication(), 16); List<PathPoint> path = route.visualPath(); int pathSize = Math.min(path == null ? 0 : path.size(), 256); buffer.writeVarInt(pathSize); for (int i = 0; i < pathSize; i++) { PathPoint point = path.get(i); buffer.writeDouble(point.x()); buffer.writeDouble(point.y()); buffer.writeDouble(point.z()); } }
        buffer.writeVarInt(Math.min(destinationRules.size(), 64));
        for (DestinationRule rule : destinationRules.subList(0, Math.min(destinationRules.size(), 64))) { buffer.writeUtf(rule.pattern(), 128); buffer.writeUtf(rule.theatreIndication(), 8); List<String> small = rule.smallTheatreIndications(); for (int i = 0; i < 6; i++) buffer.writeUtf(small != null && i < small.size() ? small.get(i) : "", 4); }
        buffer.writeVarInt(automaticRouteRange); buffer.writeBoolean(allowNewRoutes); buffer.writeBoolean(refreshResponse); buffer.writeLong(sessionId);
    }

    /**
     * Reads fields in the exact order encode writes them. Counts are clamped again to 64 routes
     * and 256 points, and every decoded route gets a fresh six-cell list.
     */
    private static List<RouteEntry> readRoutes(RegistryFriendlyByteBuf buffer) { int size = Math.min(buffer.readVarInt(), 64); List<RouteEntry> entries = new ArrayList<>(size); for (int index = 0; index < size; index++) { String key = buffer.readUtf(8192); String label = buffer.readUtf(64); String theatre = buffer.readUtf(8); List<String> small = new ArrayList<>(6); for (int i = 0; i < 6; i++) small.add(buffer.readUtf(4)); String type = buffer.readUtf(32); String indication = buffer.readUtf(16); int pathSize = Math.min(buffer.readVarInt(), 256); List<PathPoint> path = new ArrayList<>(pathSize); for (int i = 0; i < pathSize; i++) { path.add(new PathPoint(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())); } entries.add(new RouteEntry(key, label, theatre, small, type, indication, path)); } return entries; }

    /**
     * Mirrors the rule part of encode: a pattern of up to 128 characters, a theatre indication of
     * up to 8, then six cells of at most 4 each.
     */
    private static List<DestinationRule> readDestinationRules(RegistryFriendlyByteBuf buffer) { int size = Math.min(buffer.readVarInt(), 64); List<DestinationRule> rules = new ArrayList<>(size); for (int index = 0; index < size; index++) { String pattern = buffer.readUtf(128); String theatre = buffer.readUtf(8); List<String> small = new ArrayList<>(6); for (int i = 0; i < 6; i++) small.add(buffer.readUtf(4)); rules.add(new DestinationRule(pattern, theatre, small)); } return rules; }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
