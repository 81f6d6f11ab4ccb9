/*
 * Client entry points for the vehicle feature. They install the tick and logout hooks and forward
 * state and settings payloads to SmoothingManager.
 */
package com.dralevio.tnnet.client.side;

import com.dralevio.tnnet.client.vehicle.NcSettings;
import com.dralevio.tnnet.client.vehicle.SettingsSyncPayload;
import com.dralevio.tnnet.client.vehicle.VehicleStatePayload;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientSide {
    private ClientSide() {}

    /** Клиентские хуки: тик сглаживания и уборка при выходе из мира. */
    public static void init(IEventBus modBus) {
        // LOWEST priority makes the smoothing tick run after the other ClientTickEvent.Post
        // listeners, so the positions it writes are the last changes of the tick.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ClientTickEvent.Post.class, e -> SmoothingManager.tick());
        // Logging out drops all tracks, the visual input state and the local setting overrides, so
        // nothing carries over into the next session.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut.class, e -> {
            SmoothingManager.clear();
            VisualInput.clear();
            // локальные оверрайды сбрасываются с сессией
            NcSettings.clearOverrides();
        });
    }

    public static void onState(VehicleStatePayload p, IPayloadContext ctx) {
        SmoothingManager.onState(p);
    }

    public static void onSettings(SettingsSyncPayload p, IPayloadContext ctx) {
        // The new values are applied first, and only then are the tracks cleared. Tracks rebuilt
        // afterwards start with the new parameters.
        p.apply();
        SmoothingManager.clear(); // смена параметров сглаживания — чистый старт
        VisualInput.clear();
    }
}
