/*
 * Splits the level's per-tick entity loop and block-entity loop so that eligible items tick on
 * worker threads, while everything else ticks on the main thread in iterator order. For entities,
 * tickEntities sorts out candidates and runs the pre-tick bookkeeping and pre events on the main
 * thread. It then groups the survivors into square regions of chunks and hands them to
 * runColoured, and fires post events and handles failures once all phases have returned. Block
 * entities use a begin, tickOrCollect, end sequence around vanilla's loop, sharing a per-thread
 * collection list. Both paths fall back to plain sequential ticking when canRun fails or there are
 * fewer candidates than PAR_MIN.
 */
package com.dralevio.tnnet.tick.par;

import com.dralevio.tnnet.tick.TickSettings;
import com.dralevio.tnnet.tick.mixin.ServerLevelAccessor;
import com.dralevio.tnnet.tick.mixin.TimeTrackerAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportType;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.entity.EntityTickList;
import net.neoforged.neoforge.common.NeoForgeConfig;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.server.timings.TimeTracker;

/**
 * Parallel ticking of vanilla's entity loop and block-entity loop.
 *
 * <p>Non-candidates tick in iterator order on the main thread. Candidates (allowlisted, not
 * passengers or vehicles, in an untainted region) are grouped into regions and ticked in four
 * parity phases; small sets stay sequential.
 */
public final class ParallelTicker {
    private ParallelTicker() {}

    // ---- eligibility -----------------------------------------------------------

    /**
     * Whole-tick preconditions, re-evaluated per loop since they can change at runtime.
     */
    static boolean canRun(ServerLevel level) {
        if (!TickSettings.PAR_ENABLED.on()) return false;
        // No nested parallel phases.
        if (ParRuntime.phaseActive) return false;
        // Any profiler other than InactiveProfiler forces the sequential path for the whole loop.
        if (!(level.getProfiler() instanceof InactiveProfiler)) return false;
        // Exported entity/block-entity timings need the exact sequential path.
        if (((TimeTrackerAccessor) TimeTracker.ENTITY_UPDATE).tnnet$enabled()) return false;
        if (((TimeTrackerAccessor) TimeTracker.BLOCK_ENTITY_UPDATE).tnnet$enabled()) return false;
        return true;
    }

    /**
     * Region side length in chunks, never below 2. With size 2, chunk x 10 and 11 both land in
     * region x 5, and chunk -1 lands in region -1 through floorDiv.
     */
    private static int regionSize() { return Math.max(2, TickSettings.PAR_REGION.getInt()); }

    // ==== entities =================================================================

    /**
     * Split vanilla's entity loop. Non-candidates tick strictly in iterator order on the main
     * thread (including passengers and vehicles: their order relative to each other matters).
     */
    public static void tickEntities(ServerLevel level, EntityTickList list, Consumer<Entity> vanilla) {
        // With the feature off, the whole list goes through the vanilla consumer unchanged.
        if (!canRun(level) || !TickSettings.PAR_ENTITIES.on()) { list.forEach(vanilla); return; }

        TickRateManager trm = level.tickRateManager();
        long now = level.getGameTime();
        int size = regionSize();

        List<Entity> cands = new ArrayList<>();
        // Non-candidates tick immediately inside this walk, while candidates are held back until
        // the walk ends. Every candidate therefore ticks after every non-candidate of this tick.
        list.forEach(e -> {
            if (candidate(level, e, trm, now, size)) cands.add(e); else vanilla.accept(e);
        });
        if (cands.isEmpty()) return; // everyone has already ticked inside forEach
        // Below PAR_MIN, candidates tick through the full vanilla consumer in their original
        // relative order, and the fallback counter records this.
        if (cands.size() < TickSettings.PAR_MIN.getInt()) {
            // too few candidates: tick them like vanilla, in order.
            for (Entity e : cands) vanilla.accept(e);
            ParRuntime.SEQ_FALLBACK_TICKS.incrementAndGet();
            return;
        }

        // The head of vanilla's per-entity tick (despawn check, old pos, tick count, pre event)
        // runs on the main thread in iterator order; only tick() itself goes to the workers.
        List<Entity> toTick = new ArrayList<>(cands.size());
        // isRemoved is checked again because entities that ticked earlier in this tick may have
        // removed a candidate since it was collected.
        for (Entity e : cands) {
            if (e.isRemoved()) continue;
            e.checkDespawn();
            if (e.isRemoved()) continue;          // removed in despawn: vanilla would not call tick() either
            e.setOldPosAndRot();
            e.tickCount++;
            // A cancelled pre event drops the entity from toTick, so it gets neither tick() nor a
            // post event.
            if (EventHooks.fireEntityTickPre(e).isCanceled()) continue; // in iterator order
            toTick.add(e);
        }
        // The linked map keeps regions in first-seen order. For example, chunk (-3, 7) with size 4
        // maps to region (-1, 1).
        Long2ObjectLinkedOpenHashMap<EntityBatch> regions = new Long2ObjectLinkedOpenHashMap<>();
        for (Entity e : toTick) {
            ChunkPos cp = e.chunkPosition();
            int rx = Math.floorDiv(cp.x, size), rz = Math.floorDiv(cp.z, size);
            regions.computeIfAbsent(ParRuntime.regionKey(rx, rz), k -> new EntityBatch(rx, rz)).items.add(e);
        }
        List<EntityBatch> batches = new ArrayList<>(regions.values());
        // After runColoured returns, each batch's failures array holds the throwable, if any, for
        // the item at the same index.
        runColoured(level, batches, size);
        ParRuntime.PAR_ENTITIES.addAndGet(toTick.size());

        // finish on the main thread, in the original iteration order: post events and failure reporting
        Map<Entity, Throwable> failed = new IdentityHashMap<>();
        // failures was sized to items inside size(), so index i of failures always refers to
        // items.get(i).
        for (EntityBatch b : batches) for (int i = 0; i < b.failures.length; i++)
            if (b.failures[i] != null) failed.put(b.items.get(i), b.failures[i]);
        // Post events fire in the original iterator order and only for entities whose tick() did
        // not fail.
        for (Entity e : toTick) if (!failed.containsKey(e)) EventHooks.fireEntityTickPost(e);
        // Each failure either discards its entity or throws, as decided by handleEntityFailure. A
        // throw ends the method before the remaining failures and afterPhases are reached.
        for (Map.Entry<Entity, Throwable> en : failed.entrySet()) handleEntityFailure(en.getKey(), en.getValue());
        ParRuntime.afterPhases(level.getServer());
    }

    /**
     * An entity qualifies only if it is alive, not a player or part entity, has no passengers and
     * is not riding, has an allowlisted type, would not be discarded by the level, and is not
     * frozen. Its chunk must also be entity-ticking and its region untainted at the current game
     * time.
     */
    private static boolean candidate(ServerLevel level, Entity e, TickRateManager trm, long now, int size) {
        if (e.isRemoved() || e instanceof Player || e instanceof PartEntity) return false;
        if (e.isPassenger() || e.isVehicle()) return false;      // iterator order matters
        if (!Allowlist.entity(e.getType())) return false;
        // never tick an entity that vanilla would have skipped
        if (((ServerLevelAccessor) level).tnnet$shouldDiscardEntity(e)) return false;
        if (trm.isEntityFrozen(e)) return false;                 // /tick freeze - through the sequential path
        ChunkPos cp = e.chunkPosition();
        // Entities outside entity-ticking chunks stay with the vanilla consumer, which applies its
        // own range handling.
        if (!level.getChunkSource().chunkMap.getDistanceManager()
                .inEntityTickingRange(cp.toLong())) return false;
        long rk = ParRuntime.regionKey(Math.floorDiv(cp.x, size), Math.floorDiv(cp.z, size));
        return !ParRuntime.tainted(level, rk, now);
    }

    /**
     * Exceptions that already carry a crash report are rethrown unchanged unless the server's
     * removeErroringEntities option is on. Anything else is wrapped in a new report with the
     * entity's details; with that option on, the report (for a reported exception, its own) is
     * logged and the entity discarded instead of crashing.
     */
    private static void handleEntityFailure(Entity entity, Throwable throwable) {
        if (throwable instanceof ReportedException r
                && !NeoForgeConfig.SERVER.removeErroringEntities.get()) throw r; // already a crash report
        CrashReport crashreport = CrashReport.forThrowable(throwable, "Ticking entity (TN-Net parallel region)");
        CrashReportCategory cat = crashreport.addCategory("Entity being ticked");
        entity.fillCrashReportCategory(cat);
        if (NeoForgeConfig.SERVER.removeErroringEntities.get()) {
            ParRuntime.LOG.error("{}", crashreport.getFriendlyReport(ReportType.CRASH));
            entity.discard();
        } else throw new ReportedException(crashreport);
    }

    /**
     * One region's entities. size() must run before fail(), because it is what grows failures to
     * match items. tickItem skips entities removed after collection.
     */
    static final class EntityBatch implements ParRuntime.Batch {
        final int rx, rz; final List<Entity> items = new ArrayList<>(); Throwable[] failures = new Throwable[0];
        EntityBatch(int rx, int rz) { this.rx = rx; this.rz = rz; }
        @Override public int rx() { return rx; }
        @Override public int rz() { return rz; }
        @Override public int size() { if (failures.length != items.size()) failures = new Throwable[items.size()]; return items.size(); }
        @Override public void tickItem(int i) { Entity e = items.get(i); if (!e.isRemoved()) e.tick(); }
        @Override public void fail(int i, Throwable t) { failures[i] = t; }
    }

    // ==== block entities ========================================================

    private static final ThreadLocal<List<TickingBlockEntity>> BE_COLLECT = new ThreadLocal<>();

    /**
     * Installs a fresh collection list for this thread when parallel block-entity ticking may run,
     * and clears it otherwise so tickOrCollect ticks everything directly. It must be paired with
     * endBlockEntities on the same thread.
     */
    public static void beginBlockEntities(ServerLevel level) {
        if (canRun(level) && TickSettings.PAR_BLOCK_ENTITIES.on()) BE_COLLECT.set(new ArrayList<>());
        else BE_COLLECT.remove();
    }

    /**
     * Called from vanilla's loop: a candidate is put aside for the parallel pass, anything else
     * ticks immediately in iterator order.
     */
    public static void tickOrCollect(ServerLevel level, TickingBlockEntity t) {
        // A null list means collection is off for this loop.
        List<TickingBlockEntity> c = BE_COLLECT.get();
        if (c != null && Allowlist.blockEntity(t.getType())) {
            long now = level.getGameTime();
            int size = regionSize();
            BlockPos p = t.getPos();
            // Shifting block coordinates right by 4 gives chunk coordinates, which then go through
            // the same region formula as entities. Block x -1 gives chunk -1, and with size 2 that
            // is region -1.
            long rk = ParRuntime.regionKey(Math.floorDiv(p.getX() >> 4, size), Math.floorDiv(p.getZ() >> 4, size));
            if (!ParRuntime.tainted(level, rk, now)) { c.add(t); return; }
        }
        t.tick();
    }

    /**
     * The thread-local is cleared before anything ticks, so no tick can add to the list. canRun is
     * checked again because settings may have changed during the vanilla loop; collected block
     * entities always tick after that whole loop has finished.
     */
    public static void endBlockEntities(ServerLevel level) {
        List<TickingBlockEntity> c = BE_COLLECT.get();
        BE_COLLECT.remove();
        if (c == null || c.isEmpty()) return;
        if (c.size() < TickSettings.PAR_MIN.getInt() || !canRun(level)) {
            for (TickingBlockEntity t : c) t.tick();
            ParRuntime.SEQ_FALLBACK_TICKS.incrementAndGet();
            return;
        }
        int size = regionSize();
        Long2ObjectLinkedOpenHashMap<BeBatch> regions = new Long2ObjectLinkedOpenHashMap<>();
        for (TickingBlockEntity t : c) {
            BlockPos p = t.getPos();
            int rx = Math.floorDiv(p.getX() >> 4, size), rz = Math.floorDiv(p.getZ() >> 4, size);
            regions.computeIfAbsent(ParRuntime.regionKey(rx, rz), k -> new BeBatch(rx, rz)).items.add(t);
        }
        List<BeBatch> batches = new ArrayList<>(regions.values());
        runColoured(level, batches, size);
        ParRuntime.PAR_BLOCK_ENTITIES.addAndGet(c.size());
        // Only the first failure in batch order is rethrown, with checked throwables wrapped in
        // RuntimeException. Once it is thrown, afterPhases is not reached.
        for (BeBatch b : batches) for (Throwable t : b.failures) if (t != null) {
            if (t instanceof ReportedException r) throw r;
            if (t instanceof RuntimeException r) throw r;
            if (t instanceof Error r) throw r;
            throw new RuntimeException(t);
        }
        ParRuntime.afterPhases(level.getServer());
    }

    /**
     * Same layout and size()/fail() contract as EntityBatch, but tickItem ticks without any
     * removal check.
     */
    static final class BeBatch implements ParRuntime.Batch {
        final int rx, rz; final List<TickingBlockEntity> items = new ArrayList<>(); Throwable[] failures = new Throwable[0];
        BeBatch(int rx, int rz) { this.rx = rx; this.rz = rz; }
        @Override public int rx() { return rx; }
        @Override public int rz() { return rz; }
        @Override public int size() { if (failures.length != items.size()) failures = new Throwable[items.size()]; return items.size(); }
        @Override public void tickItem(int i) { items.get(i).tick(); }
        @Override public void fail(int i, Throwable t) { failures[i] = t; }
    }

    // ---- common graph-colored scheduler -----------------------------------------

    /**
     * Divide the regions into four "chessboard" parities of (rx&1, rz&1). Two distinct regions of
     * the same parity are never neighbours, so each parity runs as one parallel phase; the four
     * phases run one after another.
     */
    private static void runColoured(ServerLevel level, List<? extends ParRuntime.Batch> batches, int size) {
        // Colour index = (rx & 1) | ((rz & 1) << 1). For example, rx 3 and rz -2 give 1 | 0 = 1,
        // and rx -1 gives x parity 1, since & works on two's complement. Phases run for colours 0
        // to 3 in that order, and empty colours are skipped.
        @SuppressWarnings("unchecked") List<ParRuntime.Batch>[] byColour = new List[4];
        for (int i = 0; i < 4; i++) byColour[i] = new ArrayList<>();
        for (ParRuntime.Batch b : batches)
            byColour[(b.rx() & 1) | ((b.rz() & 1) << 1)].add(b);
        for (List<ParRuntime.Batch> l : byColour) if (!l.isEmpty()) ParRuntime.runPhase(level, l, size);
    }
}
