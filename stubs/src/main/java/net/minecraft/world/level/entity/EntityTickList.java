// Stand-in for the game's net.minecraft.world.level.entity.EntityTickList (only what the mod and the host call).
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

/**
 * The entities a level ticks, in the order they were added. forEach walks a snapshot, so entities
 * may be added or removed while it runs: an entity removed before its turn is skipped, one added
 * during the walk waits for the next walk.
 */
public class EntityTickList {
    private final Int2ObjectLinkedOpenHashMap<Entity> active = new Int2ObjectLinkedOpenHashMap<>();

    public void add(Entity entity) { active.put(entity.getId(), entity); }

    public void remove(Entity entity) { active.remove(entity.getId(), entity); }

    public boolean contains(Entity entity) { return active.get(entity.getId()) == entity; }

    public int size() { return active.size(); }

    public void forEach(Consumer<Entity> action) {
        Entity[] snapshot = active.values().toArray(new Entity[0]);
        for (Entity e : snapshot) {
            if (active.get(e.getId()) == e) action.accept(e);
        }
    }
}
