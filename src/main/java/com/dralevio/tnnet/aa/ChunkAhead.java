/*
 * Each tick, tick() turns fast air targets from AirRegistry into region tickets: one on the chunk
 * a target occupies and, on aheadDue ticks, more chunks along its velocity found by wanted().
 * Per-level LevelState records which chunks hold tickets and who wants them. GLOBAL and FOOTPRINT
 * count tickets and area across all levels and change only under the ADMISSION lock. Current-chunk
 * tickets are served before ahead tickets, and area still owed to them (pending) is kept back from
 * new ahead installs. releaseAll, onLevelUnload and clear undo this state.
 */
package com.dralevio.tnnet.aa;

import com.dralevio.tnnet.api.TnSetting;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Упреждающая загрузка чанков под летящими целями.
 * <p>
 * На чанк, где сейчас находится воздушная цель, ставится тикет радиуса `current`
 * (если чанк ещё не тикается сам), а на чанки по ходу её скорости — тикеты радиуса
 * `ahead`. Число тикетов ограничено глобальным потолком, суммарная площадь — отдельным
 * бюджетом, а число новых/изменённых тикетов за тик — порцией.
 */
final class ChunkAhead {

    /**
     * Passed to TicketType.create as the ticket timeout; tick() re-adds held tickets on aheadDue
     * ticks, which renews them.
     */
    static final int TIMEOUT = 100;

    private ChunkAhead() {}

    static final TicketType<ChunkPos> TICKET = TicketType.create(
            "tnnet_ahead", Comparator.comparingLong(ChunkPos::toLong), TIMEOUT);

    /** Сколько чанков держим ВСЕГО, по всем измерениям. */
    static final AtomicInteger GLOBAL = new AtomicInteger();
    /**
     * Sum of footprint(radius) over every held ticket in every level, checked against
     * FOOTPRINT_BUDGET.
     */
    static final AtomicInteger FOOTPRINT = new AtomicInteger();
    static final TnSetting FOOTPRINT_BUDGET = CurrentLeaseSettings.FULL_FOOTPRINT;

    static int footprint(int radius) {
        // Area of a square ticket in chunks: radius 2 gives 5×5 = 25, radius 3 gives 7×7 = 49.
        int side = radius * 2 + 1; return side * side;
    }
    /** Сколько раз цель оказалась в чанке, который и без нас уже entity-ticking. */
    static final AtomicLong NATIVE_HOT = new AtomicLong();
    /** Лок для согласованного изменения GLOBAL и FOOTPRINT. */
    private static final Object ADMISSION = new Object();

    /** Сколько чанков СЕЙЧАС при тикете в этом мире. */
    static int heldIn(ServerLevel level) {
        LevelState st = STATES.get(level);
        return st == null ? 0 : st.held.size();
    }
    /** Сколько площади ещё нужно текущим тикетам, по всем мирам. */
    private static int pending() {
        int n = 0;
        // Summed over every level, so one level's unfilled current tickets hold back ahead
        // installs in other levels.
        for (LevelState st : STATES.values()) n += st.pendingCurrent;
        return n;
    }
    private static int pendingCenters() {
        int n = 0;
        for (LevelState st : STATES.values()) n += st.pendingCenters;
        return n;
    }

    /**
     * Decides whether the target's chunk ticks entities because of our own ticket. A held ticket
     * within one chunk counts when its radius minus the Chebyshev distance is at least 2, for
     * example radius 2 on the same chunk or radius 3 on a neighbour.
     */
    private static boolean ownEntityTicking(LevelState st, ChunkPos current) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            Held h = st.held.get(ChunkPos.asLong(current.x + dx, current.z + dz));
            if (h != null && h.radius >= 2 + Math.max(Math.abs(dx), Math.abs(dz))) return true;
        }
        return false;
    }

    static final AtomicLong ADDED = new AtomicLong();   // сколько тикетов открыли
    static final AtomicLong REFUSED = new AtomicLong(); // сколько порция задавила
    static final AtomicLong CURRENT_REFUSED = new AtomicLong();
    static final AtomicLong AHEAD_REFUSED = new AtomicLong();
    static final AtomicLong UPGRADES = new AtomicLong();
    static final AtomicLong DOWNGRADES = new AtomicLong();

    /** Отказ: общий счётчик и счётчик текущих или упреждающих тикетов. */
    private static void refuse(boolean current) {
        REFUSED.incrementAndGet(); (current ? CURRENT_REFUSED : AHEAD_REFUSED).incrementAndGet();
    }

    /** Тикет на чанке: сколько владельцев (всего, текущих, упреждающих) и какой радиус. */
    static final class Held {
        /**
         * refs counts distinct owners, so an entity that is both a current and an ahead owner adds
         * 1 to refs and 1 to each of the other two counts.
         */
        int refs;
        int currentRefs;
        int aheadRefs;
        int radius;
        Held(int radius) { this.radius = radius; }
    }

    private static final class Want {
        final Set<Integer> current = new HashSet<>();
        final Set<Integer> ahead = new HashSet<>();

        int radius(int aheadRadius, int currentRadius) {
            // A chunk with any current owner gets the current radius even when ahead owners also
            // want it.
            return current.isEmpty() ? aheadRadius : currentRadius;
        }
    }

    static final class LevelState {
        final Map<Long, Held> held = new HashMap<>();
        /**
         * Entity id → chunks it owns; rebuilt at the end of each tick.
         */
        final Map<Integer, LongOpenHashSet> byEntity = new HashMap<>();
        /**
         * Chunk → entity ids that want it ahead. It is rebuilt only on aheadDue ticks and
         * otherwise carried over, filtered to this tick's candidates; insertion order follows
         * entity id order.
         */
        final Map<Long, Set<Integer>> aheadOwners = new LinkedHashMap<>();
        /**
         * Last CH_RADIUS seen; when the value changes, the tick is forced to be aheadDue so held
         * ahead tickets get resized.
         */
        int previousAheadRadius = -1;
        /**
         * Area and count of new centres that this level's current tickets still lack; volatile
         * because pending() reads them for every level.
         */
        volatile int pendingCurrent;
        volatile int pendingCenters;
    }

    private static final Map<ServerLevel, LevelState> STATES = new ConcurrentHashMap<>();

    /**
     * Admits a new ticket only if the count is below cap and the area fits; with cap 64 and GLOBAL
     * at 63 it passes and GLOBAL becomes 64.
     */
    private static boolean reserve(int cap, int footprintLimit, int radius) {
        synchronized (ADMISSION) {
            int cost = footprint(radius);
            if (GLOBAL.get() >= cap || FOOTPRINT.get() + cost > footprintLimit) return false;
            GLOBAL.incrementAndGet(); FOOTPRINT.addAndGet(cost); return true;
        }
    }

    private static boolean reserveUpgrade(int delta, int cap) {
        synchronized (ADMISSION) {
            // Only growth is reserved here; resize credits back a shrinkage after the ticket swap
            // succeeds.
            if (FOOTPRINT.get() + delta > cap) return false;
            FOOTPRINT.addAndGet(delta); return true;
        }
    }

    private static void remove(ServerChunkCache cache, LevelState st, long c) {
        Held h = st.held.remove(c); if (h == null) return;
        ChunkPos cp = new ChunkPos(c);
        // The counters are released only for a chunk that was actually held; an absent chunk
        // returns early, so nothing is decremented twice.
        cache.removeRegionTicket(TICKET, cp, h.radius, cp);
        synchronized (ADMISSION) {
            GLOBAL.decrementAndGet(); FOOTPRINT.addAndGet(-footprint(h.radius));
        }
    }

    /** Наименьший удерживаемый чанк без текущего владельца, иначе {@code Long.MIN_VALUE}. */
    private static long evictable(LevelState st, Map<Long, Want> wanted) {
        // TreeSet orders by packed chunk key, so eviction is deterministic, smallest key first; a
        // chunk wanted only ahead is as evictable as an unwanted one.
        for (long c : new TreeSet<>(st.held.keySet())) {
            Want w = wanted.get(c);
            if (w == null || w.current.isEmpty()) return c;
        }
        return Long.MIN_VALUE;
    }

    private static boolean install(ServerChunkCache cache, LevelState st, long c,
                                   int radius, int cap, int footprintLimit) {
        // Counters are reserved before the ticket exists; if adding the ticket throws, both
        // counters are rolled back and the exception is rethrown.
        if (!reserve(cap, footprintLimit, radius)) return false;
        ChunkPos cp = new ChunkPos(c);
        try {
            cache.addRegionTicket(TICKET, cp, radius, cp);
            st.held.put(c, new Held(radius));
            ADDED.incrementAndGet(); return true;
        } catch (RuntimeException ex) {
            synchronized (ADMISSION) { GLOBAL.decrementAndGet(); FOOTPRINT.addAndGet(-footprint(radius)); }
            throw ex;
        }
    }

    private static boolean resize(ServerChunkCache cache, long c, Held held, int radius, int cap) {
        ChunkPos cp = new ChunkPos(c); int old = held.radius;
        int delta = footprint(radius) - footprint(old);
        if (delta > 0 && !reserveUpgrade(delta, cap)) return false;
        try {
            // The new ticket is added before the old one is removed, so the chunk is never without
            // a ticket in between. Going from 2 to 3 reserves 49−25 = 24 up front; going from 3 to
            // 2 releases 24 only after success.
            cache.addRegionTicket(TICKET, cp, radius, cp);
            cache.removeRegionTicket(TICKET, cp, old, cp);
            held.radius = radius;
        } catch (RuntimeException ex) {
            if (delta > 0) FOOTPRINT.addAndGet(-delta); throw ex;
        }
        if (delta < 0) FOOTPRINT.addAndGet(delta);
        (radius > old ? UPGRADES : DOWNGRADES).incrementAndGet(); return true;
    }

    static void tick(ServerLevel level) {
        LevelState st = STATES.get(level);
        // Turning the feature off or setting a zero cap drops every ticket this level holds.
        if (!AaConfig.CH_ON.on() || AaConfig.CH_GLOBAL.getInt() <= 0) {
            if (st != null) releaseAll(level, st); return;
        }
        // Ahead chunks are recomputed every CH_INTERVAL ticks; the max keeps a zero or negative
        // interval from causing a division by zero.
        boolean aheadDue = level.getGameTime() % Math.max(1, AaConfig.CH_INTERVAL.getInt()) == 0;
        Map<Integer, PosHistory> air = AirRegistry.peek(level);
        // No state is created for a level until it has an air target.
        if (st == null) {
            if (air == null || air.isEmpty()) return;
            st = STATES.computeIfAbsent(level, lvl -> new LevelState());
        }
        ServerChunkCache cache = level.getChunkSource();
        int cap = AaConfig.CH_GLOBAL.getInt(), budget = AaConfig.CH_NEW_PER_TICK.getInt();
        int footprintCap = FOOTPRINT_BUDGET.getInt();
        int currentRadius = CurrentLeaseSettings.CURRENT_RADIUS.getInt();
        int aheadRadius = AaConfig.CH_RADIUS.getInt();
        int perEntity = AaConfig.CH_PER_ENTITY.getInt();
        if (st.previousAheadRadius != aheadRadius) {
            aheadDue = true;
            st.previousAheadRadius = aheadRadius;
        }
        Map<Long, Want> want = new LinkedHashMap<>();
        List<PosHistory> candidates = new ArrayList<>();
        if (air != null) {
            List<PosHistory> ordered = new ArrayList<>(air.values());
            // Sorting by entity id gives a stable order, so the per-tick budget and eviction
            // favour the same entities each tick.
            ordered.sort(Comparator.comparingInt(ph -> ph.entity.getId()));
            for (PosHistory ph : ordered) {
                Entity e = ph.entity;
                if (e.isRemoved() || e.level() != level || AirTargets.preloadExcluded(e) || !AirTargets.isAir(e)
                        || e.getDeltaMovement().length() < AaConfig.CH_MIN_SPEED.get()) continue;
                ChunkPos current = e.chunkPosition();
                if (!level.getWorldBorder().isWithinBounds(current)) { refuse(true); continue; }
                // A target in a chunk that already ticks entities without our ticket gets no
                // current ticket, but it stays a candidate for ahead chunks.
                boolean nativeHot = level.isPositionEntityTicking(e.blockPosition())
                        && !ownEntityTicking(st, current);
                if (nativeHot) {
                    NATIVE_HOT.incrementAndGet();
                } else {
                    want.computeIfAbsent(current.toLong(), x -> new Want()).current.add(e.getId());
                }
                candidates.add(ph);
            }
        }
        // Area owed to current chunks: with current radius 2, an unheld chunk needs 25 and one
        // more centre, and a chunk held at radius 1 needs 25−9 = 16.
        st.pendingCurrent = 0;
        st.pendingCenters = 0;
        for (var en : want.entrySet()) {
            Held h = st.held.get(en.getKey());
            if (h == null) st.pendingCenters++;
            if (h == null || h.radius < currentRadius) st.pendingCurrent += footprint(currentRadius)
                    - (h == null ? 0 : footprint(h.radius));
        }
        Set<Integer> valid = new HashSet<>();
        for (PosHistory ph : candidates) valid.add(ph.entity.getId());
        if (aheadDue) {
            // Between aheadDue ticks, the previous ahead map is reused as it stands.
            st.aheadOwners.clear();
            for (PosHistory ph : candidates) {
                Entity e = ph.entity;
                Vec3 v = e.getDeltaMovement();
                // perEntity counts the current chunk too, so perEntity−1 ahead chunks are
                // requested, and a value of 1 means none.
                if (perEntity <= 1) continue;
                LongArrayList ahead = wanted(level, st.held, e.position(), v, v.length(), AaConfig.CH_LOOKAHEAD.get(),
                        AaConfig.CH_MAX_DIST.get(), perEntity - 1, AaConfig.CH_SKIP_LOADED.on());
                for (int i = 0; i < ahead.size(); i++) {
                    st.aheadOwners.computeIfAbsent(ahead.getLong(i), x -> new HashSet<>()).add(e.getId());
                }
            }
        }
        for (var it = st.aheadOwners.entrySet().iterator(); it.hasNext();) {
            // Owners that are no longer candidates (removed, slowed, excluded) are dropped, and a
            // chunk left with no owners falls out of want.
            var en = it.next(); en.getValue().retainAll(valid);
            if (en.getValue().isEmpty()) { it.remove(); continue; }
            want.computeIfAbsent(en.getKey(), x -> new Want()).ahead.addAll(en.getValue());
        }
        // Tickets that nobody wants any more are removed first, before any eviction.
        for (long c : new ArrayList<>(st.held.keySet())) {
            if (!want.containsKey(c)) remove(cache, st, c);
        }
        // Makes room for pending current tickets across all levels, evicting only this level's
        // chunks that have no current owner.
        while (GLOBAL.get() + pendingCenters() > cap || FOOTPRINT.get() + pending() > footprintCap) {
            long c = evictable(st, want);
            if (c == Long.MIN_VALUE) break; remove(cache, st, c);
        }
        List<Long> currents = new ArrayList<>();
        for (var en : want.entrySet()) if (!en.getValue().current.isEmpty()) currents.add(en.getKey());
        LevelState currentState = st;
        // Chunks already held at or above the current radius sort first, then by key; a chunk held
        // above the current radius is resized down and spends budget.
        currents.sort(Comparator.<Long>comparingInt(c -> { Held found = currentState.held.get(c);
            return found != null && found.radius >= currentRadius ? 0 : 1; }).thenComparingLong(Long::longValue));
        for (long c : currents) {
            Held h = st.held.get(c);
            if (h != null && h.radius == currentRadius) continue;
            // Each install or resize spends one unit of CH_NEW_PER_TICK; once the budget is spent,
            // the remaining chunks wait for a later tick.
            if (budget <= 0) { refuse(true); continue; }
            if (h == null) {
                while (GLOBAL.get() >= cap || FOOTPRINT.get() + footprint(currentRadius) > footprintCap) {
                    long old = evictable(st, want);
                    if (old == Long.MIN_VALUE) break; remove(cache, st, old);
                }
                if (!install(cache, st, c, currentRadius, cap, footprintCap)) {
                    refuse(true); continue;
                }
                // Subtracted as soon as the ticket is installed, so the ahead install limit below
                // sees less area reserved.
                st.pendingCurrent -= footprint(currentRadius); st.pendingCenters--;
            } else {
                int needed = footprint(currentRadius) - footprint(h.radius);
                while (FOOTPRINT.get() + needed > footprintCap) {
                    long old = evictable(st, want);
                    if (old == Long.MIN_VALUE) break; remove(cache, st, old);
                }
                if (!resize(cache, c, h, currentRadius, footprintCap)) {
                    refuse(true); continue;
                }
                // max(0) because a downsize needs no reserved area.
                st.pendingCurrent -= Math.max(0, needed);
            }
            budget--;
        }
        // Held chunks wanted only ahead are resized to the ahead radius, for example after losing
        // their current owner or after CH_RADIUS changed.
        for (var en : want.entrySet()) {
            Held h = st.held.get(en.getKey());
            if (h == null || !en.getValue().current.isEmpty()) continue;
            int requested = en.getValue().radius(aheadRadius, currentRadius);
            if (h.radius == requested) continue;
            if (budget <= 0) { refuse(false); continue; }
            if (!resize(cache, en.getKey(), h, requested, footprintCap)) { refuse(false); continue; }
            budget--;
        }
        for (var en : want.entrySet()) {
            if (st.held.containsKey(en.getKey()) || !en.getValue().current.isEmpty() || !aheadDue) continue;
            if (budget <= 0) { refuse(false); continue; }
            // Ahead tickets may only use area that is not owed to pending current tickets in any
            // level.
            int limit = Math.max(0, footprintCap - pending());
            if (!install(cache, st, en.getKey(), aheadRadius, cap, limit)) { refuse(false); continue; }
            budget--;
        }
        // Last resort after lowered caps: when every held chunk has a current owner, the largest
        // key is dropped anyway.
        while ((GLOBAL.get() > cap || FOOTPRINT.get() > footprintCap) && !st.held.isEmpty()) {
            long c = evictable(st, want);
            if (c == Long.MIN_VALUE) { c = Collections.max(st.held.keySet()); refuse(true); }
            remove(cache, st, c);
        }
        st.byEntity.clear();
        for (var en : st.held.entrySet()) {
            Want w = want.get(en.getKey()); Held h = en.getValue();
            // want holds every held chunk at this point, because unwanted chunks were removed
            // above and installs come only from want, so w is not null.
            h.currentRefs = w.current.size(); h.aheadRefs = w.ahead.size();
            Set<Integer> owners = new HashSet<>(w.current); owners.addAll(w.ahead); h.refs = owners.size();
            for (int id : owners) st.byEntity.computeIfAbsent(id, k -> new LongOpenHashSet()).add((long) en.getKey());
            // Re-adding the same ticket renews it against the TIMEOUT expiry.
            if (aheadDue) { ChunkPos cp = new ChunkPos(en.getKey()); cache.addRegionTicket(TICKET, cp, h.radius, cp); }
        }
        // Recomputed after the installs so that pending() in other levels' ticks sees what this
        // level still lacks.
        st.pendingCurrent = 0;
        st.pendingCenters = 0;
        for (long c : currents) {
            Held h = st.held.get(c); if (h == null) st.pendingCenters++;
            if (h == null || h.radius < currentRadius) st.pendingCurrent += footprint(currentRadius)
                    - (h == null ? 0 : footprint(h.radius));
        }
    }

    /** Чанки по ходу скорости, шагами по 8 блоков, не больше {@code perEntity}. Свой чанк не считаем;
     *  {@code skipLoaded} пропускает уже загруженные чанки, которые мы не держим. */
    static LongArrayList wanted(ServerLevel level, Map<Long, Held> held, Vec3 pos, Vec3 v, double speed,
                                double lookTicks, double maxDist, int perEntity, boolean skipLoaded) {
        LongArrayList out = new LongArrayList();
        // At 2 blocks/tick with a 40-tick lookahead the distance is 80, capped by a maxDist of 64;
        // samples fall at 8, 16 … 64 blocks, giving at most 8 points and fewer distinct chunks.
        double dist = Math.min(maxDist, speed * lookTicks);
        Vec3 dir = v.scale(1 / speed);
        long self = ChunkPos.asLong((int) Math.floor(pos.x) >> 4, (int) Math.floor(pos.z) >> 4);
        long last = self;
        for (double d = 8; d <= dist && out.size() < perEntity; d += 8) {
            double x = pos.x + dir.x * d, z = pos.z + dir.z * d;
            // Steps of 8 blocks are half a chunk, so motion along an axis skips no chunk; repeats
            // of the previous chunk and the target's own chunk are skipped.
            int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
            long c = ChunkPos.asLong(cx, cz);
            // за границей мира упреждение обрывается
            if (c == last || c == self) continue;
            last = c;
            // The first sample outside the world border ends the scan.
            if (!level.getWorldBorder().isWithinBounds(new ChunkPos(cx, cz))) break;
            if (out.contains(c)) continue;
            // With skipLoaded, a chunk that is already loaded but not held by us is left out;
            // chunks we hold stay in, so their ticket is kept.
            if (skipLoaded && !held.containsKey(c) && level.getChunkSource().hasChunk(cx, cz)) continue;
            out.add(c);
        }
        return out;
    }

    static void releaseAll(ServerLevel level, LevelState st) {
        // Each ticket goes through remove(), so the counters drop along with the tickets.
        for (long c : new ArrayList<>(st.held.keySet())) remove(level.getChunkSource(), st, c);
        st.byEntity.clear(); st.aheadOwners.clear(); st.pendingCurrent = 0; st.pendingCenters = 0;
    }

    static void onLevelUnload(ServerLevel level) {
        LevelState st = STATES.remove(level);
        // Only the counters are corrected; the level's tickets are not removed here.
        if (st != null) synchronized (ADMISSION) {
            GLOBAL.addAndGet(-st.held.size());
            for (Held h : st.held.values()) FOOTPRINT.addAndGet(-footprint(h.radius));
        }
    }

    /** Сбрасывает всё состояние и счётчики, тикеты не снимает. */
    static void clear() { STATES.clear(); synchronized (ADMISSION) { GLOBAL.set(0); FOOTPRINT.set(0); } }
}
