/*
 * Declares the settings of the aa module as static fields in two groups, lagcomp and chunks. Each
 * field initialiser registers one entry in TnSettings under a dotted key, with a description.
 * Flags take a boolean, and numeric entries take four numbers whose meaning is defined by
 * TnSettings.register. Because registration happens during class initialisation, AaModule calls
 * the empty init() first, before any of its listeners read these values.
 */
package com.dralevio.tnnet.aa;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;

/** Настройки модуля aa в реестре TnSettings. */
public final class AaConfig {
    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private AaConfig() {}
    /**
     * Java runs static initialisers in source order, so the entries reach TnSettings in the order
     * they are declared here.
     */
    public static final TnSetting LC_ON = TnSettings.flag("aa.lagcomp.enabled",
            "ПВО: компенсация лага (откат цели на момент выстрела)", true);
    /**
     * Read with getInt() both on the admin page and when building its summary line, next to
     * LC_INTERP_MS.
     */
    public static final TnSetting LC_MAX_MS = TnSettings.register("aa.lagcomp.max_ms",
            "ПВО: максимальный откат по времени, мс", 0, 1000, 300, 10);
    public static final TnSetting LC_INTERP_MS = TnSettings.register("aa.lagcomp.interp_ms",
            "ПВО: задержка интерполяции клиента, добавляемая к пингу, мс", 0, 500, 100, 10);
    public static final TnSetting LC_ORDNANCE = TnSettings.flag("aa.lagcomp.ordnance",
            "ПВО: считать воздушными целями и ракеты/НАР (кроме тега air_targets)", true);

    /**
     * Queried through on() on the admin page to show whether chunk preloading is on or off.
     */
    public static final TnSetting CH_ON = TnSettings.flag("aa.chunks.enabled",
            "Предзагрузка чанков по курсу самолётов и ракет", true);
    public static final TnSetting CH_MIN_SPEED = TnSettings.register("aa.chunks.min_speed",
            "Предзагрузка: минимальная скорость объекта, блоков/тик", 0.2, 10, 1.0, 0.1);
    public static final TnSetting CH_LOOKAHEAD = TnSettings.register("aa.chunks.lookahead_ticks",
            "Предзагрузка: на сколько тиков вперёд по курсу", 10, 200, 80, 5);
    public static final TnSetting CH_MAX_DIST = TnSettings.register("aa.chunks.max_distance",
            "Предзагрузка: максимум блоков вперёд", 32, 1024, 384, 16);
    public static final TnSetting CH_PER_ENTITY = TnSettings.register("aa.chunks.per_entity",
            "Предзагрузка: максимум чанков на один объект", 1, 32, 8, 1);
    /**
     * The admin page shows this value as the limit next to the current ChunkAhead.GLOBAL ticket
     * count, for example "tickets 12/256" with the numbers passed here.
     */
    public static final TnSetting CH_GLOBAL = TnSettings.register("aa.chunks.global",
            "Предзагрузка: максимум чанков на весь сервер", 0, 4096, 256, 16);
    public static final TnSetting CH_NEW_PER_TICK = TnSettings.register("aa.chunks.new_per_tick",
            "Предзагрузка: максимум новых тикетов за тик (на мир)", 1, 128, 16, 1);
    public static final TnSetting CH_INTERVAL = TnSettings.register("aa.chunks.interval",
            "Предзагрузка: пересчёт раз в N тиков", 1, 20, 4, 1);
    public static final TnSetting CH_RADIUS = TnSettings.register("aa.chunks.radius",
            "Предзагрузка: радиус тикета (0 = только загрузка, 2 = сущности тикают)", 0, 2, 0, 1);
    public static final TnSetting CH_SKIP_LOADED = TnSettings.flag("aa.chunks.skip_loaded",
            "Предзагрузка: не ставить тикет на уже загруженные чанки", true);

    /** Пустой: вызов только загружает класс, и поля регистрируются в TnSettings. */
    static void init() {}
}
