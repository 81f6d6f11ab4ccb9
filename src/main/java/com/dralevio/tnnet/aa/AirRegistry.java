/*
 * Registry that keeps a PosHistory per entity for each server level, keyed by entity id. Entries
 * are added on join and removed on leave or when record() finds the entity gone. The whole level
 * is dropped on unload. record() runs on each level tick: it stores positions and picks a rotating
 * batch of up to 256 entities. The batch is kept in that level's LevelHistory and consumed by
 * expirePending() on the server tick, so expiry never runs while the map is being iterated.
 */
package com.dralevio.tnnet.aa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Per-мир сущность+история. Записи вычищаются при выходе сущности и выгрузке мира. */
final class AirRegistry {
    private AirRegistry() {}

    private static final Map<ServerLevel, Map<Integer, PosHistory>> LEVELS = new ConcurrentHashMap<>();

    /**
     * This inner map also carries the expiry rotation state. expiryPending is volatile, so the
     * list published by record() is seen whole by expirePending().
     */
    private static final class LevelHistory extends ConcurrentHashMap<Integer, PosHistory> {
        int expiryCursor;
        volatile List<Entity> expiryPending = List.of();
    }

    /**
     * Only add() creates a level map; get, peek, remove and record never do.
     */
    static Map<Integer, PosHistory> of(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, l -> new LevelHistory());
    }

    /** Returns the level's histories without creating an entry; may be null. */
    static Map<Integer, PosHistory> peek(ServerLevel level) {
        return LEVELS.get(level);
    }

    static void add(ServerLevel level, Entity e) {
        // An existing entry under the same id is kept, so repeated joins do not restart its
        // history.
        of(level).computeIfAbsent(e.getId(), id -> new PosHistory(e));
    }

    /**
     * The instance check means a late leave event for an old entity cannot delete the history of a
     * newer entity that reuses its id.
     */
    static void remove(ServerLevel level, Entity e) {
        Map<Integer, PosHistory> m = LEVELS.get(level);
        if (m == null) return;
        PosHistory h = m.get(e.getId());
        // Удаляется только запись этого же экземпляра сущности.
        if (h != null && h.entity == e) m.remove(e.getId());
    }

    /** История сущности в этом мире — только для того же экземпляра, не "похожего". */
    static PosHistory get(ServerLevel level, Entity e) {
        Map<Integer, PosHistory> m = LEVELS.get(level);
        if (m == null) return null;
        PosHistory h = m.get(e.getId());
        // Returns null when the level has no map, when the id is unknown, or when the stored
        // history belongs to another instance.
        return (h != null && h.entity == e) ? h : null;
    }

    /**
     * Запись позиций на тике мира. Когда лаг-компенсация ВЫКЛЮЧЕНА, история сбрасывается.
     * Заодно отбирает до 256 сущностей, начиная с курсора, для отложенной проверки expire.
     */
    static void record(ServerLevel level) {
        Map<Integer, PosHistory> m = LEVELS.get(level);
        if (m == null || m.isEmpty()) return;
        long now = level.getGameTime();
        boolean lc = AaConfig.LC_ON.on();
        int size = m.size();
        // Worked example: with 600 entries and expiryCursor 512, ordinals 512–599 and 0–167 pass
        // the floorMod test (for ordinal 0, floorMod(-512,600)=88). That is 256 entities, and the
        // next cursor is (512+256)%600=168. Ordinals count only the entries still alive during the
        // loop, in the map's iteration order.
        int cursor = m instanceof LevelHistory state ? Math.floorMod(state.expiryCursor, Math.max(1, size)) : 0;
        int index = 0;
        // Expiry is not run during iteration; the batch is kept and handled by expirePending().
        List<Entity> expirySnapshot = new ArrayList<>(Math.min(256, size));
        for (Iterator<PosHistory> it = m.values().iterator(); it.hasNext();) {
            PosHistory h = it.next();
            // Removed entities and entities that moved to another level are dropped here, so the
            // registry cleans itself even without a leave event.
            if (h.entity.isRemoved() || h.entity.level() != level) { it.remove(); continue; }
            int ordinal = index++;
            if (expirySnapshot.size() < 256
                    && Math.floorMod(ordinal - cursor, Math.max(1, size)) < 256) {
                expirySnapshot.add(h.entity);
            }
            // With lag compensation off, non-empty histories are reset, so no stale positions
            // remain when it is turned back on.
            if (lc) h.record(now); else if (h.size() > 0) h.reset();
        }
        if (m instanceof LevelHistory state) {
            state.expiryCursor = (cursor + 256) % Math.max(1, size);
        }
        // Replaces any batch that was not yet consumed; only the latest pick per level is expired.
        if (m instanceof LevelHistory state) state.expiryPending = expirySnapshot;
    }

    /** Called on the server tick; expires the entities picked by record(). */
    static void expirePending() {
        for (Map<Integer, PosHistory> map : LEVELS.values()) {
            if (map instanceof LevelHistory state) {
                // Swapping in an empty list means each batch is handled at most once, even if
                // record() does not run again before the next server tick.
                List<Entity> stable = state.expiryPending;
                state.expiryPending = List.of();
                for (Entity entity : stable) OptionalProjectileExpiry.expire(entity);
            }
        }
    }

    static void dropLevel(ServerLevel level) {
        LEVELS.remove(level);
    }

    static void clear() {
        LEVELS.clear();
    }

    /**
     * Returns the live values view of the map, not a copy.
     */
    static Collection<Map<Integer, PosHistory>> all() {
        return LEVELS.values();
    }

    /**
     * Sums the entries across all levels; this is the count shown on the admin page as air targets
     * with history.
     */
    static int total() {
        int n = 0;
        for (Map<Integer, PosHistory> m : LEVELS.values()) n += m.size();
        return n;
    }
}
