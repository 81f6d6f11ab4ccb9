// Stand-in for the game's net.minecraft.server.MinecraftServer (only what the mod and the host call).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.ReportType;
import net.minecraft.ReportedException;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server: its levels, players, commands, a main-thread task queue and the tick loop.
 *
 * <p>Use: construct, addLevel(...) for each level (the overworld first), start(), then either
 * runTickLoop() on the server thread (20 ticks a second at the default rate, until halt()) or
 * tickOnce() per step in tests, and stopServer() when done with tickOnce. Each tick posts
 * ServerTickEvent.Pre, ticks every level, runs the tickables, posts ServerTickEvent.Post, and
 * records how long the tick and each level took (the last 100 ticks).
 */
public class MinecraftServer extends BlockableEventLoop implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final int TICK_SAMPLES = 100;

    private final Path serverDirectory;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, long[]> levelTickTimes = new HashMap<>();
    private final long[] tickTimesNanos = new long[TICK_SAMPLES];
    private final TickRateManager tickRateManager = new TickRateManager();
    private final PlayerList playerList;
    private final List<Runnable> tickables = new ArrayList<>();
    private Commands commands;
    private int tickCount;
    private long averageTickTimeNanos;
    private int compressionThreshold = 256;
    private int operatorUserPermissionLevel = 4;
    private volatile Consumer<String> console = System.out::println;
    private volatile boolean running;
    private volatile boolean started;
    private volatile boolean stopped;

    public MinecraftServer(Path serverDirectory, boolean dedicated) {
        this.serverDirectory = serverDirectory.toAbsolutePath().normalize();
        this.dedicated = dedicated;
        this.playerList = new PlayerList(this);
    }

    // ---- levels ----

    /** Adds a level and posts LevelEvent.Load for it. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        levelTickTimes.put(level.dimension(), new long[TICK_SAMPLES]);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    // ---- players, commands, settings ----

    public PlayerList getPlayerList() { return playerList; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    /** The command tree; null until start(). */
    public Commands getCommands() { return commands; }

    /** The console's source: operator level 4, in the overworld at its spawn, output printed by this server. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel ow = overworld();
        Vec3 pos = ow == null ? Vec3.ZERO : new Vec3(ow.getSharedSpawnPos().getX(), ow.getSharedSpawnPos().getY(),
                ow.getSharedSpawnPos().getZ());
        return new CommandSourceStack(this, pos, ow, 4, "Server", Component.literal("Server"), this, null);
    }

    /** Runs a console line (with or without '/') as the console; its output is printed. Returns the result, 0 on failure. */
    public int runConsoleCommand(String line) {
        return commands.performPrefixedCommand(createCommandSourceStack(), line);
    }

    public int getOperatorUserPermissionLevel() { return operatorUserPermissionLevel; }

    public void setOperatorUserPermissionLevel(int level) { operatorUserPermissionLevel = level; }

    /** The permission level of a player with this profile: the operator level for operators, else 0. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? operatorUserPermissionLevel : 0;
    }

    public Path getServerDirectory() { return serverDirectory; }

    public boolean isDedicatedServer() { return dedicated; }

    public int getCompressionThreshold() { return compressionThreshold; }

    public void setCompressionThreshold(int threshold) { compressionThreshold = threshold; }

    public TickRateManager tickRateManager() { return tickRateManager; }

    // ---- console output ----

    /** Where console output goes (one line per message); System.out unless set. */
    public void setConsole(Consumer<String> console) { this.console = console; }

    @Override
    public void sendSystemMessage(Component message) {
        for (String line : message.getString().split("\n", -1)) console.accept(line);
    }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }

    // ---- tick statistics ----

    public int getTickCount() { return tickCount; }

    /** Mean duration of the recorded ticks (up to the last 100), in nanoseconds. */
    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }

    /** Durations of the last 100 ticks in nanoseconds, indexed by tick count modulo 100. */
    public long[] getTickTimesNanos() { return tickTimesNanos.clone(); }

    /** The same for one level (only its level tick), or null for a dimension this server does not have. */
    public long[] getTickTime(ResourceKey<Level> dim) {
        long[] t = levelTickTimes.get(dim);
        return t == null ? null : t.clone();
    }

    // ---- data ----

    private Map<TagKey<EntityType<?>>, List<EntityType<?>>> entityTypeTags = Map.of();

    /** The entity type tags loaded last, as they are sent to clients. */
    public ClientboundUpdateTagsPacket tagsPacket() { return ClientboundUpdateTagsPacket.of(entityTypeTags); }

    /**
     * Loads the entity type tags of the world's data packs, files
     * {@code world/datapacks/<pack>/data/<namespace>/tags/entity_type/<path>.json} holding
     * {@code {"values": ["<type id>", ...]}} (a type id not made yet gets a plain type), replacing the
     * previous tags, then posts TagsUpdatedEvent and sends the tags to every player. Runs at start and
     * on /reload.
     */
    public void reloadTags() {
        Map<TagKey<EntityType<?>>, List<EntityType<?>>> tags = new HashMap<>();
        Path packs = serverDirectory.resolve("world/datapacks");
        if (Files.isDirectory(packs)) {
            try (Stream<Path> files = Files.walk(packs)) {
                Pattern name = Pattern.compile("[^/]+/data/([^/]+)/tags/entity_type/(.+)\\.json");
                for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                    Matcher n = name.matcher(packs.relativize(f).toString().replace('\\', '/'));
                    if (!n.matches()) continue;
                    TagKey<EntityType<?>> key = TagKey.create(Registries.ENTITY_TYPE,
                            ResourceLocation.fromNamespaceAndPath(n.group(1), n.group(2)));
                    String json = Files.readString(f);
                    Matcher m = Pattern.compile("\"([^\"]+)\"")
                            .matcher(json.substring(Math.max(0, json.indexOf('[')), json.lastIndexOf(']') + 1));
                    List<EntityType<?>> values = tags.computeIfAbsent(key, k -> new ArrayList<>());
                    while (m.find()) values.add(EntityType.getOrRegisterPlain(ResourceLocation.parse(m.group(1))));
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Cannot load the data pack tags", e);
            }
        }
        synchronized (BuiltInRegistries.ENTITY_TYPE) {
            BuiltInRegistries.ENTITY_TYPE.resetTags();
            tags.forEach(BuiltInRegistries.ENTITY_TYPE::bindTag);
        }
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        entityTypeTags = tags;
        ClientboundUpdateTagsPacket sync = tagsPacket();
        for (ServerPlayer p : playerList.getPlayers()) if (p.connection != null) p.connection.send(sync);
    }

    // ---- lifecycle ----

    /** Creates the command tree (posting RegisterCommandsEvent), then posts ServerStarting and ServerStarted. */
    public void start() {
        if (started) return;
        started = true;
        running = true;
        thread = Thread.currentThread();
        ServerLifecycleHooks.handleServerAboutToStart(this);
        reloadTags();
        commands = new Commands();
        ServerLifecycleHooks.handleServerStarting(this);
        ServerLifecycleHooks.handleServerStarted(this);
    }

    public boolean isRunning() { return running; }

    public boolean isStopped() { return stopped; }

    /**
     * Runs the server on the calling thread: starts it if needed, ticks at the tick rate until
     * halt(), running queued tasks between ticks, then stops it. A tick that throws ends the loop
     * (the error and any crash report are logged) and the server still stops.
     */
    public void runTickLoop() {
        start();
        thread = Thread.currentThread();
        try {
            long next = System.nanoTime();
            while (running) {
                long now = System.nanoTime();
                if (now - next > 2_000_000_000L) {
                    LOGGER.warn("Server is {} ms behind, skipping ticks", (now - next) / 1_000_000L);
                    next = now;
                }
                next += tickRateManager.nanosecondsPerTick();
                final long deadline = next;
                runAllTasks();
                tickServer(() -> System.nanoTime() < deadline);
                while (running && System.nanoTime() < next) {
                    if (!runOneTask()) LockSupport.parkNanos(Math.min(1_000_000L, next - System.nanoTime()));
                }
            }
        } catch (ReportedException e) {
            LOGGER.error("Server crashed\n{}", e.getReport().getFriendlyReport(ReportType.CRASH));
        } catch (Throwable t) {
            LOGGER.error("Server tick loop failed", t);
        } finally {
            running = false;
            stopServer();
        }
    }

    /** One tick on the calling thread (queued tasks first); for tests and stepping. */
    public void tickOnce() {
        thread = Thread.currentThread();
        runAllTasks();
        long deadline = System.nanoTime() + tickRateManager.nanosecondsPerTick();
        tickServer(() -> System.nanoTime() < deadline);
    }

    /** One server tick: ServerTickEvent.Pre, the levels and tickables, ServerTickEvent.Post; then the timing is recorded. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        tickRateManager.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickChildren(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        tickTimesNanos[tickCount % TICK_SAMPLES] = System.nanoTime() - start;
        int n = Math.min(tickCount, TICK_SAMPLES);
        long sum = 0;
        for (long t : tickTimesNanos) sum += t;
        averageTickTimeNanos = sum / n;
    }

    /** Ticks every level (timing each one), then every tickable. */
    public void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : getAllLevels()) {
            long t0 = System.nanoTime();
            level.tick(hasTimeLeft);
            levelTickTimes.get(level.dimension())[tickCount % TICK_SAMPLES] = System.nanoTime() - t0;
        }
        for (Runnable r : List.copyOf(tickables)) r.run();
    }

    /** Adds work run at the end of every tick (for example, the network's flush). */
    public void addTickable(Runnable tickable) { tickables.add(tickable); }

    /**
     * Asks the tick loop to stop after the current tick. With {@code waitForShutdown} from another
     * thread, waits until the loop has stopped the server.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
        Thread t = thread;
        if (waitForShutdown && t != Thread.currentThread() && t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Posts ServerStopping, logs every player out, unloads the levels (LevelEvent.Unload), posts ServerStopped. */
    public void stopServer() {
        if (stopped || !started) return;
        stopped = true;
        running = false;
        ServerLifecycleHooks.handleServerStopping(this);
        playerList.removeAll();
        for (ServerLevel level : getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        ServerLifecycleHooks.handleServerStopped(this);
    }

    // ---- main thread ----

    /** Runs every queued task on the calling thread. */
    public void runAllTasks() {
        while (runOneTask()) {
            // keep going
        }
    }

    private boolean runOneTask() {
        Runnable r = tasks.poll();
        if (r == null) return false;
        try {
            r.run();
        } catch (ReportedException e) {
            throw e;
        } catch (Throwable t) {
            LOGGER.error("Error running a server task", t);
        }
        return true;
    }
}
