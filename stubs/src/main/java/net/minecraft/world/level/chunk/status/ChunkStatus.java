// Stand-in for the game's net.minecraft.world.level.chunk.status.ChunkStatus (only what the mod and the host call).
package net.minecraft.world.level.chunk.status;

/** Generation stage of a chunk. Chunks here are made whole at once, so every loaded chunk is FULL. */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus FULL = new ChunkStatus("full", 1);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int getIndex() { return index; }

    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }

    @Override public String toString() { return name; }
}
