/*
 * Calls an optional retirement hook, a public no-argument boolean method, on one known projectile
 * class, found by reflection. expire looks up the method once per class and caches it, found or
 * absent, in a synchronized map. After that it invokes the method and counts calls, retirements
 * and failures. Any failure during a call caches the class as absent, so the hook is never called
 * again for that class.
 */
package com.dralevio.tnnet.aa;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;

/**
 * Reflective bridge to an optional projectile-retirement hook on one known missile class.
 * Reflection touches only that class, so there is no hard classpath dependency on it, and a
 * failing hook is disabled for that class without affecting other projectiles.
 */
final class OptionalProjectileExpiry {
    /**
     * Limits how many classes the cache may hold. Once the limit is reached, an uncached class
     * gets no hook and is counted in CACHE_REFUSED.
     */
    private static final int MAX_CLASSES = 64;

    /**
     * An empty Optional means the class was checked and has no usable hook; a missing key means it
     * was never checked.
     */
    private static final Map<Class<?>, Optional<Method>> METHODS = new HashMap<>();

    static final AtomicLong CALLS = new AtomicLong();
    static final AtomicLong RETIRED = new AtomicLong();
    static final AtomicLong ERRORS = new AtomicLong();
    static final AtomicLong CACHE_REFUSED = new AtomicLong();

    private OptionalProjectileExpiry() {
    }

    private static Method method(Class<?> type) {
        // Only the one known class is looked up; the lookup result, found or absent, is cached.
        if (!type.getName().equals("com.example.servearms.MissileEntity")) {
            return null;
        }
        synchronized (METHODS) {
            Optional<Method> known = METHODS.get(type);
            if (known != null) {
                return known.orElse(null);
            }
            // Runs only for a class not yet cached, so classes already known are still answered
            // when the cache is full.
            if (METHODS.size() >= MAX_CLASSES) {
                CACHE_REFUSED.incrementAndGet();
                return null;
            }
            Method hook = null;
            try {
                // getMethod also finds inherited public methods, so the declaring-class check
                // below accepts only a method declared on the known class itself.
                Method found = type.getMethod("tnExpireIfOverdue");
                if (found.getReturnType() == boolean.class && found.getParameterCount() == 0
                        && found.getDeclaringClass().getName().equals("com.example.servearms.MissileEntity")) {
                    hook = found;
                }
            } catch (NoSuchMethodException | SecurityException ignored) {
                // No hook: cached as absent below.
            }
            METHODS.put(type, Optional.ofNullable(hook));
            return hook;
        }
    }

    /**
     * Does nothing for removed entities, on the client side, or for classes without a hook.
     */
    static void expire(Entity entity) {
        if (entity.isRemoved() || entity.level().isClientSide) {
            return;
        }
        Method hook = method(entity.getClass());
        if (hook == null) {
            return;
        }
        try {
            CALLS.incrementAndGet();
            // Only a true result counts as a retirement; false or null counts only as a call.
            if (Boolean.TRUE.equals(hook.invoke(entity))) {
                RETIRED.incrementAndGet();
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // A failing hook is disabled for this class rather than retried.
            ERRORS.incrementAndGet();
            // Replaces any cached method for this class, so later expire calls return before
            // invoking.
            synchronized (METHODS) {
                METHODS.put(entity.getClass(), Optional.empty());
            }
        }
    }
}
