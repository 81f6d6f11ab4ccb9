// Stand-in for the game's dedicated server program: loads the mods, builds a server with an overworld,
// listens on loopback and runs console lines (commands as an op, plus a few host verbs).
package host;

import com.mojang.authlib.GameProfile;

import host.agent.MixinAgent;
import host.net.NetServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.CompressionEncoder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;

/**
 * {@code host.ServerMain [--dir run/server] [--port 25565] [--mod id=version[:Name]]... [--op name]... [--op-level n]}
 * <p>Console: {@code /command} runs as an op (level 4); verbs: {@code spawn <type> <x> <y> <z> [vx vy vz]},
 * {@code move <id> <x> <y> <z>}, {@code vel <id> <vx> <vy> <vz>}, {@code remove <id>}, {@code list},
 * {@code block <x> <y> <z> <block id>}, {@code zlib <player>} (the player's compression), {@code step <ticks>} (waits that
 * many ticks), {@code stop}.
 */
public final class ServerMain {
    public final MinecraftServer server;
    public final NetServer net;
    private final Thread loop;

    private ServerMain(MinecraftServer server, NetServer net, Thread loop) {
        this.server = server;
        this.net = net;
        this.loop = loop;
    }

    /** Builds and starts the server (its tick loop on its own thread); the mods must be loaded first. */
    public static ServerMain start(Path dir, int port, List<String> ops) throws Exception {
        MinecraftServer server = new MinecraftServer(dir, true);
        server.addLevel(new ServerLevel(server, Level.OVERWORLD));
        for (String op : ops) server.getPlayerList().op(new GameProfile(null, op));
        Thread loop = new Thread(server::runTickLoop, "Server thread");
        loop.start();
        server.submit(() -> {}).get(); // the loop has started the server (commands registered)
        NetServer net = NetServer.start(server, port, new NetServer.Hooks() {
            @Override
            public void runCommand(ServerPlayer player, String command) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            }
        });
        return new ServerMain(server, net, loop);
    }

    /** Runs one console line and returns what it printed to the console. */
    public String console(String line) throws Exception {
        line = line.trim();
        String[] w = line.split("\\s+");
        if (w[0].equals("step")) {
            int until = server.getTickCount() + Integer.parseInt(w[1]);
            while (server.getTickCount() < until && server.isRunning()) Thread.sleep(5);
            return "";
        }
        if (w[0].equals("stop")) {
            stop();
            return "";
        }
        final String cmd = line;
        return server.submit(() -> {
            StringBuilder out = new StringBuilder();
            Consumer<String> sink = s -> out.append(s).append('\n');
            server.setConsole(sink);
            try {
                // The real dedicated server console runs a line as a command with or without a
                // leading slash. Here only lines starting with / reach the command dispatcher, and
                // any other line is taken as a host verb.
                if (cmd.startsWith("/")) server.runConsoleCommand(cmd);
                else verb(cmd.split("\\s+"), sink);
            } catch (RuntimeException e) {
                sink.accept("error: " + e.getMessage());
            } finally {
                server.setConsole(System.out::println);
            }
            return out.toString();
        }).get();
    }

    private void verb(String[] w, Consumer<String> out) {
        ServerLevel level = server.overworld();
        switch (w[0]) {
            case "spawn" -> {
                EntityType<?> type = EntityType.getOrRegisterPlain(ResourceLocation.parse(w[1]));
                Entity e = type.create(level);
                e.moveTo(d(w[2]), d(w[3]), d(w[4]), 0, 0);
                if (w.length >= 8) e.setDeltaMovement(d(w[5]), d(w[6]), d(w[7]));
                level.addFreshEntity(e);
                out.accept("spawned " + w[1] + " id=" + e.getId());
            }
            case "move" -> {
                Entity e = entity(level, w[1]);
                e.teleportTo(d(w[2]), d(w[3]), d(w[4]));
                out.accept("moved " + e.getId() + " to " + e.position());
            }
            case "vel" -> {
                Entity e = entity(level, w[1]);
                e.setDeltaMovement(d(w[2]), d(w[3]), d(w[4]));
                out.accept("velocity " + e.getId() + " " + e.getDeltaMovement());
            }
            case "remove" -> {
                Entity e = entity(level, w[1]);
                e.discard();
                out.accept("removed " + e.getId());
            }
            case "block" -> { // block <x> <y> <z> <id>: sets a block (a furnace gets its block entity)
                BlockPos p = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(w[4]));
                if (b == null) throw new IllegalArgumentException("no block " + w[4]);
                level.setBlock(p, b.defaultBlockState(), 3);
                out.accept("block " + w[4] + " at " + p.toShortString() + (b.hasBlockEntity() ? " with its block entity" : ""));
            }
            case "list" -> {
                for (Entity e : level.getAllEntities())
                    out.accept(e.getId() + " " + EntityType.getKey(e.getType()) + " " + e.position() + " v=" + e.getDeltaMovement());
            }
            case "zlib" -> {
                ServerPlayer p = server.getPlayerList().getPlayerByName(w[1]);
                if (p == null) throw new IllegalArgumentException("no player " + w[1]);
                if (p.connection.getConnection().channel().pipeline().get("compress") instanceof CompressionEncoder c)
                    out.accept("compress threshold=" + c.getThreshold() + " level=" + c.getLevel());
                else out.accept("no compress");
            }
            default -> out.accept("unknown verb: " + w[0] + " (spawn, move, vel, remove, block, list, zlib, step, stop, /command)");
        }
    }

    private static Entity entity(ServerLevel level, String id) {
        Entity e = level.getEntity(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("no entity " + id);
        return e;
    }

    private static double d(String s) { return Double.parseDouble(s); }

    public void stop() throws InterruptedException {
        net.stop();
        server.halt(true);
        loop.join();
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run/server");
        int port = 25565;
        Map<String, String> extra = new LinkedHashMap<>();
        List<String> ops = new ArrayList<>();
        int opLevel = 4;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--mod" -> { String[] kv = args[++i].split("=", 2); extra.put(kv[0], kv.length > 1 ? kv[1] : "1.0.0"); }
                case "--op" -> ops.add(args[++i]);
                // The real dedicated server reads the operator level from op-permission-level in
                // server.properties, where it defaults to 4. Here it comes from this option, with
                // the same default.
                case "--op-level" -> opLevel = Integer.parseInt(args[++i]);
                default -> { System.err.println("unknown option " + args[i]); System.exit(2); }
            }
        }
        Files.createDirectories(dir);
        System.out.println("Mixins applied: " + MixinAgent.verify());
        try {
            Loader.load(Dist.DEDICATED_SERVER, dir, extra, List.of());
        } catch (Loader.LoadingFailed e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        ServerMain s = start(dir, port, ops);
        s.server.setOperatorUserPermissionLevel(opLevel);
        System.out.println("Server listening on 127.0.0.1:" + s.net.port() + " (type /tnnet, a verb, or stop)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; s.server.isRunning() && (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.print(s.console(line));
            if (line.trim().equals("stop")) break;
        }
        if (s.server.isRunning()) s.stop();
        System.exit(0);
    }
}
