/*
 * Registers the admin-only /tnnet tick command tree and carries out each branch: switching
 * parallel ticking, printing counters from ParRuntime and TnScheduler, hashing the area around the
 * caller, spawning or clearing a test scenario, starting a self test, and listing or reloading the
 * allowlist. Each executor reads its arguments from the command context, calls into the tick
 * classes and sends the result lines back to the source through say. Every executor returns 1. The
 * status command and statusLines both build on statusText, so the same text appears in both
 * places.
 */
package com.dralevio.tnnet.tick;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.dralevio.tnnet.api.TnAdmin;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.tick.par.Allowlist;
import com.dralevio.tnnet.tick.par.ParRuntime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The /tnnet tick subtree: parallel tick toggle, status, tick hash, test scenarios, selftest and allowlist.
 * All gated on TnAdmin.
 */
public final class TickCommands {
    private TickCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Both the root literal and the tick literal require TnAdmin.isAdmin. Optional numeric
        // arguments are chained, so each shorter form uses defaults: hash radius 8, scenario spawn
        // 4 regions with 12 per region, clear 4 regions, and selftest 200 ticks with 4 regions and
        // 12 per region. Brigadier rejects out-of-range values before any executor runs; for
        // example, hash 65 fails, and so does selftest with a regions value of 1, since selftest
        // needs at least 2.
        d.register(Commands.literal("tnnet")
                .requires(TnAdmin::isAdmin)
                .then(Commands.literal("tick")
                        .requires(TnAdmin::isAdmin)
                        .then(Commands.literal("status").executes(TickCommands::status))
                        .then(Commands.literal("par")
                                .then(Commands.literal("on").executes(c -> setPar(c, true)))
                                .then(Commands.literal("off").executes(c -> setPar(c, false))))
                        .then(Commands.literal("hash")
                                .executes(c -> hash(c, 8))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(0, 64))
                                        .executes(c -> hash(c, IntegerArgumentType.getInteger(c, "radius")))))
                        .then(Commands.literal("scenario")
                                .then(Commands.literal("spawn").executes(c -> scnSpawn(c, 4, 12))
                                        .then(Commands.argument("regions", IntegerArgumentType.integer(1, 16))
                                                .executes(c -> scnSpawn(c, IntegerArgumentType.getInteger(c, "regions"), 12))
                                                .then(Commands.argument("per", IntegerArgumentType.integer(1, 200))
                                                        .executes(c -> scnSpawn(c, IntegerArgumentType.getInteger(c, "regions"),
                                                                IntegerArgumentType.getInteger(c, "per"))))))
                                .then(Commands.literal("clear").executes(c -> scnClear(c, 4))
                                        .then(Commands.argument("regions", IntegerArgumentType.integer(1, 16))
                                                .executes(c -> scnClear(c, IntegerArgumentType.getInteger(c, "regions"))))))
                        .then(Commands.literal("selftest").executes(c -> selftest(c, 200, 4, 12))
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(20, 12000))
                                        .executes(c -> selftest(c, IntegerArgumentType.getInteger(c, "ticks"), 4, 12))
                                        .then(Commands.argument("regions", IntegerArgumentType.integer(2, 16))
                                                .executes(c -> selftest(c, IntegerArgumentType.getInteger(c, "ticks"),
                                                        IntegerArgumentType.getInteger(c, "regions"), 12))
                                                .then(Commands.argument("per", IntegerArgumentType.integer(1, 200))
                                                        .executes(c -> selftest(c,
                                                                IntegerArgumentType.getInteger(c, "ticks"),
                                                                IntegerArgumentType.getInteger(c, "regions"),
                                                                IntegerArgumentType.getInteger(c, "per")))))))
                        .then(Commands.literal("allow")
                                .then(Commands.literal("list").executes(c -> {
                                    // Prints whatever lines Allowlist.describe returns. If it
                                    // returns none, the command sends nothing and still succeeds.
                                    for (String s : Allowlist.describe()) say(c, s);
                                    return 1;
                                }))
                                .then(Commands.literal("reload").executes(c -> {
                                    // The reload runs before printing, so the listed lines reflect
                                    // the reloaded state.
                                    Allowlist.reload();
                                    for (String s : Allowlist.describe()) say(c, s);
                                    return 1;
                                })))));
    }

    private static void say(CommandContext<CommandSourceStack> c, String s) {
        // With false, the feedback goes only to the source and is not broadcast to other
        // operators.
        c.getSource().sendSuccess(() -> Component.literal(s), false);
    }

    private static int setPar(CommandContext<CommandSourceStack> c, boolean on) {
        // Stored in the generic settings store as 1.0 or 0.0 under the setting's id, which is the
        // form TickSettings.PAR_ENABLED.on() reads back in statusText.
        TnSettings.set(TickSettings.PAR_ENABLED.id, on ? 1.0 : 0.0);
        // The ParRuntime taint is cleared on every toggle, whether it switches on or off.
        ParRuntime.clearTaint();
        say(c, "Параллельный тик регионов: " + (on ? "ВКЛ" : "ВЫКЛ"));
        return 1;
    }

    /**
     * Wraps each statusText line as a literal Component, for callers that need components rather
     * than chat sends.
     */
    public static List<Component> statusLines(MinecraftServer server) {
        List<Component> l = new ArrayList<>();
        for (String s : statusText()) l.add(Component.literal(s));
        return l;
    }

    static List<String> statusText() {
        List<String> l = new ArrayList<>();
        // The auto-off note is added only when ParRuntime.lastAutoOff is non-empty.
        l.add("Параллельный тик: " + (TickSettings.PAR_ENABLED.on() ? "ВКЛ" : "ВЫКЛ")
                + ", потоков " + TickSettings.PAR_THREADS.getInt()
                + ", регион " + TickSettings.PAR_REGION.getInt() + " чанков"
                + ", мин. объектов " + TickSettings.PAR_MIN.getInt()
                + (ParRuntime.lastAutoOff.isEmpty() ? "" : " | авто-выкл: " + ParRuntime.lastAutoOff));
        // phases is read once and used both for the zero check and as the divisor, so both see the
        // same value. Example: PHASE_NANOS 6,000,000 over 4 phases gives 6,000,000 / 1e6 / 4 =
        // 1.500 ms. Locale.ROOT keeps the decimal point a dot whatever the server's locale.
        long phases = ParRuntime.PHASES.get();
        l.add(String.format(Locale.ROOT, "  фаз=%d, сущностей параллельно=%d, блок-сущн.=%d, "
                        + "эскалаций=%d, нарушений=%d, ошибок=%d, регионов посл.=%d, ср. фаза=%.3f мс",
                phases, ParRuntime.PAR_ENTITIES.get(), ParRuntime.PAR_BLOCK_ENTITIES.get(),
                ParRuntime.ESCALATIONS.get(), ParRuntime.VIOLATIONS.get(), ParRuntime.ERRORS.get(),
                ParRuntime.taintedCount(),
                phases == 0 ? 0.0 : ParRuntime.PHASE_NANOS.get() / 1e6 / phases));
        // Each reason line shows at most eight reasons by count, or "-" when the map is empty.
        l.add("  эскалации: " + top(ParRuntime.ESC_BY_REASON));
        l.add("  нарушения: " + top(ParRuntime.VIOL_BY_REASON));
        // Scheduler counters are read one by one, so the figures on this line are not one
        // consistent snapshot.
        l.add("Планировщик TN: " + (TickSettings.SCHED_ENABLED.on() ? "ВКЛ" : "ВЫКЛ")
                + ", потоков " + TickSettings.SCHED_THREADS.getInt()
                + ", задач=" + TnScheduler.SUBMITTED.get()
                + ", применено=" + TnScheduler.APPLIED.get()
                + ", опозданий=" + TnScheduler.LATE.get()
                + ", выброшено=" + TnScheduler.DROPPED_OLD.get()
                + ", ошибок=" + TnScheduler.FAILED.get()
                + ", в очереди=" + TnScheduler.pendingCount());
        l.add("  snapshot map: фаз=" + TnScheduler.MAP_PHASES.get()
                + ", элементов=" + TnScheduler.MAP_ITEMS.get());
        return l;
    }

    /**
     * Sorts the entries by descending sum, keeps at most eight and joins them as key=count, each
     * followed by a space. For example, {a=3, b=7} gives "b=7 a=3 ". An empty map gives "-".
     */
    private static String top(Map<String, LongAdder> m) {
        StringBuilder sb = new StringBuilder();
        m.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                .limit(8)
                .forEach(e -> sb.append(e.getKey()).append('=').append(e.getValue().sum()).append(' '));
        return sb.length() == 0 ? "-" : sb.toString();
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        for (String s : statusText()) say(c, s);
        return 1;
    }

    /**
     * Hashes around the block containing the source's position, within radius 0 to 64. The printed
     * line also records the dimension, the par flag and the game time, so results taken with par
     * on and off can be told apart.
     */
    private static int hash(CommandContext<CommandSourceStack> c, int radius) {
        ServerLevel level = c.getSource().getLevel();
        BlockPos pos = BlockPos.containing(c.getSource().getPosition());
        TickHash.Result r = TickHash.compute(level, pos, radius);
        String line = "hash dim=" + level.dimension().location() + " center=" + pos.toShortString()
                + " r=" + radius + " par=" + (TickSettings.PAR_ENABLED.on() ? 1 : 0)
                + " tick=" + level.getGameTime() + " " + r.line();
        say(c, line);
        try {
            // Each line is also appended to tnnet-tick-hash.log in the server directory, and the
            // file is created on first use. Any write failure is ignored, so the command still
            // succeeds once the chat line has been sent.
            Path p = level.getServer().getServerDirectory().resolve("tnnet-tick-hash.log");
            Files.writeString(p, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
        return 1;
    }

    /**
     * The area is built from the caller's block position, the region count and the configured
     * region size in chunks. Running it from another spot or after changing PAR_REGION gives a
     * different area.
     */
    private static TickScenario.Area areaAt(CommandContext<CommandSourceStack> c, int regions) {
        BlockPos pos = BlockPos.containing(c.getSource().getPosition());
        return TickScenario.area(pos, regions, TickSettings.PAR_REGION.getInt());
    }

    private static int scnSpawn(CommandContext<CommandSourceStack> c, int regions, int per) {
        ServerLevel level = c.getSource().getLevel();
        TickScenario.Area a = areaAt(c, regions);
        // The chunks are force-loaded before spawning starts. The reply suggests a hash command
        // using the area's own radius and center, so the hash covers exactly the spawned area.
        TickScenario.forceLoad(level, a, true);
        int n = TickScenario.spawn(level, a, TickSettings.PAR_REGION.getInt(), per);
        say(c, "Сценарий: " + n + " объектов, область " + a
                + " (принудительно загружена). Хэш: /tnnet tick hash " + a.radius()
                + " из центра " + a.center().toShortString());
        return 1;
    }

    private static int scnClear(CommandContext<CommandSourceStack> c, int regions) {
        ServerLevel level = c.getSource().getLevel();
        TickScenario.Area a = areaAt(c, regions);
        // Clearing works in the reverse order of scnSpawn: entities are removed first, then the
        // force-load is released. The area is worked out again from the current position, so clear
        // has to run from the same spot with the same region count to cover what spawn loaded.
        int n = TickScenario.clear(level, a);
        TickScenario.forceLoad(level, a, false);
        say(c, "Сценарий убран: " + n + " сущностей");
        return 1;
    }

    private static int selftest(CommandContext<CommandSourceStack> c, int ticks, int regions, int per) {
        CommandSourceStack src = c.getSource();
        // The source is captured in the callback, so every line TickSelfTest reports reaches the
        // player or console that started it.
        TickSelfTest.start(src.getServer(), ticks, regions, per, false,
                s -> src.sendSuccess(() -> Component.literal(s), false));
        return 1;
    }
}
