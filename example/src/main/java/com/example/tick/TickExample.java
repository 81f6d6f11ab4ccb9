// Example: how another mod uses TN-Net's tick API (TnScheduler, TnPrefetch, TnThreads), and an entity
// whose tick looks around itself, to watch the parallel tick's worker guards (not part of TN-Net).
package com.example.tick;

import com.dralevio.tnnet.api.TnThreads;
import com.dralevio.tnnet.tick.TnPrefetch;
import com.dralevio.tnnet.tick.TnScheduler;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * /tnexample sched N (N tasks through TnScheduler, applied after a level tick), map N (TnScheduler.map
 * and TnThreads.workers), touch (a compute task that sets a block: it fails), height X Z (reads a column's
 * height through a TnPrefetch window, then every level tick). The entity tnexample:scanner counts the entities within 24 blocks of it every tick.
 */
public final class TickExample {
    private TickExample() {}

    public static final class Scanner extends Entity {
        /**
         * Count from the latest tick; 0 until the entity has ticked once.
         */
        public int seen;

        public Scanner(EntityType<? extends Scanner> type, Level level) { super(type, level); }

        @Override
        public void tick() {
            super.tick();
            // Passing this excludes the scanner itself; inflate grows the box by 24 on every side,
            // so a 0.5-block box becomes 48.5 wide, and every entity whose box intersects it
            // counts.
            seen = level().getEntities(this, getBoundingBox().inflate(24)).size();
        }
    }

    /**
     * Registered during class initialisation, which the first call to init triggers.
     */
    public static final EntityType<Scanner> SCANNER = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("tnexample", "scanner"),
            new EntityType<>(Scanner::new, 0.5F, 0.5F, 8, 20, false));

    /** Surface height of a column (x, z packed as BlockPos), computed in the prefetch read phase. */
    static final TnPrefetch<BlockPos, Integer> HEIGHT = TnPrefetch.create("tnexample.height",
            (level, p) -> level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ()));

    /** Columns whose height is read every level tick (through the prefetch window). */
    static final Set<BlockPos> WATCHED = ConcurrentHashMap.newKeySet();

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Every server level reads each watched column on every tick and drops the value: only
            // the lookup itself matters; client levels are skipped.
            if (e.getLevel() instanceof ServerLevel sl) for (BlockPos p : WATCHED) HEIGHT.get(sl, p);
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> e.getDispatcher().register(Commands.literal("tnexample")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("sched").then(Commands.argument("n", IntegerArgumentType.integer(1, 100000))
                        .executes(c -> sched(c, IntegerArgumentType.getInteger(c, "n")))))
                .then(Commands.literal("map").then(Commands.argument("n", IntegerArgumentType.integer(1, 100000))
                        .executes(c -> map(c, IntegerArgumentType.getInteger(c, "n")))))
                .then(Commands.literal("touch").executes(TickExample::touch))
                .then(Commands.literal("height").then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("z", IntegerArgumentType.integer()).executes(TickExample::height))))));
    }

    private static void say(CommandSourceStack s, String text) {
        // false keeps the reply from being broadcast to other operators.
        s.sendSuccess(() -> Component.literal("[tnexample] " + text), false);
    }

    private static int sched(CommandContext<CommandSourceStack> c, int n) {
        CommandSourceStack src = c.getSource();
        // Lambdas cannot assign captured locals, so a two-slot array holds the running sum in [0]
        // and the count of applied results in [1]; the closing message fires when the count
        // reaches n.
        long[] sum = new long[2];
        for (int i = 1; i <= n; i++) {
            // The input is a long so squares add without int overflow: n = 3 gives 1 + 4 + 9 = 14,
            // and n = 100000 gives 333,338,333,350,000, far past the int range.
            TnScheduler.submit(src.getLevel(), (long) i, v -> v * v, r -> {
                sum[0] += r;
                if (++sum[1] == n) say(src, "applied " + n + " tasks at game time " + src.getLevel().getGameTime() + ", sum of squares " + sum[0]);
            });
        }
        // Sent straight after submission, before any result is applied, so the two game times show
        // how long application took.
        say(src, "submitted " + n + " tasks at game time " + src.getLevel().getGameTime());
        return 1;
    }

    private static int map(CommandContext<CommandSourceStack> c, int n) {
        List<Integer> in = new ArrayList<>();
        for (int i = 1; i <= n; i++) in.add(i);
        // One thread name per element; printing them distinct and sorted shows which threads ran
        // the map.
        List<String> threads = TnScheduler.map(in, i -> Thread.currentThread().getName());
        // Second pass computes squares as long: n = 4 gives 1 + 4 + 9 + 16 = 30.
        long sum = TnScheduler.map(in, i -> (long) i * i).stream().mapToLong(Long::longValue).sum();
        // join blocks the command until a worker thread has returned its name.
        String pool = CompletableFuture.supplyAsync(() -> Thread.currentThread().getName(), TnThreads.workers()).join();
        say(c.getSource(), "map " + n + ": sum of squares " + sum + ", ran on " + threads.stream().distinct().sorted().toList()
                + "; TnThreads.workers runs on " + pool);
        return 1;
    }

    private static int touch(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        // Flag 3 both notifies neighbours and sends the change to clients; the target is the block
        // containing the command source's position.
        TnScheduler.submit(level, BlockPos.containing(c.getSource().getPosition()),
                p -> level.setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 3), r -> say(c.getSource(), "block set"));
        say(c.getSource(), "submitted a compute task that sets a block");
        return 1;
    }

    private static int height(CommandContext<CommandSourceStack> c) {
        // y is fixed at 0 so each column has one key, and repeating height for the same x and z
        // leaves a single entry in WATCHED.
        BlockPos p = new BlockPos(IntegerArgumentType.getInteger(c, "x"), 0, IntegerArgumentType.getInteger(c, "z"));
        WATCHED.add(p);
        // Read once now; since the column was just added to WATCHED, every later level tick reads
        // it as well.
        int h = HEIGHT.get(c.getSource().getLevel(), p);
        // The prefetch counters are static fields of TnPrefetch, printed as their totals at the
        // moment of the command.
        say(c.getSource(), "height at " + p.getX() + " " + p.getZ() + " = " + h + " (prefetch hits " + TnPrefetch.HITS.get()
                + ", misses " + TnPrefetch.MISSES.get() + ", computed " + TnPrefetch.COMPUTED.get() + ")");
        return 1;
    }
}
