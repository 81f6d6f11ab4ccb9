package com.dralevio.tnnet;

import host.ClientMain;
import host.Loader;
import host.ServerMain;
import host.agent.MixinAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;

/**
 * The mod as its users run it, once per test JVM: loaded by the stand-in loader on the client side
 * (which, as in the game, also holds a server), a stand-in server on loopback, and one client.
 */
public final class RunningMod {
    public static final String ADMIN = "Admin";
    private static ServerMain server;
    private static int appliedMixins;
    private static Path dir;

    private RunningMod() {}

    public static synchronized ServerMain server() throws Exception {
        if (server == null) {
            dir = Files.createTempDirectory("tnnet-run");
            appliedMixins = MixinAgent.verify();
            Loader.load(Dist.CLIENT, dir, Map.of(), List.of());
            server = ServerMain.start(dir, 0, List.of(ADMIN));
        }
        return server;
    }

    public static int appliedMixins() throws Exception {
        server();
        return appliedMixins;
    }

    public static Path dir() throws Exception {
        server();
        return dir;
    }

    /** A server console line (a /command as an op, or a host verb); returns what it printed. */
    public static String console(String line) throws Exception {
        return server().console(line);
    }

    /** Connects a client and waits until it plays; disconnect it at the end of the test. */
    public static ClientMain join(String name) throws Exception {
        ClientMain c = ClientMain.connect(server().net.port(), name);
        long until = System.currentTimeMillis() + 10_000;
        while (Minecraft.getInstance().player == null || server.server.getPlayerList().getPlayerByName(name) == null) {
            if (System.currentTimeMillis() > until || !c.isConnected()) throw new AssertionError(name + " did not join");
            Thread.sleep(10);
        }
        return c;
    }
}
