// Stand-in for Minecraft's TagKey: a tag's id within a registry. Its members are read from
// data/<namespace>/tags/<registry>/<path>.json on the classpath, as the host's data packs would be.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** The ids the tag file lists, read once; none when there is no such file. */
    public Set<ResourceLocation> members() {
        return MEMBERS.computeIfAbsent(this, TagKey::read);
    }

    private static Set<ResourceLocation> read(TagKey<?> tag) {
        ResourceLocation location = tag.location();
        Set<ResourceLocation> ids = new HashSet<>();
        String file = "data/" + location.getNamespace() + "/tags/" + tag.registry().location().getPath() + "/" + location.getPath() + ".json";
        try (InputStream in = TagKey.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null)
                return ids;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement value : json.getAsJsonArray("values"))
                ids.add(ResourceLocation.parse(value.getAsString()));
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable tag " + file, e);
        }
        return ids;
    }
}
