/*
 * Caches per-level results of a compute function by key, one window per create call. Callers claim
 * keys during a tick through get or want. runAll then takes those claims for a level, computes
 * them in one read phase, through ParRuntime or sequentially on the caller, and publishes them for
 * get to read until the next runAll. State in wanted and ready is keyed by level and lasts exactly
 * one cycle, while the static counters are shared by all windows.
 */
package com.dralevio.tnnet.tick;

import com.dralevio.tnnet.tick.par.ParRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import net.minecraft.server.level.ServerLevel;

/**
 * Предвычисление результатов по ключам: ключи, заявленные в мире, считаются в общей фазе чтения
 * (через ParRuntime или в основном потоке), результаты доступны через get до следующего запуска.
 */
public final class TnPrefetch<K, R> {
    /**
     * The registry of every window; it is only added to, and the copy-on-write list lets runAll
     * iterate over a snapshot while create appends.
     */
    private static final List<TnPrefetch<?, ?>> ALL = new CopyOnWriteArrayList<>();
    public static final AtomicLong HITS = new AtomicLong();
    public static final AtomicLong MISSES = new AtomicLong();
    public static final AtomicLong COMPUTED = new AtomicLong();
    public static final AtomicLong PHASE_NANOS = new AtomicLong();

    public final String id;
    private final BiFunction<ServerLevel, K, R> compute;
    private final Map<ServerLevel, Set<K>> wanted = new HashMap<>();
    private final Map<ServerLevel, Map<K, R>> ready = new HashMap<>();

    private TnPrefetch(String id, BiFunction<ServerLevel, K, R> compute) {
        this.id = id;
        this.compute = compute;
    }

    /** Создаёт окно; добавляет его в общий реестр автоматически. */
    public static <K, R> TnPrefetch<K, R> create(String id, BiFunction<ServerLevel, K, R> compute) {
        TnPrefetch<K, R> p = new TnPrefetch<>(id, compute);
        ALL.add(p);
        return p;
    }

    /** Заявляет ключ на следующий запуск; готовый результат возвращается сразу, иначе считается синхронно. */
    public R get(ServerLevel level, K key) {
        // With prefetch off, nothing is recorded and every call computes directly.
        if (!TickSettings.SCHED_PREFETCH.on()) return compute.apply(level, key);
        want(level, key);
        Map<K, R> m = ready.get(level);
        // Uses containsKey so that a stored null result still counts as a hit. A key that failed
        // in the last phase is absent, so it falls through to a miss and is computed here.
        if (m != null && m.containsKey(key)) {
            HITS.incrementAndGet();
            return m.get(key);
        }
        MISSES.incrementAndGet();
        return compute.apply(level, key);
    }

    /** Только заявить ключ на подготовку (без ответа). */
    public void want(ServerLevel level, K key) {
        if (!TickSettings.SCHED_PREFETCH.on()) return;
        wanted.computeIfAbsent(level, k -> new LinkedHashSet<>()).add(key);
    }

    /** Считает все заявленные ключи всех окон одной фазой чтения и публикует результаты. */
    public static void runAll(ServerLevel level) {
        if (ALL.isEmpty()) return;
        boolean on = TickSettings.SCHED_PREFETCH.on();
        List<Runnable> jobs = new ArrayList<>();
        List<Runnable> publish = new ArrayList<>();
        for (TnPrefetch<?, ?> p : ALL) p.collect(level, on, jobs, publish);
        // Returns before timing when no window has claimed keys; collect has already cleared the
        // old results by this point.
        if (jobs.isEmpty()) return;
        long t0 = System.nanoTime();
        // If ParRuntime does not take the phase, the jobs run one after another on this thread.
        // Publishing happens only after every job has finished.
        if (!ParRuntime.runReadPhase(level, jobs)) {
            for (Runnable r : jobs) r.run();
        }
        for (Runnable r : publish) r.run();
        PHASE_NANOS.addAndGet(System.nanoTime() - t0);
    }

    @SuppressWarnings("unchecked")
    private void collect(ServerLevel level, boolean on, List<Runnable> jobs, List<Runnable> publish) {
        // Both maps are emptied for this level on every run, even when the flag is off. Results
        // therefore never outlive one cycle, and turning prefetch off drops any cached values.
        Set<K> keys = wanted.remove(level);
        ready.remove(level);
        if (!on || keys == null || keys.isEmpty()) return;
        // Copies the claimed keys into a list in insertion order, and each job writes only its own
        // index of res and ok. No job shares a slot with another, and no job touches the maps.
        List<K> list = new ArrayList<>(keys);
        Object[] res = new Object[list.size()];
        boolean[] ok = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            jobs.add(() -> {
                try {
                    res[idx] = compute.apply(level, list.get(idx));
                    ok[idx] = true;
                } catch (Throwable t) {
                    ok[idx] = false; // ошибка поиска не роняет пул; main посчитает сам
                }
            });
        }
        publish.add(() -> {
            Map<K, R> m = new HashMap<>();
            // Example: keys A, B, C where B throws gives ok = [true, false, true], so ready holds
            // A and C and COMPUTED grows by 2.
            for (int i = 0; i < list.size(); i++) if (ok[i]) m.put(list.get(i), (R) res[i]);
            COMPUTED.addAndGet(m.size());
            ready.put(level, m);
        });
    }

    /**
     * Removes one level's pending claims and cached results from every window.
     */
    static void forgetLevel(ServerLevel level) {
        for (TnPrefetch<?, ?> p : ALL) {
            p.wanted.remove(level);
            p.ready.remove(level);
        }
    }
}
