// Stand-in for the loader's net.neoforged.neoforge.common.NeoForgeConfig (only what the mod and the host call).
package net.neoforged.neoforge.common;

public final class NeoForgeConfig {
    private NeoForgeConfig() {}

    public static final Server SERVER = new Server();

    public static final class Server {
        /** When on, an entity whose tick throws is logged and removed instead of crashing the server. */
        public final ModConfigSpec.BooleanValue removeErroringEntities = new ModConfigSpec.BooleanValue(false);

        private Server() {}
    }
}
