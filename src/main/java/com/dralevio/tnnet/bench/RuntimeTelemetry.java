/*
 * Holds shared diagnostic state: three duration windows for tick, packet encode and packet decode
 * timings, and a periodic per-thread CPU sampler, all rendered into admin page lines. Callers
 * bracket work with start and finish. sampleThreads keeps its baseline in unsynchronized statics
 * and publishes text through one volatile list, which page reads.
 */
package com.dralevio.tnnet.bench;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.tick.TnScheduler;
import com.dralevio.tnnet.tick.par.ParRuntime;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Diagnostic-only shared counters. */
public final class RuntimeTelemetry {
    public static final TnSetting ENABLED = TnSettings.flag("bench.telemetry.enabled",
            "Диагностика: хвосты тиков и кодирования пакетов", false);
    public static final TnSetting THREADS = TnSettings.flag("bench.telemetry.threads",
            "Диагностика: CPU потоков раз в 5 секунд (если JVM уже включает учёт)", false);
    /**
     * Each window keeps the latest 4096 accepted samples, the figure printed in the page header.
     */
    public static final DurationWindow TICK = new DurationWindow(4096);
    public static final DurationWindow ENCODE = new DurationWindow(4096);
    public static final DurationWindow DECODE = new DurationWindow(4096);

    private static final ThreadMXBean BEAN = ManagementFactory.getThreadMXBean();
    /**
     * Maps each thread id to its cumulative CPU nanoseconds at the last completed sample. Only
     * sampleThreads touches it, along with previousAt and nextAt.
     */
    private static final Map<Long, Long> PREVIOUS_CPU = new HashMap<>();
    // volatile: пишется в server-thread, читается при построении страницы.
    private static volatile List<String> threadLines = List.of("CPU потоков: ещё нет двух замеров");
    private static long previousAt;
    private static long nextAt;

    private RuntimeTelemetry() {}

    /**
     * Returns 0 as a "not timing" marker when diagnostics are off, so finish records nothing for
     * that work.
     */
    public static long start() { return ENABLED.on() ? System.nanoTime() : 0L; }

    public static void finish(DurationWindow window, long started) {
        if (started != 0L) window.record(System.nanoTime() - started);
    }

    /** Runs on the server thread, but samples only every five seconds. */
    public static void sampleThreads() {
        if (!ENABLED.on() || !THREADS.on()) {
            // Сброс, чтобы замер после повторного включения не давал
            // CPU%, усреднённый через всю паузу.
            PREVIOUS_CPU.clear();
            previousAt = 0L;
            nextAt = 0L;
            threadLines = List.of("CPU потоков: диагностика выключена");
            return;
        }
        long now = System.nanoTime();
        // After a reset nextAt is 0, so the first call samples at once; later calls within five
        // seconds return early.
        if (now < nextAt) return;
        nextAt = now + 5_000_000_000L;
        if (!BEAN.isThreadCpuTimeSupported() || !BEAN.isThreadCpuTimeEnabled()) {
            threadLines = List.of("CPU потоков: JVM не предоставляет включённые счётчики");
            return;
        }
        try {
            long[] ids = BEAN.getAllThreadIds();
            ThreadInfo[] infos = BEAN.getThreadInfo(ids);
            Map<Long, Long> current = new HashMap<>();
            record Cpu(String name, double percent) {}
            List<Cpu> values = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                // getThreadInfo gives null and getThreadCpuTime gives -1 for threads that ended
                // after getAllThreadIds, so those threads are skipped.
                if (infos[i] == null) continue;
                long cpu = BEAN.getThreadCpuTime(ids[i]);
                if (cpu < 0) continue;
                current.put(ids[i], cpu);
                Long old = PREVIOUS_CPU.get(ids[i]);
                // A percentage needs a baseline from the previous sample, so threads seen for the
                // first time, and the whole first sample after a reset, add no line. For example,
                // 2.5 s of CPU over a 5 s interval gives 50.0%.
                if (old != null && cpu >= old && previousAt != 0L && now > previousAt) {
                    double percent = 100.0 * (cpu - old) / (now - previousAt);
                    values.add(new Cpu(infos[i].getThreadName(), percent));
                }
            }
            values.sort(Comparator.comparingDouble(Cpu::percent).reversed());
            List<String> lines = new ArrayList<>();
            lines.add("Потоков JVM: " + ids.length + "; CPU % одного логического процессора, интервал 5с");
            // Only the eight busiest threads are listed, while the header counts every thread id.
            for (Cpu cpu : values.subList(0, Math.min(8, values.size()))) {
                lines.add(String.format(Locale.ROOT, "%s: %.1f%%", cpu.name(), cpu.percent()));
            }
            threadLines = List.copyOf(lines);
            // The baseline is replaced rather than merged, so threads that have ended drop out.
            PREVIOUS_CPU.clear();
            PREVIOUS_CPU.putAll(current);
            previousAt = now;
        } catch (SecurityException | UnsupportedOperationException e) {
            threadLines = List.of("CPU потоков: недоступно (" + e.getClass().getSimpleName() + ")");
        }
    }

    public static List<Component> page() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Диагностика: " + (ENABLED.on() ? "ВКЛ" : "ВЫКЛ")
                + "; последние 4096 принятых образцов на метрику; не интервалы сети/RTT"));
        lines.add(Component.literal(format("Server tick, мс", TICK.snapshot())));
        lines.add(Component.literal(format("Packet encode (до zlib), мс", ENCODE.snapshot())));
        lines.add(Component.literal(format("Packet decode (после zlib), мс", DECODE.snapshot())));
        lines.add(Component.literal("Пулы TN настроены: scheduler=" + TnScheduler.poolSize()
                + ", region=" + ParRuntime.poolSize() + "; pending scheduler=" + TnScheduler.pendingCount()
                + "; availableProcessors=" + Runtime.getRuntime().availableProcessors()));
        lines.add(Component.literal("Это не число физических ядер и не общий лимит worker-пулов."));
        // These lines are whatever the last sample published, up to five seconds old, or a status
        // message.
        for (String text : threadLines) lines.add(Component.literal(text));
        return lines;
    }

    private static String format(String name, DurationWindow.Summary s) {
        // Converts nanoseconds to milliseconds with three decimals. "accepted" counts every sample
        // ever recorded, while n is capped at the window size.
        return String.format(Locale.ROOT,
                "%s: n=%d p50=%.3f p95=%.3f p99=%.3f max=%.3f; принято=%d пропущено=%d",
                name, s.samples(), s.p50() / 1_000_000.0, s.p95() / 1_000_000.0, s.p99() / 1_000_000.0,
                s.max() / 1_000_000.0, s.accepted(), s.skipped());
    }
}
