/*
 * Keeps one interpolation track per entity id and drives the client-side positions of smoothed
 * entities from it. Points come from two sources: capture, for positions the client already
 * receives, and onState, for server state packets, which carry velocity. The server source takes
 * over for 10 ticks after each packet. Every client tick, tick() refreshes the shared parameters
 * from NcSettings, evaluates each track and writes the result back to the entity and its riders.
 * Tracks are dropped when the level changes, when smoothing is switched off, or when the entity is
 * gone, is a passenger or is controlled locally.
 */
package com.dralevio.tnnet.client.side;

import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.client.smooth.Smoother;
import com.dralevio.tnnet.client.vehicle.NcSettings;
import com.dralevio.tnnet.client.vehicle.TnVehicles;
import com.dralevio.tnnet.client.vehicle.VehicleStatePayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Клиентская интерполяция сглаживаемых сущностей и техники. */
public final class SmoothingManager {

    private SmoothingManager() {}

    /**
     * Holds the per-entity state: the Smoother that stores and evaluates the pushed points, plus
     * the bookkeeping tick() and capture need.
     */
    private static final class Track {
        final Smoother s = new Smoother();
        /** Локальный игрок сидит в этой технике. */
        boolean own;
        // tickCount при прошлом применении; если сущность с тех пор не тикнула, old-позиция
        // сдвигается вручную.
        int lastTickCount = Integer.MIN_VALUE;
        /** Время последнего серверного пакета (та же шкала что {@code now}); {@code -1e9} — ещё не было. */
        double lastState = -1.0e9;
    }

    /**
     * Keyed by entity id, so it only makes sense for one level; tick() clears it whenever the
     * level changes.
     */
    private static final Int2ObjectOpenHashMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();
    /**
     * One parameter object is shared by all tracks and refreshed from NcSettings by syncParams at
     * the start of each applying tick.
     */
    private static final Smoother.Params PARAMS = new Smoother.Params();
    /** Наносекунд в одном тике (20 тиков в секунду). */
    private static final double TICK_NANOS = 50_000_000.0;
    /**
     * Captured when the class initialises; now() counts from here. For example, 125,000,000 ns
     * later now() returns 2.5 ticks.
     */
    private static final long BASE = System.nanoTime();

    /** Монотонное время в тиках, из nanoTime (не останавливается на паузе). */
    static double now() {
        return (System.nanoTime() - BASE) / TICK_NANOS;
    }

    /** Текущее число отслеживаемых сущностей. */
    public static int tracked() {
        return TRACKS.size();
    }

    private static ClientLevel lastLevel;
    private static boolean loggedFirst;

    /**
     * Принимает новую позицию сглаживаемой сущности в трек. {@code true} — позицией распоряжается
     * сглаживание.
     */
    public static boolean capture(Entity e, double x, double y, double z, float yRot, float xRot) {
        // A false result means the caller keeps handling the position itself. Riders are excluded
        // because they follow their vehicle through positionRider.
        if (!NcSettings.SMOOTH.on() || e.isPassenger()) return false;
        if (!SmoothingScope.inScope(e)) return false;
        Track t = track(e);
        // Пока приходят серверные пакеты состояния (последний — меньше 10 тиков назад),
        // эти позиции в трек не идут.
        double now = now();
        // Example: the last state packet arrived at 100.0 and now is 105.0. The gap of 5 is under
        // 10, so the position is claimed but not pushed. The initial lastState of -1e9 makes the
        // gap huge until the first packet arrives.
        if (now - t.lastState < 10.0) return true;
        // Pushed without velocity (false, zeros), unlike server state points.
        t.s.push(PARAMS, now, now, Double.NaN, x, y, z, false, 0, 0, 0, yRot, xRot);
        return true;
    }

    /** Клиент: пришёл {@link VehicleStatePayload} — ack визуального ввода и новая точка трека. */
    static void onState(VehicleStatePayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Packets that arrive with no level loaded, for an unknown entity or for an entity that is
        // not server-authoritative are dropped before the ack.
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(p.entityId());
        if (e == null || !TnVehicles.isServerAuthoritative(e)) return;
        // ack обрабатывается независимо от режима сглаживания.
        VisualInput.onAck(p.entityId(), p.ackSeq());
        if (!NcSettings.SMOOTH.on() || e.isControlledByLocalInstance()) {
            // Без сглаживания — обычная ванильная интерполяция.
            if (!e.isControlledByLocalInstance()) e.lerpTo(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), 3);
            return;
        }
        Track t = track(e);
        // Ownership is recomputed on every packet, so entering a vehicle takes effect on its next
        // state.
        t.own = mc.player != null && e.hasPassenger(mc.player);
        final double now = now();
        // This stamp is what makes capture stop pushing points for the next 10 ticks.
        t.lastState = now;
        t.s.push(PARAMS, now, now, Double.NaN, p.x(), p.y(), p.z(),
                true, p.vx(), p.vy(), p.vz(), p.yaw(), p.pitch());
        // Флаг onGround берётся из серверного состояния.
        e.setOnGround(p.onGround());
    }

    /** Завести трек: начальная точка — текущая позиция сущности тиком раньше. */
    private static Track track(Entity e) {
        // A new track is seeded with the entity's current position one tick in the past. Smoothing
        // therefore starts from where the entity already is instead of from nothing.
        Track t = TRACKS.get(e.getId());
        if (t == null) {
            // Один раз за запуск: в лог идёт тип первой сглаживаемой сущности.
            if (!loggedFirst) {
                loggedFirst = true;
                TnLog.of("client").info(
                        "TN-Net smoothing active (first entity: {})", EntityType.getKey(e.getType()));
            }
            t = new Track();
            TRACKS.put(e.getId(), t);
            double now = now();
            t.s.push(PARAMS, now - 1.0, now - 1.0, Double.NaN, e.getX(), e.getY(), e.getZ(),
                    false, 0, 0, 0, e.getYRot(), e.getXRot());
        }
        return t;
    }

    /**
     * Runs every applying tick, so a setting change affects all tracks from the next tick on.
     */
    private static void syncParams() {
        // Параметры сглаживания берутся из NcSettings.
        PARAMS.baseDelayTicks = NcSettings.DELAY_MIN.get();
        PARAMS.maxDelayTicks = NcSettings.DELAY_MAX.get();
        PARAMS.maxExtrapTicks = NcSettings.EXTRAP_MAX.get();
        PARAMS.correctionTicks = NcSettings.CORRECTION.get();
        PARAMS.snapDistance = NcSettings.SNAP.get();
        PARAMS.useAcceleration = NcSettings.ACCEL.on();
    }

    /** Клиент, каждый тик (конец): визуальный ввод и применение сглаженных позиций. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A level change, including to or from null, drops every track, because the ids belonged
        // to the old level.
        if (level != lastLevel) { TRACKS.clear(); lastLevel = level; }
        // Визуальный ввод тикает всегда, в т.ч. при выключенном сглаживании.
        VisualInput.tick();
        // The early return comes after VisualInput.tick, so visual input keeps running with no
        // level or no tracks.
        if (level == null || TRACKS.isEmpty()) return;
        // Сглаживание выключили — треки больше не нужны.
        if (!NcSettings.SMOOTH.on()) {
            TRACKS.clear();
            return;
        }
        // While paused the tracks are kept but not applied. now() keeps advancing, because it is
        // based on nanoTime.
        if (mc.isPaused()) return;
        syncParams();
        double now = now();
        // The fastutil fastIterator may reuse its entry object, so key and value are read right
        // away; removal goes through it.remove.
        var it = TRACKS.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            var en = it.next();
            Entity e = level.getEntity(en.getIntKey());
            // Пропавшие, сидящие и управляемые локально сущности из трекинга убираются.
            if (e == null || e.isRemoved() || e.isPassenger()
                    || e.isControlledByLocalInstance()) { it.remove(); continue; }
            Track t = en.getValue();
            // Игрок вышел из техники — трек больше не свой.
            if (t.own && (mc.player == null || !e.hasPassenger(mc.player))) t.own = false;
            Smoother s = t.s;
            // Для своей техники задержка — из настройки OWN_DELAY.
            double delay = t.own ? NcSettings.OWN_DELAY.get() : s.delay(PARAMS);
            // If evaluate returns false, the entity is left exactly as it is this tick.
            if (!s.evaluate(PARAMS, now, delay)) continue;
            float pyaw = s.outYaw, ppitch = s.outPitch;
            if (VisualInput.active(e)) {
                pyaw += VisualInput.yawOffset();
                ppitch += VisualInput.pitchOffset();
            }
            // Угол приводится к ближайшему к текущему, без скачков через 360°.
            pyaw = Smoother.continuousAngle(e.getYRot(), pyaw);
            // Example: tickCount is 40 now and was 40 at the last apply. The entity did not tick
            // in between, so its old position and rotation are set from the current ones before
            // the new position is written.
            if (e.tickCount == t.lastTickCount) e.setOldPosAndRot();
            t.lastTickCount = e.tickCount;
            e.setPos(s.outX, s.outY, s.outZ);
            e.setYRot(pyaw);
            e.setXRot(Smoother.continuousAngle(e.getXRot(), ppitch));
            // Riders are moved after the vehicle's own position and rotation are set, so they
            // follow this tick's values.
            for (Entity p : e.getPassengers()) e.positionRider(p); // пассажиры следуют за техникой
        }
    }

    /**
     * Resetting lastLevel makes the next tick treat the current level as new.
     */
    static void clear() {
        TRACKS.clear();
        lastLevel = null;
    }
}
