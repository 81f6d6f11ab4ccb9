// Stand-in for the loader's net.neoforged.neoforge.event.EventHooks (only what the mod and the host call).
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Posts game events on NeoForge.EVENT_BUS and hands the event back so callers can read its outcome. */
public final class EventHooks {
    private EventHooks() {}

    public static EntityTickEvent.Pre fireEntityTickPre(Entity entity) {
        return NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
    }

    public static EntityTickEvent.Post fireEntityTickPost(Entity entity) {
        return NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }
}
