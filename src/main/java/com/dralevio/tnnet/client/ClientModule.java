/*
 * Sets up the vehicle and smoothing feature on both sides. It loads the settings and makes any
 * setting change rebroadcast to clients through VehicleServer. It registers the input payload (to
 * the server) and the state and settings payloads (to clients), then adds the server-side entity
 * tick, login and logout listeners on the game bus. Client-only hooks are installed last, and only
 * when the given dist is a client. The client handlers reach ClientSide only after a runtime dist
 * check, so a dedicated server never calls into client classes.
 */
package com.dralevio.tnnet.client;

import com.dralevio.tnnet.api.TnModule;
import com.dralevio.tnnet.api.TnPayloads;
import com.dralevio.tnnet.client.side.ClientSide;
import com.dralevio.tnnet.client.vehicle.NcSettings;
import com.dralevio.tnnet.client.vehicle.SettingsSyncPayload;
import com.dralevio.tnnet.client.vehicle.VehicleInputPayload;
import com.dralevio.tnnet.client.vehicle.VehicleServer;
import com.dralevio.tnnet.client.vehicle.VehicleStatePayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * «Сглаживание на клиенте и техника»: настройки, пакеты ввода/состояния/настроек техники
 * и клиентское сглаживание. Модуль с id {@code client}.
 */
public final class ClientModule implements TnModule {
    @Override public String id() { return "client"; }
    @Override public String titleRu() { return "Сглаживание на клиенте и техника"; }

    @Override
    public void init(IEventBus modBus, Dist dist) {
        // Настройки: любое изменение рассылается клиентам.
        NcSettings.init();
        // NcSettings.init is called before the keys are iterated, and every key gets its own
        // change listener. Changing any one setting therefore resends the settings to all clients.
        for (NcSettings.Key k : NcSettings.all()) {
            k.setting.onChange(v -> VehicleServer.broadcastSettings());
        }

        // Пакеты ввода/состояния/настроек и серверные обработчики.
        TnPayloads.toServer(VehicleInputPayload.TYPE, VehicleInputPayload.CODEC, VehicleServer::onInput);
        // The handler is registered on both sides, but its body runs only on a client. On a
        // dedicated server an incoming state payload is simply ignored.
        TnPayloads.toClient(VehicleStatePayload.TYPE, VehicleStatePayload.CODEC, (p, ctx) -> {
            if (FMLEnvironment.dist.isClient()) ClientSide.onState(p, ctx);
        });
        TnPayloads.toClient(SettingsSyncPayload.TYPE, SettingsSyncPayload.CODEC, (p, ctx) -> {
            if (FMLEnvironment.dist.isClient()) ClientSide.onSettings(p, ctx);
        });
        // These three listeners go on NeoForge.EVENT_BUS whatever the dist is, so VehicleServer
        // sees every entity tick and every player login and logout.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityTickEvent.Post.class, VehicleServer::onEntityTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedInEvent.class, VehicleServer::onLogin);
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedOutEvent.class, VehicleServer::onLogout);

        if (dist.isClient()) ClientSide.init(modBus);
    }
}
