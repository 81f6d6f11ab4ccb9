/*
 * Declares the switches and numeric limits for the task scheduler ("sched") and for the
 * region-parallel world tick ("par"). Every setting is a static constant registered through
 * TnSettings when the class is first initialized, so nothing exists until something touches this
 * class. The sched group controls worker threads, how long the end of a tick waits for results and
 * how stale a result may be. The par group controls thread count, region size, what kinds of
 * objects may tick in parallel and the safety limits around them.
 */
package com.dralevio.tnnet.tick;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;

/** Настройки планировщика TN (sched) и параллельного тика мира (par). */
public final class TickSettings {
    private TickSettings() {}

    /**
     * Keeps one core free for the main thread, but never drops below one worker: 8 reported
     * processors give 7, while 1 processor gives max(1, 0) = 1. The value is computed once at
     * class initialization and shared by both thread-count settings.
     */
    public static final int DEFAULT_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

    public static final TnSetting SCHED_ENABLED = TnSettings.flag("tick.sched.enabled",
            "Планировщик TN: расчёт ракет/снарядов/радаров/ПВО в рабочих потоках (выкл = всё в основном потоке)", true);
    public static final TnSetting SCHED_THREADS = TnSettings.register("tick.sched.threads",
            "Планировщик TN: число рабочих потоков", 1.0, 64.0, DEFAULT_THREADS, 1.0);
    public static final TnSetting SCHED_WAIT_MS = TnSettings.register("tick.sched.waitMs",
            "Планировщик TN: макс. ожидание результатов в конце тика, мс (дальше — применить в след. тике)", 0.0, 50.0, 15.0, 1.0);
    public static final TnSetting SCHED_MAX_AGE = TnSettings.register("tick.sched.maxAgeTicks",
            "Планировщик TN: результат старше N тиков выбрасывается", 1.0, 100.0, 5.0, 1.0);
    /**
     * When this flag is off, TnPrefetch.get skips its cache and computes on the calling thread,
     * and want records nothing.
     */
    public static final TnSetting SCHED_PREFETCH = TnSettings.flag("tick.sched.prefetch",
            "Планировщик TN: экспериментальный поиск по живому миру (выкл = основной поток)", false);

    /** Параллельный тик мира (экспериментально, по умолч. выкл). */
    public static final TnSetting PAR_ENABLED = TnSettings.flag("tick.par.enabled",
            "Параллельный тик мира по регионам (ЭКСПЕРИМЕНТ, по умолч. выкл)", false);
    /**
     * Shares the same DEFAULT_THREADS value as SCHED_THREADS, so both pools start at the same size
     * until one is changed.
     */
    public static final TnSetting PAR_THREADS = TnSettings.register("tick.par.threads",
            "Параллельный тик: число потоков (ядра - 1)", 1.0, 64.0, DEFAULT_THREADS, 1.0);
    public static final TnSetting PAR_REGION = TnSettings.register("tick.par.regionChunks",
            "Параллельный тик: размер региона, чанков (сторона квадрата)", 2.0, 32.0, 8.0, 1.0);
    public static final TnSetting PAR_MIN = TnSettings.register("tick.par.minWork",
            "Параллельный тик: мин. число объектов в мире, чтобы включать потоки", 0.0, 100000.0, 64.0, 16.0);
    public static final TnSetting PAR_ENTITIES = TnSettings.flag("tick.par.entities",
            "Параллельный тик: сущности из белого списка", true);
    public static final TnSetting PAR_BLOCK_ENTITIES = TnSettings.flag("tick.par.blockEntities",
            "Параллельный тик: блок-сущности из белого списка", true);
    public static final TnSetting PAR_MOBS = TnSettings.flag("tick.par.mobs",
            "Параллельный тик: мирные мобы (группа @mobs белого списка, ЭКСПЕРИМЕНТ)", false);
    /**
     * Gives the number of ticks a region stays sequential after an object crosses a region border.
     */
    public static final TnSetting PAR_TAINT = TnSettings.register("tick.par.taintTicks",
            "Параллельный тик: сколько тиков регион идёт последовательно после выхода за границу", 0.0, 12000.0, 200.0, 20.0);
    public static final TnSetting PAR_FUSE = TnSettings.register("tick.par.fuse",
            "Параллельный тик: авто-выключение, если нарушений границ за минуту больше N (0 = никогда)", 0.0, 100000.0, 500.0, 10.0);
    public static final TnSetting PAR_STRICT = TnSettings.flag("tick.par.strictEvents",
            "Параллельный тик: события NeoForge из потоков выполнять в основном потоке (безопасно, медленнее)", true);
    public static final TnSetting PAR_WATCHDOG = TnSettings.register("tick.par.watchdogSec",
            "Параллельный тик: сторож — фаза дольше N секунд пишет дамп потоков в лог", 5.0, 600.0, 30.0, 5.0);

    /**
     * Calling this empty static method forces the JVM to initialize the class, which runs every
     * static registration above; it has no other effect.
     */
    static void init() { /* тумблеры зарегистрированы статически */ }
}
