/*
 * Declares the tracking and network-tuning options as static settings, created when the class is
 * first initialised. They fall into four groups: far-entity dots, distance-based update rates,
 * packing of movement packets and zlib tuning. Each group has an enabled flag, read through on(),
 * plus numeric values read through getInt; ZlibTuner is the reader of the zlib group. Two helpers
 * build on these values: interceptBroadcast tells whether broadcast deferral is needed at all, and
 * intervalForHz turns a rate in hertz into a tick interval.
 */
package com.dralevio.tnnet.track;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;

/** TnNet network-optimisation settings.
 *  <p>Each effect has its own {@code .enabled} flag and its own values. */
public final class TrackSettings {

    /**
     * There are no instances; every setting is a static field registered during class
     * initialisation.
     */
    private TrackSettings() {}

    // ─────────────────────────────── Far-entity tracker ───────────────────────────────
    public static final TnSetting FAR_ON      = TnSettings.flag("track.far.enabled",   "Дальний трекер: лёгкие точки техники и ракет за пределами обычного трекинга", true);
    public static final TnSetting FAR_RANGE   = TnSettings.register("track.far.range", "Дальний трекер: дальность, блоков (по горизонтали)", 256.0, 4096.0, 2000.0, 50.0);
    /**
     * This value does double duty per its description: it is the per-player dot packet rate and
     * also the dot rate at the near edge, while FAR_HZ_MIN gives the rate at full range.
     */
    public static final TnSetting FAR_HZ_MAX  = TnSettings.register("track.far.hz.max",     "Дальний трекер: пакетов точек игроку в секунду (и частота точек у ближней границы)", 1.0, 10.0, 4.0, 1.0);
    public static final TnSetting FAR_HZ_MIN  = TnSettings.register("track.far.hz.min",     "Дальний трекер: частота точек на максимальной дальности, раз/с", 1.0, 10.0, 2.0, 1.0);
    public static final TnSetting FAR_MAX     = TnSettings.register("track.far.max",        "Дальний трекер: максимум точек на игрока (ближние важнее)",     8.0, 1024.0, 40.0, 8.0);
    public static final TnSetting FAR_DELTA   = TnSettings.register("track.far.delta",      "Дальний трекер: не слать точку, если клиентский прогноз ошибается меньше чем на N блоков", 0.0, 16.0, 1.0, 0.5);
    /**
     * Its description asks for fewer than 60 ticks, and every number passed here stays below that.
     */
    public static final TnSetting FAR_REFRESH = TnSettings.register("track.far.refresh",    "Дальний трекер: обновлять даже предсказуемую точку не реже раза в N тиков (меньше 60)", 10.0, 55.0, 40.0, 5.0);
    /**
     * Created with false, so only vehicles and missiles become dots unless this is switched on.
     */
    public static final TnSetting FAR_PLAYERS = TnSettings.flag("track.far.players",        "Дальний трекер: показывать пеших игроков точками (иначе только технику и ракеты)", false);
    public static final TnSetting FAR_RESCAN  = TnSettings.register("track.far.rescan",     "Дальний трекер: пересканировать список сущностей мира раз в N тиков", 1.0, 100.0, 10.0, 1.0);

    // ─────────────────────────────── Per-distance update frequency ───────────────────────────────
    public static final TnSetting RATE_ON        = TnSettings.flag("track.rate.enabled",      "Адаптивная частота обновлений техники/ракет по дистанции", true);
    /**
     * Together with RATE_MID_DIST this splits distance into three bands: near, mid, and beyond
     * mid, each with its own rate.
     */
    public static final TnSetting RATE_NEAR_DIST = TnSettings.register("track.rate.near.dist", "Частота: граница «вблизи», блоков", 16.0, 512.0, 128.0, 16.0);
    public static final TnSetting RATE_MID_DIST  = TnSettings.register("track.rate.mid.dist",  "Частота: граница «средняя дистанция», блоков", 64.0, 2000.0, 500.0, 50.0);
    /**
     * Through intervalForHz, the rates 20, 10 and 4 become intervals of 1, 2 and 5 ticks.
     */
    public static final TnSetting RATE_NEAR_HZ   = TnSettings.register("track.rate.near.hz",   "Частота вблизи, раз/с", 1.0, 20.0, 20.0, 1.0);
    public static final TnSetting RATE_MID_HZ    = TnSettings.register("track.rate.mid.hz",    "Частота на средней дистанции, раз/с", 1.0, 20.0, 10.0, 1.0);
    public static final TnSetting RATE_FAR_HZ    = TnSettings.register("track.rate.far.hz",    "Частота дальше средней дистанции, раз/с (2–5)", 1.0, 20.0, 4.0, 1.0);
    /**
     * Per its description, the 20-per-second near rate only works if positions are computed every
     * tick.
     */
    public static final TnSetting RATE_BOOST     = TnSettings.flag("track.rate.boost", "Частота: техника/ракеты считают позицию каждый тик (нужно для 20/с вблизи)", true);
    public static final TnSetting RATE_PLAYERS   = TnSettings.flag("track.rate.players",  "Частота: прореживать по дистанции и пакеты движения игроков", true);

    // ─────────────────────────────── Position-update packing ───────────────────────────────
    public static final TnSetting BATCH_ON  = TnSettings.flag("track.batch.enabled", "Склейка мелких пакетов движения техники в один пакет за тик", true);
    /**
     * Even with this on, a player's own position corrections stay out of the shared packet.
     */
    public static final TnSetting BATCH_PLAYERS = TnSettings.flag("track.batch.players",
            "Склейка: включать движения других игроков в общий пакет (не собственные коррекции позиции)", false);
    public static final TnSetting BATCH_MAX = TnSettings.register("track.batch.max", "Склейка: максимум записей в одном пакете", 16.0, 2048.0, 512.0, 16.0);
    /**
     * Groups below this record count go out as ordinary packets, not as one packed packet.
     */
    public static final TnSetting BATCH_MIN_RECORDS =
            TnSettings.register("track.batch.min_records", "Склейка: минимум записей, меньшие группы идут обычными пакетами", 2.0, 64.0, 4.0, 1.0);
    /**
     * The byte minimum is measured before compression, and its description says the real zlib
     * threshold is also taken into account.
     */
    public static final TnSetting BATCH_MIN_BYTES =
            TnSettings.register("track.batch.min_bytes", "Склейка: минимум байт до сжатия (также учитывается реальный порог zlib)", 0.0, 4096.0, 128.0, 16.0);

    // ─────────────────────────────── zlib tuning (CompressionEncoder) ───────────────────────────────
    public static final TnSetting ZLIB_ON       = TnSettings.flag("track.zlib.enabled",   "Свой порог и уровень zlib для исходящих пакетов (иначе как в server.properties)", true);
    public static final TnSetting ZLIB_THRESHOLD = TnSettings.register("track.zlib.threshold", "zlib: сжимать пакеты от N байт", 0.0, 1024.0, 128.0, 16.0);
    /**
     * Passed straight to Deflater.setLevel by ZlibTuner.
     */
    public static final TnSetting ZLIB_LEVEL     = TnSettings.register("track.zlib.level",     "zlib: уровень сжатия (1 быстро … 9 сильно)", 1.0, 9.0, 4.0, 1.0);

    /** True when any packet-level interception (broadcast deferral) is needed. */
    public static boolean interceptBroadcast() { return RATE_ON.on() || BATCH_ON.on(); }

    /** Broadcast interval (ticks) for a target rate (Hz); ≥20 → every tick, ≤0.05 → 400 ticks. */
    public static int intervalForHz(double hz) {
        // A rate at or above 20 Hz cannot be sent more often than once per tick.
        if (hz >= 20.0) return 1;
        // This also keeps zero and negative rates away from the division below.
        if (hz <= 0.05) return 400;
        // Example: 4 Hz gives 20/4 = 5 ticks, 3 Hz gives 6.67, rounded to 7, and 0.1 Hz gives 200.
        // NaN fails both checks above, rounds to 0 and is lifted to 1 by Math.max.
        return Math.max(1, (int) Math.round(20.0 / hz));
    }
}
