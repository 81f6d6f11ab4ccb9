/*
 * Entry point for the tracking module. init registers two server-to-client payloads whose handlers
 * forward to the client tracker. It also applies zlib tuning to each player on login and
 * re-applies it to all players whenever one of the three zlib settings changes. Client-side setup
 * runs only when the dist is the client.
 */
package com.dralevio.tnnet.track;

import com.dralevio.tnnet.api.TnModule;
import com.dralevio.tnnet.api.TnPayloads;
import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnThreads;
import com.dralevio.tnnet.track.client.TrackClient;
import com.dralevio.tnnet.track.net.FarPointsPayload;
import com.dralevio.tnnet.track.net.MoveBatchPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Far tracker and distance-based update rate: registers the far-point and move-batch payloads
 * and keeps per-player zlib tuning in sync with the settings.
 */
public final class TrackModule implements TnModule {
    @Override public String id() { return "track"; }
    @Override public String titleRu() { return "Дальний трекер и частота обновлений"; }

    @Override
    public void init(IEventBus modBus, Dist dist) {
        TnSetting[] zlib = {TrackSettings.ZLIB_ON, TrackSettings.ZLIB_THRESHOLD, TrackSettings.ZLIB_LEVEL};
        // Touch a setting so TrackSettings is initialised.
        TrackSettings.FAR_ON.get();
        TnPayloads.toClient(FarPointsPayload.TYPE,
                FarPointsPayload.CODEC, (p, ctx) -> ClientHooks.far(p));
        TnPayloads.toClient(MoveBatchPayload.TYPE,
                MoveBatchPayload.CODEC, (p, ctx) -> ClientHooks.batch(p));
        // Apply zlib tuning to each player on login.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> { if (e.getEntity() instanceof ServerPlayer sp) ZlibTuner.apply(sp.server, sp); });
        // Re-tuning is handed to the main thread rather than run inside the change callback.
        for (TnSetting s : zlib) s.onChange(x -> TnThreads.runOnMain(ZlibTuner::applyAll));
        if (dist.isClient()) ClientHooks.init();
    }

    /** Client-only calls into {@link TrackClient}. */
    private static final class ClientHooks {
        static void init() { TrackClient.init(); }
        static void far(FarPointsPayload p) { TrackClient.onFar(p); }
        static void batch(MoveBatchPayload p) { TrackClient.onBatch(p); }
    }

}
