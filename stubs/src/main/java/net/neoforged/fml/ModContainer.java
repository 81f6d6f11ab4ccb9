// Stand-in for the loader's net.neoforged.fml.ModContainer (only what the mod and the host call).
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * A loaded mod: its info and its own event bus. The bus takes only events that implement
 * IModBusEvent, checked both when a listener is added and when an event is posted.
 */
public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
        this.eventBus = newModBus();
    }

    public static IEventBus newModBus() {
        return BusBuilder.builder().markerType(IModBusEvent.class).checkTypesOnDispatch().build();
    }

    public String getModId() { return modInfo.getModId(); }

    public IModInfo getModInfo() { return modInfo; }

    public IEventBus getEventBus() { return eventBus; }

    @Override
    public String toString() { return "ModContainer[" + modInfo + "]"; }
}
