// Stand-in for the game's net.minecraft.advancements.critereon.SimpleCriterionTrigger (only what the mod and the host call).
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * A criterion trigger: per player, the criterion instances listening to it. A trigger pass tests
 * each of the player's instances and records the ones that match.
 */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> {
    /** One criterion that listens to this trigger. */
    public interface SimpleInstance {}

    private final Map<UUID, List<T>> listeners = new HashMap<>();
    private final Map<UUID, List<T>> matched = new HashMap<>();

    public void addPlayerListener(ServerPlayer player, T instance) {
        listeners.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(instance);
    }

    public void removePlayerListeners(ServerPlayer player) {
        listeners.remove(player.getUUID());
    }

    /** Runs a trigger pass for the player: each listening instance that passes the predicate is matched. */
    protected void trigger(ServerPlayer player, Predicate<T> predicate) {
        List<T> list = listeners.get(player.getUUID());
        if (list == null || list.isEmpty()) return;
        for (T instance : List.copyOf(list)) {
            if (predicate.test(instance)) matched.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(instance);
        }
    }

    /** The instances matched so far for the player, in order. */
    public List<T> getMatched(ServerPlayer player) {
        List<T> l = matched.get(player.getUUID());
        return l == null ? List.of() : List.copyOf(l);
    }
}
