/*
 * The public client API for vehicle mods. It sends vehicle input through VisualInput, registers
 * input predictors per class and extra smoothed entity types, and exposes the visual roll, the
 * visual offset and the authority check. Predictors are stored by exact class, and predictor()
 * finds them by walking up the entity's class hierarchy.
 */
package com.dralevio.tnnet.client.side;

import com.dralevio.tnnet.client.vehicle.TnVehicleInput;
import com.dralevio.tnnet.client.vehicle.TnVehicles;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Публичное клиентское API сглаживания и визуального ввода техники. */
public final class TnClientVehicles {

    private TnClientVehicles() {}

    /** Предсказатели по классу техники. */
    static final Map<Class<?>, InputPredictor> PREDICTORS = new ConcurrentHashMap<>();

    /** Отправляет ввод техники через {@link VisualInput}, без точки прицеливания. */
    public static int sendInput(Entity vehicle, float pitch, float roll, float yaw, float throttle, int buttons) {
        // This overload passes the aim flag as false with zero angles. The int result comes back
        // unchanged from VisualInput.send.
        return VisualInput.send(vehicle, pitch, roll, yaw, throttle, buttons, false, 0, 0);
    }

    /** Отправляет ввод техники через {@link VisualInput} вместе с направлением прицеливания. */
    public static int sendInput(Entity vehicle, float pitch, float roll, float yaw, float throttle,
                                int buttons, float aimYaw, float aimPitch) {
        return VisualInput.send(vehicle, pitch, roll, yaw, throttle, buttons, true, aimYaw, aimPitch);
    }

    /** Предсказатель для класса (+ все подклассы). Поиск по getClass и его суперклассам. */
    public static void registerPredictor(Class<? extends Entity> cls, InputPredictor p) {
        // Registering a second predictor for the same class replaces the first one.
        PREDICTORS.put(cls, p);
    }

    /** Добавляет тип сущности в охват сглаживания. */
    public static void registerSmoothed(EntityType<?> type) {
        SmoothingScope.REGISTERED.add(type);
    }

    /** Визуальный крен техники (см. {@code VisualInput}). */
    public static float visualRoll(Entity vehicle) {
        return VisualInput.visualRoll(vehicle);
    }

    /** Визуальное смещение сглаженной техники (см. {@code VisualInput}). */
    public static float[] visualOffset(Entity vehicle) {
        return VisualInput.offset(vehicle);
    }

    /** {@code true}, если движением этой сущности владеет сервер. */
    public static boolean isServerAuthoritative(Entity e) {
        return TnVehicles.isServerAuthoritative(e);
    }

    /** Предсказатель для сущности (по иерархии классов); {@code null} — не зарегистрирован. */
    static InputPredictor predictor(Entity e) {
        // The nearest registered class wins. Example: with predictors for A and B, where B extends
        // A, an entity of class C extending B gets B's predictor. Interfaces are never searched.
        for (Class<?> c = e.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            InputPredictor p = PREDICTORS.get(c);
            if (p != null) return p;
        }
        return null;
    }

    static void defaultPredict(Entity vehicle, TnVehicleInput in, float[] out,
                               float yawRate, float pitchRate, float rollMax) {
        // Each axis is simply scaled. Example: an input yaw of 0.5 with yawRate 4 gives out[0] =
        // 2.0. Pitch goes to out[1] and roll to out[2], as InputPredictor expects.
        out[0] = in.yaw() * yawRate;
        out[1] = in.pitch() * pitchRate;
        out[2] = in.roll() * rollMax;
    }
}
