// Stand-in for the game's net.minecraft.core.Registry (only what the mod and the host call).
package net.minecraft.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A plain id-to-value registry with insertion-ordered entries, numeric ids and tags. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();
    private final Map<T, Integer> numeric = new IdentityHashMap<>();
    private final Map<Integer, T> byNumeric = new HashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Registration is never frozen in this stub, so values can be added at any time. The game's
     * registries throw once they are frozen. Only a repeated id is refused, and each new value
     * gets the next numeric id in registration order.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byId.put(id, value);
        keys.put(value, id);
        int n = numeric.size();
        numeric.put(value, n);
        byNumeric.put(n, value);
        return value;
    }

    /** The id of a registered value, or null. */
    public ResourceLocation getKey(T value) { return keys.get(value); }

    public T get(ResourceLocation id) { return byId.get(id); }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    public Collection<T> values() { return Collections.unmodifiableCollection(byId.values()); }

    public int getId(T value) { Integer i = numeric.get(value); return i == null ? -1 : i; }

    public T byId(int id) { return byNumeric.get(id); }

    public int size() { return byId.size(); }

    /** Replaces the contents of a tag (what loading tag data does). */
    public synchronized void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        tags.put(tag, new LinkedHashSet<>(values));
    }

    public synchronized boolean isInTag(TagKey<T> tag, T value) {
        Set<T> s = tags.get(tag);
        return s != null && s.contains(value);
    }

    public synchronized Set<T> getTagValues(TagKey<T> tag) {
        Set<T> s = tags.get(tag);
        return s == null ? Set.of() : Set.copyOf(s);
    }

    public synchronized void resetTags() { tags.clear(); }
}
