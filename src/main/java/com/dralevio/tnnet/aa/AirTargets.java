/*
 * Classifies entities as air targets using a per-type bit mask built from the air tag, a fixed
 * list of ordnance ids and a list of ids excluded from preloading. bits() computes the mask once
 * per EntityType and caches it. isAir applies the LC_ORDNANCE switch at call time, so toggling
 * that switch needs no cache reset, while a tag change does need clearCache().
 */
package com.dralevio.tnnet.aa;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * «Воздух»: сущности с тегом `servearms:air_targets`, а также «ордонанс» (ракеты и т.п.
 * из списка {@link #ORDNANCE}), который считается воздухом только при включённом
 * `LC_ORDNANCE`. Биты по типу кешируются.
 */
public final class AirTargets {

    private AirTargets() {}

    public static final TagKey<EntityType<?>> AIR_TAG =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("servearms", "air_targets"));

    /**
     * Ids are compared as full namespace:path strings, so an entry must match the registry key
     * exactly.
     */
    static final Set<String> ORDNANCE = Set.of(
            "servearms:missile", "servearms:rocket", "servearms:ballistic_missile",
            "servearms:cruise_missile", "serveair:rocket", "serveair:atgm", "serveair:arm",
            "serveair:supply_heli");

    static final Set<String> PRELOAD_EXCLUDED = Set.of(
            "servearms:cruise_missile", "servearms:artillery_shell");
    /**
     * Values are OR-ed flags from the constants below; an id in both ORDNANCE and PRELOAD_EXCLUDED
     * would cache 2|4 = 6.
     */
    private static final Map<EntityType<?>, Integer> CACHE = new ConcurrentHashMap<>();
    private static final int AIR = 1;
    private static final int ORD = 2;
    private static final int NO_PRELOAD = 4;

    private static int bits(EntityType<?> t) {
        Integer b = CACHE.get(t);
        if (b != null) return b;
        int v = 0;
        try {
            // A tag check that throws lands in the catch below, which skips CACHE.put, so a later
            // call tries the tag again.
            if (t.is(AIR_TAG)) v |= AIR;
        } catch (Throwable e) {
            // тег проверить нельзя — только ордонанс, без записи в кеш
            return ORDNANCE.contains(key(t)) ? ORD : 0;
        }
        String k = key(t);
        if (ORDNANCE.contains(k)) v |= ORD;
        if (PRELOAD_EXCLUDED.contains(k)) v |= NO_PRELOAD;
        CACHE.put(t, v);
        return v;
    }

    private static String key(EntityType<?> t) {
        ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(t);
        // An unregistered type yields an empty key, which matches neither set.
        return rl == null ? "" : rl.toString();
    }

    public static boolean isAir(Entity e) {
        int b = bits(e.getType());
        // The setting is read on every call and not stored in the cache, so switching it takes
        // effect immediately.
        return (b & AIR) != 0 || ((b & ORD) != 0 && AaConfig.LC_ORDNANCE.on());
    }

    /** Кандидат предзагрузки: воздух по тегу или ордонанс — независимо от `LC_ORDNANCE`. */
    static boolean isCandidate(Entity e) {
        return (bits(e.getType()) & (AIR | ORD)) != 0;
    }

    /** Типы, для которых предзагрузка чанков не ведётся. */
    static boolean preloadExcluded(Entity e) {
        return (bits(e.getType()) & NO_PRELOAD) != 0;
    }

    /** Сбрасывает кеш битов по типам (например, после смены тегов). */
    static void clearCache() {
        CACHE.clear();
    }
}
