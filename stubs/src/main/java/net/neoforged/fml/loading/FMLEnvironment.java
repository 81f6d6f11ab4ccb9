// Stand-in for the loader's net.neoforged.fml.loading.FMLEnvironment (only what the mod and the host call).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /** The side this program runs as; the host's start program sets it before loading mods. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
