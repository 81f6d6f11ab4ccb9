/*
 * Keeps a registry of providers that receive lists of distant entities for each player, plus a
 * per-level dirty flag. emit filters the caller's entity array separately for each provider, sorts
 * the matches by distance and caps them, while clear sends every provider an empty list. A
 * RuntimeException or LinkageError from one provider is caught so the remaining providers still
 * run, and is reported through a rate-limited warning.
 */
package com.dralevio.tnnet.track;

import com.dralevio.tnnet.api.TnLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/** Optional far-entity providers registered by other mods. */
public final class FarExtensions {
    public interface Provider {
        boolean accepts(Entity entity);
        void send(ServerPlayer player, long tick, List<Entity> entities);
    }
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();
    /** Levels marked dirty, held weakly. invalidate()/takeDirty() synchronise on the class. */
    private static final Set<ServerLevel> DIRTY =
            Collections.newSetFromMap(new WeakHashMap<>());
    /** Rate-limited: failing optional providers must not flood the log every tick. */
    private static final Logger LOG = TnLog.of("far-extension");
    /**
     * Starting at half of Long.MIN_VALUE lets the first warning fire without overflowing the
     * subtraction. Tick 0 minus this value is about 4.6e18, which is well above 100.
     */
    private static long lastWarning = Long.MIN_VALUE / 2;
    /**
     * Duplicates, judged by equals, are not added twice.
     */
    public static void register(Provider provider) { if (!PROVIDERS.contains(provider)) PROVIDERS.add(provider); }
    public static synchronized void invalidate(ServerLevel level) { DIRTY.add(level); }
    /**
     * Returns true once per invalidate and clears the flag, so a second call returns false until
     * the level is invalidated again.
     */
    public static synchronized boolean takeDirty(ServerLevel level) { return DIRTY.remove(level); }

    private static void warn(long tick, Throwable failure) {
        // Log at most once every 100 ticks; a backwards jump in tick time logs again.
        if (tick - lastWarning >= 100L || tick < lastWarning) {
            lastWarning = tick;
            LOG.warn("Optional far provider failed; native/TN fallback retained", failure);
        }
    }

    /** Sends each provider its accepted entities within range of the player, nearest first, at most min(max, 64). */
    public static void emit(ServerPlayer player, long now, Entity[] entities, int count, double range, int max) {
        for (Provider provider : PROVIDERS) {
            try {
                List<Entity> list = new ArrayList<>();
                // Squared range is compared with squared distances, avoiding a square root for
                // each entity.
                double limit = range * range;
                for (int i = 0; i < count; i++) {
                    Entity entity = entities[i];
                    if (entity != null && !entity.isRemoved() && entity.level() == player.level()
                            && provider.accepts(entity) && player.distanceToSqr(entity) <= limit) list.add(entity);
                }
                list.sort(Comparator.comparingDouble(player::distanceToSqr));
                // The cap is at most 64 whatever max is. A max of 100 gives 64, and a max of 10
                // keeps the nearest 10.
                if (list.size() > Math.min(max, 64)) list = list.subList(0, Math.min(max, 64));
                // Each provider receives an unmodifiable copy of its own list.
                provider.send(player, now, List.copyOf(list));
            } catch (RuntimeException | LinkageError failure) { warn(now, failure); }
        }
    }

    public static void clear(ServerPlayer player, long now) {
        for (Provider provider : PROVIDERS) {
            try { provider.send(player, now, List.of()); }
            catch (RuntimeException | LinkageError failure) { warn(now, failure); }
        }
    }

    private FarExtensions() {}
}
