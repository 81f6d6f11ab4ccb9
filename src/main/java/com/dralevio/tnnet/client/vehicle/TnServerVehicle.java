/*
 * Lets an entity class opt into server-side input handling; TnVehicles.isServerAuthoritative
 * checks for this interface and combines tnServerAuthoritative with the SERVER_AUTH setting.
 */
package com.dralevio.tnnet.client.vehicle;

import net.minecraft.server.level.ServerPlayer;

/**
 * Техника, которая принимает на сервере ввод пассажира напрямую.
 */
public interface TnServerVehicle {

    /** Пришёл ввод от игрока. По умолчанию ничего не делает. */
    default void tnOnInput(ServerPlayer player, TnVehicleInput input) {}

    /** Проверка перед применением ввода. По умолчанию достаточно того, что игрок
     *  едет на этой сущности. */
    default boolean tnAcceptsInput(ServerPlayer player) {
        // This is an identity comparison, so only a player riding this exact entity passes.
        return player.getVehicle() == this;
    }

    /** {@code true} — движение этой техники моделируется на сервере. */
    default boolean tnServerAuthoritative() { return true; }

    /** Текущий крен; по умолчанию 0. */
    default float tnRoll() { return 0f; }
}
