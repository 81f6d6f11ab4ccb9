/*
 * A module with id proto that, on init, reads the rate-limit and delta config switches and
 * registers an admin page whose lines are rebuilt by lines() each time the page is requested.
 */
package com.dralevio.tnnet.proto;

import com.dralevio.tnnet.api.TnAdmin;
import com.dralevio.tnnet.api.TnModule;
import com.dralevio.tnnet.codec.TnChannel;
import com.dralevio.tnnet.codec.TnCodecs;
import com.dralevio.tnnet.delta.HudDelta;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;

/** Protocol module: touches its config entries and registers the channel status admin page. */
public final class ProtoModule implements TnModule {
    @Override
    public String id() {
        return "proto";
    }

    @Override
    public String titleRu() {
        return "Бинарные протоколы и дельта-синхронизация";
    }

    @Override
    public void init(IEventBus modBus, Dist dist) {
        // Touch the protocol config entries at init.
        TnGuard.RATE_ON.get();
        TnDeltaConfig.ENABLED.get();
        HudDelta.ENABLED.get();
        // The page callback ignores its server argument and recomputes lines() on every call, so
        // the counters shown are current when viewed.
        TnAdmin.addPage("proto", titleRu(), server -> lines());
    }

    static List<Component> lines() {
        List<Component> out = new ArrayList<>();
        // The header counts all registered codec channels and shows the rate-limit and delta
        // switches as ON or OFF.
        out.add(Component.literal("Каналов с кодеком TN-Net: " + TnCodecs.all().size()
                + " | лимит частоты: " + (TnGuard.RATE_ON.on() ? "ВКЛ" : "ВЫКЛ")
                + " | дельта: " + (TnDeltaConfig.ENABLED.on() ? "ВКЛ" : "ВЫКЛ")));
        // Legend for the per-channel rows below: accepted/rejected/rate-dropped | sent (bytes) |
        // truncations.
        out.add(Component.literal("канал: принято/отклонено/сброшено по частоте | отправлено (байт) | усечений"));
        for (TnChannel<?> c : TnCodecs.all()) {
            // Channels with no decoded, rejected or encoded frames are skipped. Rate drops are not
            // part of this sum, so a channel that only has rate drops stays hidden.
            if (c.decoded.get() + c.rejects.get() + c.encoded.get() == 0) {
                continue;
            }
            out.add(Component.literal(c.id + ": " + c.decoded.get() + "/" + c.rejects.get() + "/"
                    + c.rateDrops.get() + " | " + c.encoded.get() + " (" + c.bytesOut.get() + ") | "
                    + c.truncated.get() + (c.rejects.get() > 0 ? " | посл.: " + c.lastReject : "")));
        }
        return out;
    }
}
