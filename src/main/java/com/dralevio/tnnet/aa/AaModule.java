/*
 * Server-side module "aa". Its init forces AaConfig and CurrentLeaseSettings to register their
 * settings, subscribes static handlers on the NeoForge game bus and adds an admin status page. Entities accepted by
 * AirTargets.isCandidate are put into AirRegistry when they join a server level, and they are
 * removed again when they are removed or end up in another level. Each level tick records
 * positions and runs ChunkAhead for that level. Each server tick then hands the batch chosen
 * during recording to expirePending. Level unload, tag reload and server stop clear the matching
 * state, so no entry outlives its level or server.
 */
package com.dralevio.tnnet.aa;

import com.dralevio.tnnet.api.TnAdmin;
import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.api.TnModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * TN Anti-Air: лаг-компенсация ПВО и предзагрузка чанков по курсу.
 * Только серверная логика.
 */
public final class AaModule implements TnModule {

    @Override public String id() { return "aa"; }
    @Override public String titleRu() { return "Компенсация лага ПВО и предзагрузка чанков"; }

    @Override
    public void init(IEventBus modBus, Dist dist) {
        // Must come before the listeners are added, because every handler and the admin page read
        // AaConfig values.
        AaConfig.init();
        CurrentLeaseSettings.init();
        IEventBus bus = NeoForge.EVENT_BUS;
        // LOWEST priority lets every other listener see the join first; onJoin then skips joins
        // that one of them cancelled.
        bus.addListener(EventPriority.LOWEST, AaModule::onJoin);
        bus.addListener(AaModule::onLeave);
        bus.addListener(EventPriority.LOW, AaModule::onLevelTick);
        // Runs after the level ticks of the same server tick, so it consumes the batch that
        // record() picked during those level ticks.
        bus.addListener((ServerTickEvent.Post e) -> AirRegistry.expirePending());
        bus.addListener(AaModule::onLevelUnload);
        bus.addListener(AaModule::onTags);
        bus.addListener(AaModule::onStopped);
        // The supplier is called each time the page is shown, so every line is built from the live
        // counters at that moment.
        TnAdmin.addPage("aa", "ПВО: компенсация лага и предзагрузка чанков", server -> {
            List<Component> l = new ArrayList<>();
            l.add(Component.literal("Компенсация лага: " + (LagComp.enabled() ? "ВКЛ" : "ВЫКЛ")
                    + ", макс. откат " + AaConfig.LC_MAX_MS.getInt()
                    + " мс, интерполяция " + AaConfig.LC_INTERP_MS.getInt() + " мс"));
            l.add(Component.literal("Воздушных целей с историей: " + AirRegistry.total()));
            l.add(Component.literal("Выстрелов с откатом: " + LagComp.SHOTS.get()
                    + ", попаданий по откату: " + LagComp.HITS.get()
                    + ", последний откат " + LagComp.lastRewindMs + " мс"));
            l.add(Component.literal("Предзагрузка: " + (AaConfig.CH_ON.on() ? "ВКЛ" : "ВЫКЛ")
                    + ", тикетов сейчас " + ChunkAhead.GLOBAL.get() + "/" + AaConfig.CH_GLOBAL.getInt()
                    + ", поставлено всего " + ChunkAhead.ADDED.get()
                    + ", отказов по лимиту " + ChunkAhead.REFUSED.get()));
            // Only levels that currently hold at least one preloaded chunk get a line.
            for (ServerLevel sl : server.getAllLevels()) {
                int n = ChunkAhead.heldIn(sl);
                if (n > 0) l.add(Component.literal("  " + sl.dimension().location() + ": " + n + " чанков"));
            }
            return l;
        });
    }

    private static void onJoin(EntityJoinLevelEvent e) {
        // Cancelled joins and client-side levels are ignored, so only server levels ever get
        // registry entries.
        if (e.isCanceled() || !(e.getLevel() instanceof ServerLevel sl)) return;
        // The candidate test runs once, at join time; an entity that becomes a candidate later is
        // not added until it joins a level again.
        if (AirTargets.isCandidate(e.getEntity())) AirRegistry.add(sl, e.getEntity());
    }

    private static void onLeave(EntityLeaveLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel sl)) return;
        // Запись снимается, только если сущность удалена или ушла в другой мир.
        if (e.getEntity().isRemoved() || e.getEntity().level() != sl) AirRegistry.remove(sl, e.getEntity());
    }

    private static void onLevelTick(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel sl)) return;
        // Only RuntimeException is caught; an Error still propagates out of the tick.
        try {
            // Recording runs before ChunkAhead.tick within the same level tick.
            AirRegistry.record(sl);
            ChunkAhead.tick(sl);
        } catch (RuntimeException ex) {
            // Ошибка модуля не должна ронять тик мира.
            TnLog.of("aa").warn("aa tick failed in {}: {}", sl.dimension().location(), ex.toString());
        }
    }

    /**
     * Drops both the position histories and the ChunkAhead state for the unloaded level, so
     * neither keeps a reference to it.
     */
    private static void onLevelUnload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel sl) {
            AirRegistry.dropLevel(sl);
            ChunkAhead.onLevelUnload(sl);
        }
    }

    private static void onTags(TagsUpdatedEvent e) {
        // AirTargets keeps a cache that is cleared on every tag reload, so later candidate checks
        // are recomputed.
        AirTargets.clearCache();
    }

    /**
     * Clears all static state, so nothing carries over into another server started in the same
     * process.
     */
    private static void onStopped(ServerStoppedEvent e) {
        AirRegistry.clear();
        ChunkAhead.clear();
    }
}
