// Stand-in for the loader's net.neoforged.fml.ModList (only what the mod and the host call).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/** The mods of this program; the host's loader fills it (setMods) before constructing any mod. */
public final class ModList {
    private static volatile ModList instance = new ModList(List.of());

    private final Map<String, ModContainer> byId = new LinkedHashMap<>();

    private ModList(List<ModContainer> containers) {
        for (ModContainer c : containers) byId.put(c.getModId(), c);
    }

    public static ModList get() { return instance; }

    /** Replaces the list with these containers (a later entry with the same id wins). */
    public static ModList setContainers(List<ModContainer> containers) {
        instance = new ModList(containers);
        return instance;
    }

    /** Replaces the list with a container for each of these mods. */
    public static ModList setMods(List<? extends IModInfo> mods) {
        List<ModContainer> l = new ArrayList<>();
        for (IModInfo m : mods) l.add(new ModContainer(m));
        return setContainers(l);
    }

    public List<IModInfo> getMods() {
        List<IModInfo> l = new ArrayList<>();
        for (ModContainer c : byId.values()) l.add(c.getModInfo());
        return l;
    }

    public List<ModContainer> getContainers() { return List.copyOf(byId.values()); }

    public boolean isLoaded(String modId) { return byId.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(byId.get(modId));
    }
}
