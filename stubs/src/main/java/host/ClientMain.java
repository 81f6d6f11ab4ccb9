// Stand-in for the game's client program: loads the mods, connects to a server on loopback, ticks at
// 20 ticks/s and reads console verbs.
package host;

import host.agent.MixinAgent;
import host.net.NetClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

/**
 * {@code host.ClientMain [--dir run/client] [--port 25565] [--name Player] [--mod id=version[:Name]]... [--without modid]... [--ignore channel]...}
 * <p>Console verbs: {@code chat <text>}, {@code cmd <command>}, {@code flood <n>} (n chat packets at once),
 * {@code send <channel> <hex> [n]} (n raw payload frames on a mod channel),
 * {@code entities}, {@code moves} (move packets received per entity), {@code aim <id> <command>} (the command with the
 * entity's centre as drawn here), {@code hud} (one GUI frame: what the mods drew), {@code wait <ticks>}, {@code disconnect},
 * {@code watch <id> <ticks>} (the entity's position after each tick), {@code ride <id>} (use the entity),
 * {@code vmove <x> <y> <z>} (report a move of the ridden vehicle, as a client that drives it), and the {@link #VERBS}.
 */
public final class ClientMain {
    /** Verbs the other mods' client code adds (standing for their key bindings): name -> handler(argument) -> what it prints. */
    public static final Map<String, Function<String, String>> VERBS = new ConcurrentHashMap<>();

    public final NetClient net;
    public final Minecraft mc = Minecraft.getInstance();
    private final AtomicInteger ticks = new AtomicInteger();
    private volatile boolean running = true;
    private volatile Runnable afterTick;
    private final Thread loop;

    private ClientMain(NetClient net) {
        this.net = net;
        this.loop = new Thread(this::tickLoop, "Render thread");
        loop.setDaemon(true);
        loop.start();
    }

    /** Connects (the mods must be loaded first) and starts the 20 ticks/s client loop. */
    public static ClientMain connect(int port, String name) throws InterruptedException {
        return new ClientMain(NetClient.connect(port, name, null, null, m -> System.out.println("[chat] " + m.getString())));
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            mc.tick();
            ticks.incrementAndGet();
            Runnable after = afterTick;
            if (after != null) after.run();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) java.util.concurrent.locks.LockSupport.parkNanos(sleep);
        }
    }

    /** Runs one console verb on the client thread and returns what it printed. */
    public String console(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "wait" -> {
                int until = ticks.get() + Integer.parseInt(arg);
                while (ticks.get() < until && running) Thread.sleep(5);
                return "";
            }
            case "watch" -> {
                String[] a = arg.split("\\s+");
                int id = Integer.parseInt(a[0]);
                AtomicInteger left = new AtomicInteger(Integer.parseInt(a[1]));
                StringBuilder out = new StringBuilder();
                CompletableFuture<String> done = new CompletableFuture<>();
                afterTick = () -> {
                    Entity e = mc.level == null ? null : mc.level.getEntity(id);
                    out.append(e == null ? "no entity " + id : String.format(Locale.ROOT, "tick %d: %.3f %.3f %.3f yaw %.1f",
                            ticks.get(), e.getX(), e.getY(), e.getZ(), e.getYRot())).append('\n');
                    if (left.decrementAndGet() <= 0) {
                        afterTick = null;
                        done.complete(out.toString());
                    }
                };
                return done.get();
            }
            case "disconnect" -> {
                net.disconnect();
                net.awaitClosed();
                mc.submit(mc::disconnect).get();
                running = false;
                if (Thread.currentThread() != loop) loop.join();
                return "disconnected\n";
            }
            default -> { }
        }
        return mc.submit(() -> {
            StringBuilder out = new StringBuilder();
            switch (w[0]) {
                case "chat" -> net.chat(arg);
                case "cmd" -> net.command(arg.startsWith("/") ? arg.substring(1) : arg);
                case "flood" -> { for (int i = Integer.parseInt(arg); i > 0; i--) net.chat("flood " + i); }
                case "send" -> { // send <channel> <hex payload> [n]: raw frames on a mod channel
                    String[] a = arg.split("\\s+");
                    if (net.playListener() == null) out.append("not in play yet\n");
                    else for (int i = a.length > 2 ? Integer.parseInt(a[2]) : 1; i > 0; i--)
                        net.sendRaw(ResourceLocation.parse(a[0]), java.util.HexFormat.of().parseHex(a.length > 1 ? a[1] : ""));
                }
                case "entities" -> {
                    if (mc.level != null)
                        for (Entity e : mc.level.getAllEntities())
                            out.append(e.getId()).append(' ').append(EntityType.getKey(e.getType())).append(' ').append(e.position()).append('\n');
                }
                case "moves" -> {
                    if (mc.getConnection() != null)
                        new java.util.TreeMap<>(mc.getConnection().movesReceived).forEach((id, n) -> out.append(id).append(" moves=").append(n).append('\n'));
                }
                // aim <id> <command>: aims at the entity where this client draws it, i.e. runs the
                // command with the centre x y z of its box appended.
                case "aim" -> {
                    String[] a = arg.split("\\s+", 2);
                    Entity e = mc.level == null ? null : mc.level.getEntity(Integer.parseInt(a[0]));
                    if (e == null) out.append("no entity ").append(a[0]).append('\n');
                    else {
                        Vec3 c = e.getBoundingBox().getCenter();
                        String cmd = a[1] + " " + c.x + " " + c.y + " " + c.z;
                        net.command(cmd);
                        out.append('/').append(cmd).append('\n');
                    }
                }
                case "hud" -> {
                    GuiGraphics g = mc.renderGui();
                    for (Object f : g.fills()) out.append(f).append('\n');
                    out.append("(").append(g.fills().size()).append(" fills)\n");
                }
                case "ride" -> net.connection().send(new ServerboundInteractPacket(Integer.parseInt(arg), InteractionHand.MAIN_HAND, false));
                case "vmove" -> {
                    String[] a = arg.split("\\s+");
                    Entity v = mc.player == null ? null : mc.player.getRootVehicle();
                    if (v == null || v == mc.player) out.append("not riding\n");
                    else net.connection().send(new ServerboundMoveVehiclePacket(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                            Double.parseDouble(a[2]), v.getYRot(), v.getXRot()));
                }
                default -> {
                    Function<String, String> v = VERBS.get(w[0]);
                    if (v != null) out.append(v.apply(arg));
                    else out.append("unknown verb: ").append(w[0]).append(" (chat, cmd, flood, send, entities, moves, aim, hud, wait, watch, ride, vmove, ")
                            .append(String.join(", ", VERBS.keySet())).append(VERBS.isEmpty() ? "" : ", ").append("disconnect)\n");
                }
            }
            return out.toString();
        }).get();
    }

    public boolean isConnected() { return net.isConnected(); }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run/client");
        int port = 25565;
        String name = "Player";
        Map<String, String> extra = new LinkedHashMap<>();
        List<String> without = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--name" -> name = args[++i];
                case "--mod" -> { String[] kv = args[++i].split("=", 2); extra.put(kv[0], kv.length > 1 ? kv[1] : "1.0.0"); }
                case "--without" -> without.add(args[++i]);
                case "--ignore" -> NetClient.IGNORED.add(args[++i]);
                default -> { System.err.println("unknown option " + args[i]); System.exit(2); }
            }
        }
        Files.createDirectories(dir);
        System.out.println("Mixins applied: " + MixinAgent.verify());
        try {
            Loader.load(Dist.CLIENT, dir, extra, without);
        } catch (Loader.LoadingFailed e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        ClientMain c = connect(port, name);
        System.out.println("Connecting to 127.0.0.1:" + port + " as " + name);
        Thread closed = new Thread(() -> {
            try {
                c.net.awaitClosed();
                Object reason = c.net.disconnectReason();
                System.out.println("Disconnected: " + (reason == null ? "" : c.net.disconnectReason().getString()));
                System.exit(0);
            } catch (InterruptedException ignored) {
            }
        });
        closed.setDaemon(true);
        closed.start();
        while (c.mc.player == null) Thread.sleep(10); // console lines wait until the client plays
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.print(c.console(line));
            if (line.trim().equals("disconnect")) break;
        }
        if (c.isConnected()) c.console("disconnect");
        System.exit(0);
    }
}
