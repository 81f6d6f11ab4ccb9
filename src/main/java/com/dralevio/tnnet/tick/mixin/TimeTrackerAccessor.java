/*
 * Reads NeoForge's TimeTracker enabled flag, which is not otherwise accessible, so callers can
 * check whether timings are on.
 */
package com.dralevio.tnnet.tick.mixin;

import net.neoforged.neoforge.server.timings.TimeTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * {@link net.neoforged.neoforge.server.timings.TimeTracker#enabled} — exposes NeoForge's timings
 * enabled flag.
 */
@Mixin(TimeTracker.class)
public interface TimeTrackerAccessor {

    /**
     * remap = false keeps the field name as written, because TimeTracker is a NeoForge class
     * rather than a mapped Minecraft one.
     */
    @Accessor(value = "enabled", remap = false)
    boolean tnnet$enabled();
}
