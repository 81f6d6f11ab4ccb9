// Stand-in for the game's net.minecraft.server.level.TicketType (only what the mod and the host call).
package net.minecraft.server.level;

import java.util.Comparator;

import net.minecraft.world.level.ChunkPos;

/**
 * A kind of chunk ticket. Tickets of a type with a timeout expire that many ticks after they were
 * added (or last added again).
 */
public final class TicketType<T> {
    public static final TicketType<ChunkPos> START = create("start", Comparator.comparingLong(ChunkPos::toLong));
    public static final TicketType<ChunkPos> FORCED = create("forced", Comparator.comparingLong(ChunkPos::toLong));
    public static final TicketType<ChunkPos> PLAYER = create("player", Comparator.comparingLong(ChunkPos::toLong));
    public static final TicketType<ChunkPos> UNKNOWN = create("unknown", Comparator.comparingLong(ChunkPos::toLong), 1);

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int timeout) {
        return new TicketType<>(name, comparator, timeout);
    }

    public Comparator<T> getComparator() { return comparator; }

    /** Ticks until a ticket of this type expires; 0 = never. */
    public long timeout() { return timeout; }

    @Override public String toString() { return name; }
}
