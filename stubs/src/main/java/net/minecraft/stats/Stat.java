// Stand-in for the game's net.minecraft.stats.Stat (only what the mod and the host call).
package net.minecraft.stats;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** A statistic: a kind (e.g. minecraft:custom) and the thing counted. Interned per kind and value. */
public final class Stat<T> {
    private static final Map<String, Stat<?>> ALL = new ConcurrentHashMap<>();

    private final ResourceLocation kind;
    private final T value;

    private Stat(ResourceLocation kind, T value) {
        this.kind = kind;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Stat<T> get(ResourceLocation kind, T value) {
        return (Stat<T>) ALL.computeIfAbsent(kind + "/" + value, k -> new Stat<>(kind, value));
    }

    public ResourceLocation getKind() { return kind; }

    public T getValue() { return value; }

    public String getName() { return kind + ":" + value; }

    @Override public String toString() { return "Stat{" + getName() + "}"; }

    @Override public int hashCode() { return Objects.hash(kind, value); }
}
