// Stand-in for the game's net.minecraft.server.level.Ticket (only what the mod and the host call).
package net.minecraft.server.level;

/** One ticket on one chunk: its type, level (lower = stronger) and key. */
public final class Ticket<T> {
    private final TicketType<T> type;
    private final int ticketLevel;
    private final T key;
    long createdTick;

    Ticket(TicketType<T> type, int ticketLevel, T key) {
        this.type = type;
        this.ticketLevel = ticketLevel;
        this.key = key;
    }

    public TicketType<T> getType() { return type; }

    public int getTicketLevel() { return ticketLevel; }

    public T getKey() { return key; }

    /** Same type, level and key (by the type's comparator). */
    @SuppressWarnings("unchecked")
    boolean sameAs(Ticket<?> o) {
        return o.type == type && o.ticketLevel == ticketLevel && type.getComparator().compare(key, (T) o.key) == 0;
    }

    boolean timedOut(long now) {
        return type.timeout() != 0L && now - createdTick > type.timeout();
    }

    @Override public String toString() { return "Ticket[" + type + " " + ticketLevel + " (" + key + ")] at " + createdTick; }
}
