/*
 * Keeps one value in a volatile field. Registry code in this package writes it through setRaw,
 * which clamps first and notifies listeners only on a real change. Readers take it as a double, a
 * rounded int or long, or a boolean. Range, default, step and flag kind are fixed at construction.
 */
package com.dralevio.tnnet.api;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One registered configuration value: either a number in [min;max] or an on/off flag.
 * <p>Modules create them via {@link TnSettings#register}/{@link TnSettings#flag} at init,
 * then read them cheaply ({@link #get()} is a single volatile double read).
 */
public final class TnSetting {
    public final String id;
    public final String titleRu;
    public final double min, max, def, step;
    public final boolean isFlag;
    private volatile double value;
    private final List<Consumer<TnSetting>> listeners = new CopyOnWriteArrayList<>();

    TnSetting(String id, String titleRu, double min, double max, double def, double step, boolean isFlag) {
        this.id = id;
        this.titleRu = titleRu;
        this.min = min;
        this.max = max;
        this.def = def;
        this.step = step;
        this.isFlag = isFlag;
        this.value = def;
    }

    public double get() {
        return value;
    }

    public int getInt() {
        return (int) Math.round(value);
    }

    public long getLong() {
        return Math.round(value);
    }

    public boolean on() {
        return value != 0.0;
    }

    /** Listener fires only when the value actually changes. */
    public TnSetting onChange(Consumer<TnSetting> listener) {
        listeners.add(listener);
        return this;
    }

    /** Clamp to range, snap flags to {0,1}, NaN → default. */
    double clamp(double v) {
        if (isFlag) return v != 0 ? 1 : 0;
        // NaN is checked before the min/max step because Math.min and Math.max return NaN for NaN
        // input. A flag never reaches this line, and the flag branch above maps NaN to 1.
        if (Double.isNaN(v)) return def;
        return Math.max(min, Math.min(max, v));
    }

    /** Returns true if the value changed (after clamping). Not persisted — use TnSettings.set for that. */
    boolean setRaw(double v) {
        double c = clamp(v);
        // Example: for a 1..4 setting currently at 4, setRaw(9) clamps to 4, which equals the
        // current value, so no listener runs.
        if (c == value) return false;
        // The value is assigned before listeners run, so they see it through get(). A listener
        // that throws is logged, and the remaining listeners still run.
        value = c;
        for (Consumer<TnSetting> l : listeners) {
            try {
                l.accept(this);
            } catch (Throwable t) {
                TnLog.LOG.error("Setting listener failed for {}", id, t);
            }
        }
        return true;
    }

    /** Human-readable current value for menus/commands. */
    public String format() {
        if (isFlag) return on() ? "ВКЛ" : "ВЫКЛ";
        // Example: a step-1 setting at 3.0 prints 3. With a smaller step, %.3f turns 0.25 into
        // 0.250, then 0.25 after trailing zeros are stripped; 2.0 goes 2.000, then 2., then 2.
        if (step >= 1 && Math.rint(value) == value) return Long.toString((long) value);
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
