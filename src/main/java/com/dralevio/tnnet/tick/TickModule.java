/*
 * Registers the tick module: on init it loads settings and an allowlist from the config directory,
 * then wires server listeners for commands, startup, shutdown, per-tick self-test driving and
 * level unload. On server start it prepares the scheduler pool and logs the active configuration.
 * If a trigger file exists in the server directory, it parses test parameters from it and starts
 * the self-test. Each server level tick runs prefetch before and the scheduler's sync point after.
 * ParRuntime and TnScheduler are shut down when the server stops, and unloaded server levels are
 * dropped from the scheduler and the prefetch windows.
 */
package com.dralevio.tnnet.tick;

import com.dralevio.tnnet.api.TnAdmin;
import com.dralevio.tnnet.api.TnModule;
import com.dralevio.tnnet.tick.par.Allowlist;
import com.dralevio.tnnet.tick.par.ParRuntime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class TickModule implements TnModule {
    @Override public String id() { return "tick"; }
    @Override public String titleRu() { return "Тик: планировщик и параллельный тик"; }

    @Override
    public void init(IEventBus modBus, Dist dist) {
        // Settings are initialized here, before any listener such as onStarted reads their values.
        TickSettings.init();
        Allowlist.load(FMLPaths.CONFIGDIR.get().resolve("tnnet").resolve("tick-allowlist.txt"));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> TickCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(TickModule::onStarted);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> { ParRuntime.shutdown(); TnScheduler.shutdown(); });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> TickSelfTest.onServerTick());
        // Each server level's tick runs between the prefetch read phase and the scheduler's sync point.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Pre e) -> {
            if (e.getLevel() instanceof ServerLevel sl) TnPrefetch.runAll(sl);
        });
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel sl) TnScheduler.syncPoint(sl);
        });
        // Only server-side levels are forgotten; other level unloads are ignored.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel sl) { TnScheduler.forgetLevel(sl); TnPrefetch.forgetLevel(sl); }
        });
        // Any Throwable from registering the admin page is swallowed, so init still completes if
        // that registration fails.
        try {
            TnAdmin.addPage("tick", "Параллельный тик и планировщик", TickCommands::statusLines);
        } catch (Throwable ignored) {
        }
    }

    private static void onStarted(ServerStartedEvent e) {
        MinecraftServer server = e.getServer();
        // Called only for its side effect; the returned value is discarded.
        TnScheduler.pool();
        ParRuntime.LOG.info("par-tick ready: parallel region tick {} (threads {}, region {} chunks), scheduler {} (threads {})",
                TickSettings.PAR_ENABLED.on() ? "ON" : "OFF", TickSettings.PAR_THREADS.getInt(),
                TickSettings.PAR_REGION.getInt(),
                TickSettings.SCHED_ENABLED.on() ? "ON" : "OFF", TickSettings.SCHED_THREADS.getInt());

        // The trigger file holds whitespace-separated tokens: ticks, regions and per-region count,
        // then optional halt or mobs flags from the fourth token on, in any order and any case.
        // For example, "400 2 8 mobs" gives ticks 400, regions 2, per 8, mobs on.
        Path trigger = server.getServerDirectory().resolve("tnnet-tick-selftest.txt");
        if (Files.isRegularFile(trigger)) {
            int ticks = 200, regions = 4, per = 12;
            boolean halt = false;
            boolean mobs = false;
            try {
                String[] p = Files.readString(trigger, StandardCharsets.UTF_8).trim().split("\\s+");
                // An empty file trims to "", which splits to one empty token, so this check keeps
                // the default.
                if (p.length > 0 && !p[0].isEmpty()) ticks = Integer.parseInt(p[0]);
                if (p.length > 1) regions = Integer.parseInt(p[1]);
                if (p.length > 2) per = Integer.parseInt(p[2]);
                for (int i = 3; i < p.length; i++) {
                    if (p[i].equalsIgnoreCase("halt")) halt = true;
                    if (p[i].equalsIgnoreCase("mobs")) mobs = true;
                }
            } catch (Exception ex) {
                ParRuntime.LOG.warn("bad tnnet-tick-selftest.txt, using defaults", ex);
            }
            // The status callback does nothing, so progress messages from this start are dropped.
            TickSelfTest.start(server, ticks, regions, per, halt, mobs, s -> {});
        }
    }
}
