/*
 * Wires Track's client side into the event bus. Every client tick, it clears the far-point table
 * when the level instance changes and then expires stale records. After each GUI frame it draws
 * the fallback markers, and it clears the table on logout or player clone. The payload handlers
 * either feed the table or replay batched vanilla packets through the live connection listener.
 * hasEntity lets markers stand down for ids the client already holds as entities.
 */
package com.dralevio.tnnet.track.client;

import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.track.net.FarPointsPayload;
import com.dralevio.tnnet.track.net.MoveBatchPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client half of Track: feeds the {@link FarPoints} registry from the two S2C
 * payloads (far points + raw-packet batches), runs the fallback marker pass,
 * and clears the registry when the level changes or the player logs out.
 */
public final class TrackClient {

    /**
     * Set by the first failed packet in any batch, so later failures in any batch are handled
     * silently.
     */
    private static boolean loggedError;

    /**
     * The level the registry is valid for. A different {@code ClientLevel} instance
     * clears the registry so a fresh level never inherits the previous one's points.
     */
    private static ClientLevel lastLevel;

    private TrackClient() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            // A replaced level discards the previous points before expiry runs.
            final ClientLevel level = Minecraft.getInstance().level;
            // Reference comparison, so a level going to null (disconnect) also clears. On the
            // first tick lastLevel and level are both null, and nothing happens.
            if (level != lastLevel) {
                FarPoints.clear();
                lastLevel = level;
            }
            // Runs after the level check, so expiry always works on the current level's records.
            FarPoints.expire();
        });
        // Drawing is driven by the GUI event rather than by a call on each tick.
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, FarPointHud::render);
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> FarPoints.clear());
        // A new player instance may keep the same ClientLevel, which the identity check above cannot see.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.Clone.class, event -> FarPoints.clear());
    }

    /** track_far received: clear/drops/upserts the registry. */
    public static void onFar(FarPointsPayload payload) {
        // Delegates directly; the table updates in the order payloads arrive.
        FarPoints.apply(payload);
    }

    /**
     * track_batch received: re-dispatch every captured packet through the real client
     * handler. A failing packet must not take down the rest of the batch — only the
     * first error is logged, and the remaining packets are still handled.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void onBatch(MoveBatchPayload batch) {
        // Guard in case the connection already closed.
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // Without a listener, the whole batch is dropped without being handled.
        if (listener == null) return;
        // Packets are replayed in their batched order. Each one gets its own try, so one Throwable
        // only skips that packet.
        for (Packet<?> packet : batch.packets()) {
            try {
                ((Packet) packet).handle(listener);
            } catch (Throwable t) {
                // Only the exception's toString is logged, not the stack trace.
                if (!loggedError) {
                    loggedError = true;
                    TnLog.of("track").warn("track_batch record failed: {}", t.toString());
                }
            }
        }
    }

    /** Whether the client level currently holds an entity with {@code entityId}. */
    static boolean hasEntity(int entityId) {
        final Minecraft mc = Minecraft.getInstance();
        // With no level loaded every id reports false, though the HUD already returns early in
        // that case.
        return mc.level != null && mc.level.getEntity(entityId) != null;
    }
}
