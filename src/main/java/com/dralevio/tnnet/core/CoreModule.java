/*
 * The core module ("core"): joins the core parts nothing else calls. init touches the core, handshake
 * and anti-flood settings so they are registered and saved, queues the ping and handshake payloads,
 * adds the handshake configuration task, the /tnnet admin command, binding of metered connections
 * to players at login, and a server tick that sends pings, times out handshakes and, once a
 * second, rolls the traffic rates and runs the anti-flood check.
 */
package com.dralevio.tnnet.core;

import com.dralevio.tnnet.api.TnModule;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;

/** Ядро: учёт трафика, свой пинг, проверка версии при входе, анти-флуд и /tnnet. */
public final class CoreModule implements TnModule {
    /** nanoTime of the last rate roll. */
    private long lastRoll = System.nanoTime();

    @Override public String id() { return "core"; }
    @Override public String titleRu() { return "Ядро: трафик, пинг, проверка версии и анти-флуд"; }

    @Override
    public void init(IEventBus modBus, Dist dist) {
        // Настройки ядра регистрируются сразу, чтобы попасть в файл.
        PingService.ENABLED.get();
        Handshake.ENABLED.get();
        Budget.ENABLED.get();
        // Пакеты ставятся в очередь только во время init.
        PingService.register();
        Handshake.register();
        modBus.addListener(RegisterConfigurationTasksEvent.class, Handshake::onRegisterTasks);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> AdminCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer p) NetMeter.bind(p);
        });
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::onTick);
    }

    private void onTick(ServerTickEvent.Post e) {
        PingService.tick(e.getServer(), e.getServer().getTickCount());
        Handshake.tick();
        long now = System.nanoTime();
        // Раз в секунду: скорости за прошедшее время, затем проверка анти-флуда.
        if (now - lastRoll >= 1_000_000_000L) {
            NetMeter.roll((now - lastRoll) / 1e9);
            lastRoll = now;
            Budget.check();
        }
    }
}
