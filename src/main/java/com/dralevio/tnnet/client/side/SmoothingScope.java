/*
 * Decides which entities are handed to client-side smoothing. Entity types registered through the
 * API are always included. Otherwise the result depends on the entity's class, cached per class,
 * and for non-living entities also on a data tag.
 */
package com.dralevio.tnnet.client.side;

import com.dralevio.tnnet.client.vehicle.TnServerVehicle;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Охват сглаживания: какие сущности интерполируются на клиенте. */
public final class SmoothingScope {

    private SmoothingScope() {}

    /** Тег охвата: типы сущностей можно добавить через data-тег. */
    public static final TagKey<EntityType<?>> TAG =
            TagKey.create(Registries.ENTITY_TYPE,
                    ResourceLocation.fromNamespaceAndPath("tnnet", "smoothed"));

    /** {@link com.dralevio.tnnet.client.side.TnClientVehicles#registerSmoothed}. */
    static final Set<EntityType<?>> REGISTERED = ConcurrentHashMap.newKeySet();

    /** Проверка по классу кэшируется. */
    private static final ClassValue<Boolean> BY_CLASS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // This check comes before the LivingEntity one, so a living class that implements
            // TnServerVehicle is still included.
            if (TnServerVehicle.class.isAssignableFrom(type)) return true;
            // Живые сущности по классу не попадают.
            if (LivingEntity.class.isAssignableFrom(type)) return false;
            // Классы сторонних модов сверяются по имени, без зависимости при компиляции.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                if (c.getName().equals("com.example.serveflight.entity.VehicleEntity")) return true;
                for (Class<?> i : c.getInterfaces()) {
                    if (i.getName().equals("com.example.servearms.FarTracked")) return true;
                }
            }
            return false;
        }
    };

    public static boolean inScope(Entity e) {
        EntityType<?> t = e.getType();
        // 1) Явный реестр.
        if (REGISTERED.contains(t)) return true;
        // 2) По классу сущности.
        if (BY_CLASS.get(e.getClass())) return true;
        // 3) Неживые сущности — по тегу.
        return !(e instanceof LivingEntity) && t.is(TAG);
    }
}
