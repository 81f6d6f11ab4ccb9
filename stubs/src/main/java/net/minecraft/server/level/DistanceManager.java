// Stand-in for the game's net.minecraft.server.level.DistanceManager (only what the mod and the host call).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/**
 * Tickets per chunk and the chunk levels they give. A ticket of level L on chunk c gives every
 * chunk at chessboard distance d from c the level L + d; a chunk takes the lowest level any ticket
 * gives it. Level 33 and below: loaded; 32 and below: blocks tick; 31 and below: entities tick.
 * A region ticket of radius r has level 33 - r.
 */
public class DistanceManager {
    public static final int MAX_LEVEL = 33;
    public static final int BLOCK_TICKING_LEVEL = 32;
    public static final int ENTITY_TICKING_LEVEL = 31;

    private final Long2ObjectMap<List<Ticket<?>>> tickets = new Long2ObjectOpenHashMap<>();
    private final Long2IntOpenHashMap levels = new Long2IntOpenHashMap();
    private boolean dirty;
    private long ticketTickCounter;

    public DistanceManager() {
        levels.defaultReturnValue(MAX_LEVEL + 1);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        addTicket(pos.toLong(), new Ticket<>(type, MAX_LEVEL - radius, key));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        removeTicket(pos.toLong(), new Ticket<>(type, MAX_LEVEL - radius, key));
    }

    /** Adds a ticket; adding one equal to an existing ticket renews that ticket's timeout instead. */
    public void addTicket(long chunk, Ticket<?> ticket) {
        List<Ticket<?>> list = tickets.computeIfAbsent(chunk, k -> new ArrayList<>());
        for (Ticket<?> t : list) {
            if (t.sameAs(ticket)) {
                t.createdTick = ticketTickCounter;
                return;
            }
        }
        ticket.createdTick = ticketTickCounter;
        list.add(ticket);
        dirty = true;
    }

    public void removeTicket(long chunk, Ticket<?> ticket) {
        List<Ticket<?>> list = tickets.get(chunk);
        if (list == null) return;
        if (list.removeIf(t -> t.sameAs(ticket))) dirty = true;
        if (list.isEmpty()) tickets.remove(chunk);
    }

    /** Removes every ticket of a type (all chunks). */
    public void removeAllTickets(TicketType<?> type) {
        for (Iterator<Long2ObjectMap.Entry<List<Ticket<?>>>> it = tickets.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            List<Ticket<?>> list = it.next().getValue();
            if (list.removeIf(t -> t.getType() == type)) dirty = true;
            if (list.isEmpty()) it.remove();
        }
    }

    /** Advances the ticket clock by one tick and drops tickets whose timeout has passed. */
    public void purgeStaleTickets() {
        ticketTickCounter++;
        long now = ticketTickCounter;
        for (Iterator<Long2ObjectMap.Entry<List<Ticket<?>>>> it = tickets.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            List<Ticket<?>> list = it.next().getValue();
            if (list.removeIf(t -> t.timedOut(now))) dirty = true;
            if (list.isEmpty()) it.remove();
        }
    }

    /** Puts a ticket of the given type and radius on each player chunk, replacing the previous ones. */
    public void updatePlayerTickets(Collection<ChunkPos> playerChunks, int radius) {
        removeAllTickets(TicketType.PLAYER);
        for (ChunkPos p : playerChunks) addRegionTicket(TicketType.PLAYER, p, radius, p);
    }

    private void recompute() {
        if (!dirty) return;
        dirty = false;
        levels.clear();
        for (Long2ObjectMap.Entry<List<Ticket<?>>> en : tickets.long2ObjectEntrySet()) {
            int best = MAX_LEVEL + 1;
            for (Ticket<?> t : en.getValue()) best = Math.min(best, t.getTicketLevel());
            if (best > MAX_LEVEL) continue;
            int cx = ChunkPos.getX(en.getLongKey()), cz = ChunkPos.getZ(en.getLongKey());
            int r = MAX_LEVEL - best;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    int lvl = best + Math.max(Math.abs(dx), Math.abs(dz));
                    long k = ChunkPos.asLong(cx + dx, cz + dz);
                    if (lvl < levels.get(k)) levels.put(k, lvl);
                }
            }
        }
    }

    /** The chunk's level (MAX_LEVEL + 1 when no ticket reaches it). */
    public int getChunkLevel(long chunk) {
        recompute();
        return levels.get(chunk);
    }

    /** Chunks with a level of MAX_LEVEL or lower, with their levels. */
    public Long2IntMap chunkLevels() {
        recompute();
        return levels;
    }

    public boolean shouldBeLoaded(long chunk) { return getChunkLevel(chunk) <= MAX_LEVEL; }

    public boolean inBlockTickingRange(long chunk) { return getChunkLevel(chunk) <= BLOCK_TICKING_LEVEL; }

    public boolean inEntityTickingRange(long chunk) { return getChunkLevel(chunk) <= ENTITY_TICKING_LEVEL; }

    public int getTicketCount() {
        int n = 0;
        for (List<Ticket<?>> l : tickets.values()) n += l.size();
        return n;
    }

    /** Tickets on one chunk (a copy). */
    public List<Ticket<?>> getTickets(long chunk) {
        List<Ticket<?>> l = tickets.get(chunk);
        return l == null ? List.of() : List.copyOf(l);
    }
}
