/*
 * Mod entry point that runs once when the mod is loaded. It first refuses to start if a mod whose
 * id or display name contains "tessellat" is present. It then loads the settings file from the
 * config directory and initialises every module in MODULES order. Finally it hooks payload
 * registration onto the mod bus and saves the settings back. Settings are loaded before any module
 * runs init because modules register and read their settings while initialising.
 */
package com.dralevio.tnnet;

import com.dralevio.tnnet.aa.AaModule;
import com.dralevio.tnnet.api.TnLog;
import com.dralevio.tnnet.api.TnModule;
import com.dralevio.tnnet.api.TnPayloads;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.bench.BenchModule;
import com.dralevio.tnnet.client.ClientModule;
import com.dralevio.tnnet.core.CoreModule;
import com.dralevio.tnnet.proto.ProtoModule;
import com.dralevio.tnnet.tick.TickModule;
import com.dralevio.tnnet.track.TrackModule;

import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModInfo;

/** TN-Net: массив модулей + реестр настроек. */
@Mod(TnNet.MODID)
public final class TnNet {
    public static final String MODID = "tnnet";
    public static final String VERSION = "1.0.0";

    /** Модули инициализируются в этом порядке. */
    public static final List<TnModule> MODULES = List.of(
            new CoreModule(), new ProtoModule(), new TrackModule(), new ClientModule(),
            new AaModule(), new TickModule(), new BenchModule());

    /**
     * Any exception raised here, including the one from refuseTessellate, leaves the constructor,
     * so nothing after the failing step runs.
     */
    public TnNet(IEventBus modBus) {
        Dist dist = FMLEnvironment.dist;
        refuseTessellate();

        // Настройки загружаются до init модулей.
        TnSettings.load(FMLPaths.CONFIGDIR.get().resolve(MODID).resolve("settings.properties"));

        // The list order is the init order, so a module can rely on the modules listed before it
        // having finished init.
        for (TnModule m : MODULES) {
            try {
                m.init(modBus, dist);
                TnLog.LOG.info("TN-Net module '{}' initialised", m.id());
            } catch (Throwable t) {
                // A failure is logged with the module id and then rethrown, so the modules after
                // the failing one are never initialised.
                TnLog.LOG.error("TN-Net module '{}' failed to initialise", m.id(), t);
                throw t;
            }
        }
        modBus.addListener(RegisterPayloadHandlersEvent.class, TnPayloads::onRegister);

        // Saving only after every init means the settings registered by modules during init are
        // included in what is written.
        TnSettings.save();
        TnLog.LOG.info("TN-Net {} loaded on {} ({} settings)", VERSION, dist, TnSettings.all().size());
    }

    /** Tessellate и TN-Net несовместимы. */
    private static void refuseTessellate() {
        // The check is a case-insensitive substring test on both the id and the display name. A
        // null display name counts as empty, so only the id is tested for that mod.
        for (IModInfo mi : ModList.get().getMods()) {
            String id = mi.getModId().toLowerCase(Locale.ROOT);
            String name = mi.getDisplayName() == null ? "" : mi.getDisplayName().toLowerCase(Locale.ROOT);
            if (id.contains("tessellat") || name.contains("tessellat")) {
                throw new IllegalStateException("TN-Net заменяет Tessellate: удалите мод '" + mi.getModId()
                        + "' (" + mi.getDisplayName() + ") из папки mods. TN-Net and Tessellate cannot run together.");
            }
        }
    }
}
