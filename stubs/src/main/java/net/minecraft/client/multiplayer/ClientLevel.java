// Stand-in for the game's net.minecraft.client.multiplayer.ClientLevel (only what the mod and the host call).
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * A client's level: the entities the server has sent it, by id. It holds no chunks (blocks read as
 * air); entities move only toward the positions they are sent.
 */
public class ClientLevel extends Level {
    private final Int2ObjectLinkedOpenHashMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final TickRateManager tickRateManager = new TickRateManager();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override public TickRateManager tickRateManager() { return tickRateManager; }

    @Override protected LevelChunk chunkAt(int cx, int cz, boolean load) { return null; }

    /** Adds (or replaces, by id) an entity the server sent. */
    public void addEntity(Entity entity) {
        Entity old = entities.get(entity.getId());
        if (old != null && old != entity) removeEntity(old.getId(), Entity.RemovalReason.DISCARDED);
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        if (entity instanceof Player p) players.add(p);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = entities.get(id);
        if (e != null) e.setRemoved(reason);
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        if (entities.get(entity.getId()) == entity) {
            entities.remove(entity.getId());
            if (entity instanceof Player p) players.remove(p);
        }
    }

    @Override public Entity getEntity(int id) { return entities.get(id); }

    @Override public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    public int getEntityCount() { return entities.size(); }

    @Override public List<Player> players() { return List.copyOf(players); }

    /** One client tick: game time +1, then the entities (tickEntities). */
    public void tick() {
        gameTime++;
        dayTime++;
        tickEntities();
    }

    /** Every entity that is not a passenger takes a step (passengers step after their vehicle). */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.setOldPosAndRot();
            e.tickCount++;
            e.tick();
            for (Entity p : e.getPassengers()) {
                p.setOldPosAndRot();
                p.tickCount++;
                p.rideTick();
            }
        }
    }
}
