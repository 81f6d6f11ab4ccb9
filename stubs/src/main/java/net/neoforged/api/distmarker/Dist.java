// Stand-in for the loader's net.neoforged.api.distmarker.Dist (only what the mod and the host call).
package net.neoforged.api.distmarker;

/** The physical side a program runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }

    public boolean isDedicatedServer() { return this == DEDICATED_SERVER; }
}
