/*
 * Registers the bench module: it reports its id and title, adds an admin "performance" page built
 * by RuntimeTelemetry.page, and calls the thread sampler after every server tick. The sampler
 * itself checks the settings and limits how often it samples.
 */
package com.dralevio.tnnet.bench;

import com.dralevio.tnnet.api.TnAdmin;
import com.dralevio.tnnet.api.TnModule;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Test bench: diagnostic telemetry, off by default.
 */
public final class BenchModule implements TnModule {
    @Override public String id() { return "bench"; }
    @Override public String titleRu() { return "Тестовый стенд"; }

    @Override
    public void init(IEventBus modBus, Dist dist) {
        RuntimeTelemetry.ENABLED.on();
        RuntimeTelemetry.THREADS.on();
        TnAdmin.addPage("performance", "Хвосты тиков и потоки", server -> RuntimeTelemetry.page());
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> RuntimeTelemetry.sampleThreads());
    }
}
