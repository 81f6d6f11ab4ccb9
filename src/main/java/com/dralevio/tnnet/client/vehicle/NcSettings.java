/*
 * Holds the client vehicle and smoothing settings as Key wrappers around TnSetting values, each of
 * which the server may override with a clamped number. Every Key field is built through k, which
 * appends it to ALL in declaration order, so ALL lists every key once the class has loaded; init
 * exists only to force that loading. SettingsSyncPayload reads ALL through all() to snapshot the
 * settings' own values, and passes received pairs to applyOverrides, which clears every override
 * before setting the ones it finds by id. Readers call get, getInt or on, and all three prefer an
 * override when one is present.
 */
package com.dralevio.tnnet.client.vehicle;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Настройки TNNet для сглаживания и управления техникой.
 *
 * <p>Каждое значение — {@link TnSetting}; поверх него сервер может выставить переопределение
 * через {@link SettingsSyncPayload}.</p>
 */
public final class NcSettings {
    private NcSettings() {}

    /** Настройка с необязательным переопределением; {@link #get()} отдаёт переопределение, если оно есть. */
    public static final class Key {
        /** Настройка, значение которой используется, пока переопределения нет. */
        public final TnSetting setting;
        /** {@code NaN} — переопределения нет. */
        private volatile double override = Double.NaN;

        Key(TnSetting s) { this.setting = s; }

        public double get() {
            // The volatile field is read once into a local, so the NaN test and the returned value
            // come from the same write even if another thread changes the override in between.
            double o = override;
            return Double.isNaN(o) ? setting.get() : o;
        }

        /** Значение, округлённое до целого. */
        public int getInt() { return (int) Math.round(get()); }

        /** Логический флаг — всё, что отличается от 0.0. */
        public boolean on() { return get() != 0.0; }

        /**
         * NaN removes the override. Any other value is normalised first: a flag given 5 becomes 1,
         * and SNAP (range 1 to 256) given 300 becomes 256, or given 0.2 becomes 1.
         */
        void setOverride(double v) {
            if (Double.isNaN(v)) {
                override = Double.NaN;
                return;
            }
            // Флаг сводится к 0/1, число зажимается в допустимый диапазон настройки.
            override = setting.isFlag ? (v != 0 ? 1 : 0) : Math.max(setting.min, Math.min(setting.max, v));
        }
    }

    /**
     * Must be declared above the Key fields, because static fields initialise in textual order and
     * k would otherwise add to a null list during class initialisation.
     */
    private static final List<Key> ALL = new ArrayList<>();

    /**
     * Every Key field is created through this helper, so the order of these calls fixes the order
     * of ALL and therefore of the pairs that current() sends.
     */
    private static Key k(TnSetting s) {
        Key key = new Key(s);
        ALL.add(key);
        return key;
    }

    // ── Интерполяция удалённых сущностей ────────────────────────────────────────────────────
    public static final Key SMOOTH = k(TnSettings.flag("client.smooth.enabled",
            "Сглаживание техники и ракет на клиенте (интерполяция + экстраполяция)", true));
    public static final Key FAR_POINTS = k(TnSettings.flag("client.far.points",
            "Показывать дальнюю технику и ракеты лёгкими точками на экране", true));
    public static final Key DELAY_MIN = k(TnSettings.register("client.smooth.delay_min",
            "Сглаживание: минимальная задержка интерполяции, тиков", 0.0, 10.0, 2.0, 0.5));
    public static final Key DELAY_MAX = k(TnSettings.register("client.smooth.delay_max",
            "Сглаживание: максимальная задержка интерполяции, тиков", 1.0, 20.0, 12.0, 0.5));
    public static final Key EXTRAP_MAX = k(TnSettings.register("client.smooth.extrap_max",
            "Сглаживание: экстраполяция по скорости не дольше, тиков", 0.0, 40.0, 10.0, 1.0));
    public static final Key ACCEL = k(TnSettings.flag("client.smooth.accel",
            "Сглаживание: учитывать ускорение при экстраполяции", true));
    public static final Key CORRECTION = k(TnSettings.register("client.smooth.correction",
            "Сглаживание: время плавной коррекции ошибки, тиков", 0.0, 20.0, 4.0, 0.5));
    public static final Key SNAP = k(TnSettings.register("client.smooth.snap",
            "Сглаживание: ошибка больше N блоков = мгновенный перенос", 1.0, 256.0, 16.0, 1.0));

    /** Сглаживание своей техники при серверной модели: задержка в тиках. */
    public static final Key OWN_DELAY = k(TnSettings.register("client.smooth.own_delay",
            "Сглаживание своей техники (серверная модель): задержка, тиков", 0.0, 5.0, 0.0, 0.5));

    // ── Управление техникой (модель на сервере) ─────────────────────────────────────────────
    public static final Key SERVER_AUTH = k(TnSettings.flag("client.vehicle.server_auth",
            "Техника: движение полностью на сервере (клиент шлёт только ввод)", true));
    /** Отдельный флаг серверного движения для serveflight-техники; по умолчанию выключен. */
    public static final Key FLIGHT_AUTH = k(TnSettings.flag("client.vehicle.flight_auth",
            "Техника serveflight (самолёты, вертолёты, наземная, катера): движение на сервере", false));
    public static final Key INPUT_RATE = k(TnSettings.register("client.vehicle.input_rate",
            "Техника: максимум пакетов ввода в секунду от игрока", 10.0, 100.0, 40.0, 5.0));
    /**
     * TnVehicles.input reads this through getInt, so an override of 7.5 counts as 8 ticks.
     */
    public static final Key INPUT_STALE = k(TnSettings.register("client.vehicle.input_stale",
            "Техника: ввод устаревает через N тиков (тогда ввод = 0)", 2.0, 40.0, 8.0, 1.0));
    public static final Key STATE_INTERVAL = k(TnSettings.register("client.vehicle.state_interval",
            "Техника: пакет состояния водителю раз в N тиков", 1.0, 10.0, 1.0, 1.0));
    public static final Key INPUT_RANGE = k(TnSettings.register("client.vehicle.input_range",
            "Техника: ввод принимается, если игрок ближе N блоков к машине", 4.0, 64.0, 16.0, 1.0));

    // ── Визуальное упреждение ввода ─────────────────────────────────────────────────────────
    /** Визуальное упреждение: кабина/камера сразу отклоняются по вводу, не дожидаясь сервера. */
    public static final Key VISUAL = k(TnSettings.flag("client.input.enabled",
            "Высокий пинг: кабина/камера сразу реагируют на ввод (визуальное упреждение)", true));
    public static final Key VIS_MAX = k(TnSettings.register("client.input.max_offset",
            "Упреждение ввода: максимум отклонения от сервера, градусов", 0.0, 90.0, 30.0, 1.0));
    public static final Key VIS_PITCH = k(TnSettings.register("client.input.pitch_rate",
            "Упреждение ввода (по умолчанию): тангаж, градусов за тик при полном вводе",
            0.0, 20.0, 3.0, 0.25));
    public static final Key VIS_YAW = k(TnSettings.register("client.input.yaw_rate",
            "Упреждение ввода (по умолчанию): рысканье, градусов за тик при полном вводе",
            0.0, 20.0, 3.0, 0.25));
    public static final Key VIS_ROLL = k(TnSettings.register("client.input.roll_max",
            "Упреждение ввода (по умолчанию): крен при полном вводе, градусов",
            0.0, 90.0, 60.0, 1.0));

    /**
     * Returns a read-only view of ALL rather than a copy; SettingsSyncPayload.current indexes it
     * to pair each id with its own value.
     */
    public static List<Key> all() { return Collections.unmodifiableList(ALL); }

    /** Пустой метод: вызов загружает класс и тем самым регистрирует все настройки. */
    public static void init() {}

    /**
     * Переопределения от сервера: id настройки → значение. Вызывается из
     * {@link SettingsSyncPayload#apply}. Ключи, отсутствующие в {@code ids}, получают {@code NaN}
     * и возвращаются к собственному значению.
     */
    static void applyOverrides(List<String> ids, double[] values) {
        // Сначала всё сбросить, потом выставить то, что пришло.
        for (Key k : ALL) k.setOverride(Double.NaN);
        // Pairs beyond the shorter of ids and values are ignored. An id that matches no key is
        // skipped, and when an id repeats, the later value stays because each match overwrites the
        // one before.
        for (int i = 0; i < ids.size() && i < values.length; i++) {
            String id = ids.get(i);
            for (Key k : ALL) {
                // Each received id is looked up with a linear scan of ALL, which stops at the
                // first key with that id.
                if (k.setting.id.equals(id)) { k.setOverride(values[i]); break; }
            }
        }
    }

    /** Снять все переопределения. */
    public static void clearOverrides() {
        // Performs the same reset as the first loop of applyOverrides, which leaves every Key on
        // its own setting's value.
        for (Key k : ALL) k.setOverride(Double.NaN);
    }
}
