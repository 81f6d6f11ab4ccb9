/*
 * Registers two settings read by ChunkAhead.tick: the total area budget for tickets (a radius-2
 * ticket costs 5×5 = 25) and the radius used for a target's current chunk.
 */
package com.dralevio.tnnet.aa;

import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;

final class CurrentLeaseSettings {
private CurrentLeaseSettings(){}

static final TnSetting FULL_FOOTPRINT = TnSettings.register(
        "aa.chunks.full_footprint_budget", "Предзагрузка: отдельный бюджет FULL-площади тикетов (radius2=25)",
        0, 65536, 2048, 1);
static final TnSetting CURRENT_RADIUS = TnSettings.register(
        "aa.chunks.current_radius", "Предзагрузка: current radius2; radius3 halo только после отдельного теста",
        2, 3, 2, 1);

/** Пустой: вызов только загружает класс, и поля регистрируются в TnSettings. */
static void init() {}}
