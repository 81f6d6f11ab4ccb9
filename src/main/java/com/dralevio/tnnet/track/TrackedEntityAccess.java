/*
 * Exposes a tracked entity, its ServerEntity and the live set of connections it is shown to, so
 * tracking code reaches all three through one type.
 */
package com.dralevio.tnnet.track;

import java.util.Set;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

/** Доступ к отслеживаемой сущности, её {@code ServerEntity} и множеству соединений, которым она показана. */
public interface TrackedEntityAccess {
    Entity tnnet$entity();
    ServerEntity tnnet$serverEntity();
    /** Множество соединений, которым сейчас показана сущность. */
    Set<ServerPlayerConnection> tnnet$seenBy();
}
