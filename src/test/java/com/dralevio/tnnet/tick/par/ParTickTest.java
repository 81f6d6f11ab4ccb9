/*
 * Integration tests for parallel region ticking: which entities and block entities run on region
 * worker threads, the order of region colours, the allowlist file and its parsing, the guards that
 * count out-of-region access and taint regions, and the fuse that turns parallel ticking off after
 * too many violations. Probe entities of three registered test types record the thread and game
 * time of each tick. Tests spawn them through console commands, step the server, and read back
 * where and when they ticked. Settings changed through set are remembered and restored after each
 * test, together with the allowlist file, taint state and any joined client.
 */
package com.dralevio.tnnet.tick.par;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.RunningMod;
import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;
import com.dralevio.tnnet.tick.TickSettings;
import com.dralevio.tnnet.tick.par.ParRuntime.Ctx;

import host.ClientMain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ParTickTest {
    /** A test entity: notes the thread and the order of its ticks; with a reach it looks for entities around it. */
    static final class Probe extends Entity {
        /**
         * Shared by every probe and appended to from worker threads, hence a synchronized list;
         * code iterating it must hold its lock, as the order test does.
         */
        static final List<String> TICKS = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile because a worker thread writes these during a tick and the test thread reads
         * them after the step.
         */
        volatile String thread = "";
        volatile double reach;
        volatile RuntimeException fail;

        Probe(EntityType<? extends Probe> type, Level level) { super(type, level); }

        @Override
        public void tick() {
            super.tick();
            thread = Thread.currentThread().getName();
            TICKS.add(level().getGameTime() + " " + getId());
            // Thrown after the tick is recorded, so a failing tick still shows in TICKS.
            if (fail != null) throw fail;
            // With a reach set, the box query covers neighbours beyond the probe's region, which
            // is how the guard test provokes entityQuery violations.
            if (reach > 0) level().getEntities(this, getBoundingBox().inflate(reach));
        }
    }

    /**
     * All three types share the Probe class and differ only in registry id, so the allowlist can
     * list one as entity, one as mob and leave one unlisted.
     */
    static final EntityType<Probe> PROBE = type("probe"), MOB = type("mobprobe"), OTHER = type("other");

    static EntityType<Probe> type(String id) {
        // Registration happens once, when the class is loaded.
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("tnnettest", id),
                new EntityType<>(Probe::new, 0.5F, 0.5F, 4, 20, false));
    }

    /**
     * Thread name prefixes that tell worker ticks from main-thread ticks.
     */
    static final String WORKER = "TN-Tick-Region", MAIN = "Server thread";
    /**
     * Values from before the test, keyed by setting id, for restore to put back.
     */
    private final Map<String, Double> saved = new HashMap<>();
    private final List<Entity> spawned = new ArrayList<>();
    /**
     * Allowlist file text from before the first append; stays null when a test does not change the
     * file.
     */
    private String allowText;
    private ClientMain client;

    static MinecraftServer server() {
        try { return RunningMod.server().server; } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static ServerLevel level() { return server().overworld(); }

    static <T> T onMain(Supplier<T> s) throws Exception { return server().submit(s).get(); }

    static String console(String line) throws Exception { return RunningMod.console(line); }

    void set(TnSetting s, double v) {
        // putIfAbsent keeps the first saved value, so changing the same setting twice still
        // restores its value from before the test.
        saved.putIfAbsent(s.id, s.get());
        TnSettings.set(s.id, v);
    }

    static Path allowFile() throws Exception { return RunningMod.dir().resolve("config/tnnet/tick-allowlist.txt"); }

    /** Adds lines to the allowlist file and reloads it, as an admin would. */
    void allow(String... lines) throws Exception {
        if (allowText == null) allowText = Files.readString(allowFile());
        Files.write(allowFile(), List.of(lines), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        // The reload reply must mention the id from the first added line; for "entity
        // tnnettest:probe" it must contain tnnettest:probe.
        assertTrue(console("/tnnet tick allow reload").contains(lines[0].split(" ")[1]));
    }

    Probe spawn(String type, double x, double z, String... velocity) throws Exception {
        // The console reply ends with id=<n>; the regex strips everything up to it so the spawned
        // entity can be looked up. Probes spawn at y = -60 with optional velocity arguments.
        String out = console("spawn tnnettest:" + type + " " + x + " -60 " + z + " " + String.join(" ", velocity));
        Probe p = (Probe) level().getEntity(Integer.parseInt(out.trim().replaceAll(".*id=", "")));
        spawned.add(p);
        return p;
    }

    static long reason(Map<String, LongAdder> m, String key) {
        LongAdder a = m.get(key);
        // A missing key means no event with that reason yet, so it counts as zero.
        return a == null ? 0 : a.sum();
    }

    /** Starts a new one-minute fuse window. */
    static void newFuseWindow() throws Exception {
        // Works by reflection on the private static field fuseWindowStart, so renaming that field
        // breaks this helper.
        var f = ParRuntime.class.getDeclaredField("fuseWindowStart");
        f.setAccessible(true);
        ((AtomicLong) f.get(null)).set(0);
    }

    @AfterEach
    void restore() throws Exception {
        // Discards spawned probes on the server thread, then restores settings and the allowlist
        // file. Allowlist.load runs even when the file was untouched, so entries a test applied
        // directly are replaced by the file's contents.
        onMain(() -> { spawned.forEach(Entity::discard); return null; });
        saved.forEach(TnSettings::set);
        if (allowText != null) Files.writeString(allowFile(), allowText);
        Allowlist.load(allowFile());
        ParRuntime.clearTaint();
        // The disconnect runs only when the fuse test joined a client.
        if (client != null) client.console("disconnect");
    }

    @Test
    void statusPageAndParToggle() throws Exception {
        Ctx c = new Ctx();
        c.set(level(), 100, 100, 2);
        // Records a violation first so that turning parallel ticking on can be seen to reset the
        // tainted count to 0, while the per-reason count status-test=1 stays in the status page.
        ParRuntime.violation(c, "status-test");
        assertTrue(ParRuntime.taintedCount() > 0);
        assertEquals("Параллельный тик регионов: ВКЛ\n", console("/tnnet tick par on"));
        assertTrue(TickSettings.PAR_ENABLED.on());
        assertEquals(0, ParRuntime.taintedCount());
        String st = console("/tnnet tick status");
        assertTrue(st.startsWith("Параллельный тик: ВКЛ, потоков "), st);
        assertTrue(st.contains("\n  нарушения: ") && st.contains("status-test=1") && st.contains("\nПланировщик TN: ВКЛ, потоков "), st);
        assertTrue(console("/tnnet page tick").contains("Параллельный тик: ВКЛ, потоков "));
        assertEquals("Параллельный тик регионов: ВЫКЛ\n", console("/tnnet tick par off"));
        assertFalse(TickSettings.PAR_ENABLED.on());
    }

    @Test
    void allowListIsWrittenListedAndReloaded() throws Exception {
        // On a fresh run the file holds exactly the default list.
        assertEquals(Allowlist.DEFAULT, Files.readAllLines(allowFile()));
        String list = console("/tnnet tick allow list");
        // Line order is entity, mob, be; the mob line is marked off while PAR_MOBS is off.
        assertTrue(list.startsWith("entity: minecraft:item, minecraft:experience_orb, ") && list.contains("\nmob (выкл): minecraft:cow, ")
                && list.contains("\nbe: minecraft:furnace, "), list);
        allow("be tnnettest:oven");
        // The appended entry follows the defaults at the end of the be line.
        assertTrue(console("/tnnet tick allow list").contains(", minecraft:brewing_stand, tnnettest:oven\n"));
    }

    @Test
    void parallelTickRunsAllowlistedEntitiesAndBlockEntitiesOnWorkers() throws Exception {
        allow("entity tnnettest:probe");
        set(TickSettings.PAR_MIN, 0);
        console("/tnnet tick par on");
        Probe p = spawn("probe", 8.5, 8.5);
        // The furnace stands only for the three steps and is replaced with air before the asserts,
        // so it does not outlive this test.
        console("block 3 -60 20 minecraft:furnace");
        BlockEntity furnace = onMain(() -> level().getBlockEntity(new BlockPos(3, -60, 20)));
        // Counters and the furnace's tick count are read before stepping, so increases show work
        // done in parallel during the steps.
        long ents = ParRuntime.PAR_ENTITIES.get(), bes = ParRuntime.PAR_BLOCK_ENTITIES.get(), ticks = furnace.getTicks();
        console("step 3");
        console("block 3 -60 20 minecraft:air");
        assertTrue(p.thread.startsWith(WORKER), p.thread);
        assertTrue(ParRuntime.PAR_ENTITIES.get() > ents);
        assertTrue(ParRuntime.PAR_BLOCK_ENTITIES.get() > bes && furnace.getTicks() > ticks);
    }

    @Test
    void candidatesTickOnWorkersByRegionColourAndTheRestOnTheMainThread() throws Exception {
        allow("entity tnnettest:probe", "mob tnnettest:mobprobe");
        set(TickSettings.PAR_MIN, 0);
        set(TickSettings.PAR_REGION, 2);
        set(TickSettings.PAR_TAINT, 200);
        set(TickSettings.PAR_MOBS, 0);
        set(TickSettings.PAR_ENABLED, 1);
        // regions of 2x2 chunks: (1,1) colour 3, (0,1) 2, (1,0) 1, (-1,0) 1, (0,0) 0
        Probe[] cands = {spawn("probe", 40.5, 40.5), spawn("probe", 8.5, 40.5), spawn("probe", 40.5, 8.5),
                spawn("probe", -20.5, 8.5), spawn("probe", 8.5, 8.5)};
        int[] colour = {3, 2, 1, 1, 0};
        // mob is excluded while PAR_MOBS is 0, other is not allowlisted, and vehicle and rider are
        // joined by riding. tainted sits in chunk (-2,-2), which with 2-chunk regions is region
        // (-1,-1), the region the violation below taints. All of these must tick on the main
        // thread.
        Probe mob = spawn("mobprobe", 12.5, 12.5), other = spawn("other", 12.5, 4.5), vehicle = spawn("probe", 20.5, 4.5),
                rider = spawn("probe", 20.5, 4.5), tainted = spawn("probe", -20.5, -20.5);
        // Riding is set up on the server thread, since it changes both entities' state.
        onMain(() -> rider.startRiding(vehicle));
        Ctx c = new Ctx();
        c.set(level(), -1, -1, 2);
        ParRuntime.violation(c, "test");
        console("step 3");
        for (Probe p : cands) assertTrue(p.thread.startsWith(WORKER), p.thread);
        for (Probe p : List.of(mob, other, vehicle, rider, tainted)) assertEquals(MAIN, p.thread);
        // Collects this tick's records on the server thread, holding the list's lock because
        // workers append to it.
        List<Integer> order = onMain(() -> {
            String now = level().getGameTime() + " ";
            List<Integer> o = new ArrayList<>();
            synchronized (Probe.TICKS) {
                for (String t : Probe.TICKS) {
                    if (!t.startsWith(now)) continue;
                    int id = Integer.parseInt(t.substring(now.length()));
                    for (int i = 0; i < cands.length; i++) if (cands[i].getId() == id) o.add(colour[i]);
                    // The main-thread entities must tick before the first candidate, so the colour
                    // list must still be empty when the tainted probe's record appears.
                    if (id == tainted.getId()) assertTrue(o.isEmpty(), "the rest tick before the candidates");
                }
            }
            return o;
        });
        // Colours run in ascending order; the two colour-1 probes may tick in either order, but
        // both map to 1.
        assertEquals(List.of(0, 1, 1, 2, 3), order);

        set(TickSettings.PAR_MOBS, 1);
        console("step 2");
        assertTrue(mob.thread.startsWith(WORKER), mob.thread);
        // With removeErroringEntities on, a ReportedException thrown on a worker must remove the
        // probe rather than crash the server.
        NeoForgeConfig.SERVER.removeErroringEntities.set(true);
        cands[1].fail = new ReportedException(CrashReport.forThrowable(new IllegalStateException("test"), "test"));
        console("step 2");
        assertTrue(cands[1].isRemoved(), "with removeErroringEntities a reported failure is logged and the entity discarded");
        NeoForgeConfig.SERVER.removeErroringEntities.set(false);
        // Raising PAR_MIN to 100 sends the tick back to the main thread and counts a sequential
        // fallback.
        long fallback = ParRuntime.SEQ_FALLBACK_TICKS.get();
        set(TickSettings.PAR_MIN, 100);
        console("step 2");
        assertEquals(MAIN, cands[0].thread);
        assertTrue(ParRuntime.SEQ_FALLBACK_TICKS.get() > fallback);
    }

    @Test
    void workerGuardsCountViolationsTaintRegionsAndTripTheFuse() throws Exception {
        set(TnSettings.all().stream().filter(s -> s.id.equals("track.zlib.enabled")).findFirst().orElseThrow(), 0);
        // An admin client is joined so the auto-off chat message can be observed.
        client = RunningMod.join(RunningMod.ADMIN);
        allow("entity tnnettest:probe");
        set(TickSettings.PAR_MIN, 0);
        set(TickSettings.PAR_REGION, 2);
        set(TickSettings.PAR_TAINT, 200);
        console("/tnnet tick par on");
        long queries = reason(ParRuntime.VIOL_BY_REASON, "entityQuery"), chunks = reason(ParRuntime.VIOL_BY_REASON, "chunk");
        // The looker sits in region (0,0) and queries 40 blocks around it, past its 2-chunk
        // region, which gives entityQuery violations.
        Probe looker = spawn("probe", 8.5, 8.5);
        looker.reach = 40;
        // This probe gets a large velocity, so its move reaches chunks outside its region and
        // counts chunk violations.
        spawn("probe", -20.5, 8.5, "50", "-0.001", "0");
        console("step 3");
        assertTrue(reason(ParRuntime.VIOL_BY_REASON, "entityQuery") > queries);
        assertTrue(reason(ParRuntime.VIOL_BY_REASON, "chunk") > chunks);
        // The violations taint region (0,0), so the looker's ticks moved to the main thread.
        assertTrue(ParRuntime.tainted(level(), ParRuntime.regionKey(0, 0), level().getGameTime()));
        assertEquals(MAIN, looker.thread, "a tainted region ticks sequentially");

        set(TickSettings.PAR_TAINT, 0);
        set(TickSettings.PAR_FUSE, 10);
        // PAR_TAINT is 0 here, so no region stays tainted and each step keeps producing violations
        // until more than PAR_FUSE = 10 land in the fresh window.
        newFuseWindow();
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // Captures stdout, where the client's chat line with the auto-off reason is expected to
        // appear.
        System.setOut(new PrintStream(chat, true, StandardCharsets.UTF_8));
        try {
            console("/tnnet tick par on");
            // Steps one tick at a time, at most 100, stopping once the fuse has turned parallel
            // ticking off.
            for (int i = 0; i < 100 && TickSettings.PAR_ENABLED.on(); i++) console("step 1");
            // Gives the client time to receive the chat message before stdout is restored.
            client.console("wait 5");
        } finally {
            System.setOut(out);
        }
        assertFalse(TickSettings.PAR_ENABLED.on());
        // 11 violations exceed the fuse of 10, and lastAutoOff keeps the reason with those
        // numbers.
        assertTrue(ParRuntime.lastAutoOff.endsWith(": 11 (> 10)"), ParRuntime.lastAutoOff);
        assertTrue(console("/tnnet tick status").contains(" | авто-выкл: нарушений границ регионов за минуту: 11 (> 10)"));
        assertTrue(chat.toString(StandardCharsets.UTF_8).contains("[chat] [TN-Net] Параллельный тик выключен автоматически: "
                + ParRuntime.lastAutoOff), chat.toString(StandardCharsets.UTF_8));
    }

    @Test
    void parRuntimeRegionKeyTaintExpiryAndFuse() throws Exception {
        // x goes into the high 32 bits and z into the low 32 bits, so (1,-1) gives 1 << 32 plus
        // 0xFFFFFFFF, which is 0x1FFFFFFFF.
        assertEquals(0x1FFFFFFFFL, ParRuntime.regionKey(1, -1));
        assertNotEquals(ParRuntime.regionKey(0, -1), ParRuntime.regionKey(-1, 0));
        Ctx c = new Ctx();
        c.set(level(), 2, -1, 64);
        // Region 2 of 64 chunks covers chunks 128..191, and the bounds reach half a region, 32
        // chunks, beyond each side: 128 - 32 = 96 and 192 + 32 = 224. For z = -1 the region is
        // chunks -64..-1, giving -96 and 32.
        assertEquals(List.of(96, 224, -96, 32), List.of(c.minX, c.maxX, c.minZ, c.maxZ));
        set(TickSettings.PAR_TAINT, 20);
        set(TickSettings.PAR_FUSE, 10);
        List<Boolean> r = onMain(() -> {
            ServerLevel l = level();
            long now = l.getGameTime(), key = c.regionKey;
            ParRuntime.violation(c, "test");
            // With PAR_TAINT = 20 the region is still tainted at now + 19 but not at now + 20.
            // That check removes the entry, so asking again for now + 19 gives false.
            List<Boolean> o = new ArrayList<>(List.of(ParRuntime.tainted(l, key, now + 19), ParRuntime.tainted(l, key, now + 20),
                    ParRuntime.tainted(l, key, now + 19)));
            try { newFuseWindow(); } catch (Exception e) { throw new IllegalStateException(e); }
            // Ten violations in the fresh window stay within PAR_FUSE = 10, so no auto-off is
            // requested yet; the eleventh requests it.
            for (int i = 0; i < 10; i++) ParRuntime.violation(c, "test");
            o.add(ParRuntime.requestAutoOff);
            ParRuntime.violation(c, "test");
            o.add(ParRuntime.requestAutoOff);
            TnSettings.set(TickSettings.PAR_ENABLED.id, 1);
            // afterPhases acts on the pending request, so parallel ticking, switched on just
            // before, must end off with the request cleared.
            ParRuntime.afterPhases(l.getServer());
            o.add(TickSettings.PAR_ENABLED.on() || ParRuntime.requestAutoOff);
            return o;
        });
        // tainted until the expiry tick, then the entry is gone; the 11th violation of a minute trips the fuse
        assertEquals(List.of(true, false, false, false, true, false), r);
        assertEquals("нарушений границ регионов за минуту: 11 (> 10)", ParRuntime.lastAutoOff);
    }

    @Test
    void allowlistParseAndPrecedence() throws Exception {
        // Kinds and ids are read case-insensitively, with surrounding spaces and # comments
        // dropped, and blockentity is accepted as be. Lines with an extra token, no id, a space or
        // "!" in the id, or an unknown kind such as potion are rejected. That leaves entity probe,
        // mob probe and mobprobe, and be furnace.
        Allowlist.apply(List.of("  Mob TNNETTEST:Probe  # farm", "entity tnnettest:probe", "blockentity minecraft:Furnace",
                "be minecraft:smoker extra", "be", "entity bad id", "entity Bad:Id!", "potion minecraft:pig", "mob tnnettest:mobprobe"));
        set(TickSettings.PAR_MOBS, 0);
        // probe is listed as both entity and mob; with mobs off it still counts, so the entity
        // entry wins.
        assertTrue(Allowlist.entity(PROBE), "entity wins over mob");
        assertFalse(Allowlist.entity(MOB));
        assertFalse(Allowlist.entity(OTHER));
        set(TickSettings.PAR_MOBS, 1);
        assertTrue(Allowlist.entity(MOB));
        assertTrue(Allowlist.blockEntity("minecraft:furnace"));
        assertFalse(Allowlist.blockEntity("minecraft:smoker"));
        assertEquals(List.of("entity: tnnettest:probe", "mob (вкл): tnnettest:probe, tnnettest:mobprobe", "be: minecraft:furnace"),
                Allowlist.describe());
        // Loading a path that does not exist yet creates the file under a new directory and writes
        // the default list.
        Path fresh = Files.createTempDirectory("allow").resolve("tnnet/tick-allowlist.txt");
        Allowlist.load(fresh);
        assertEquals(Allowlist.DEFAULT, Files.readAllLines(fresh));
    }

    @Test
    void guardsReportOutOfRegionLookupsAndAnswerFromLoadedChunks() throws Exception {
        Map<String, Long> before = new HashMap<>();
        for (String k : List.of("chunk", "chunkNow", "entityQuery")) before.put(k, reason(ParRuntime.VIOL_BY_REASON, k));
        long loads = reason(ParRuntime.ESC_BY_REASON, "chunkLoad"), moves = reason(ParRuntime.ESC_BY_REASON, "changeDimension");
        long v0 = ParRuntime.VIOLATIONS.get();
        Probe mover = spawn("other", 4.5, 4.5);
        List<Object> got = onMain(() -> {
            ServerLevel l = level();
            ServerChunkCache cs = l.getChunkSource();
            List<Object> o = new ArrayList<>();
            assertNotEquals(null, cs.getChunkNow(4, 0));
            o.add(ParRuntime.VIOLATIONS.get() - v0);                     // outside a phase: no guard
            ParRuntime.runPhase(l, List.of(new ParRuntime.Batch() {    // region (0,0) of 2 chunks: chunks -1..2
                public int rx() { return 0; }
                public int rz() { return 0; }
                public int size() { return 1; }
                public void tickItem(int i) {
                    o.add(cs.getChunkNow(0, 0) != null);
                    l.getEntities((Entity) null, new AABB(0, -64, 0, 40, 0, 40));
                    // The box up to x = 40 reaches chunk 2 at most, inside the region's -1..2, so
                    // no violation yet.
                    o.add(ParRuntime.VIOLATIONS.get() - v0);
                    o.add(cs.getChunkNow(4, 0) != null);                 // loaded, outside: answered
                    o.add(cs.getChunkNow(40, 40));                       // not loaded: never loads
                    // The load is handed to the main thread, so the chunk is returned; this counts
                    // one chunk violation and one chunkLoad escalation.
                    o.add(cs.getChunk(41, 41, ChunkStatus.FULL, true) != null);  // loaded on the main thread
                    l.getEntities((Entity) null, new AABB(0, -64, 0, 60, 0, 40));
                    // The move to the same level is escalated to the main thread, and the same
                    // entity must come back at x = 6.5.
                    o.add(mover.changeDimension(new DimensionTransition(l, new Vec3(6.5, -60, 6.5), Vec3.ZERO, 0, 0)) == mover);
                }
                // A throwable from tickItem lands in the list, so the list comparison below would
                // fail and show it.
                public void fail(int i, Throwable t) { o.add(t); }
            }), 2);
            return o;
        });
        assertEquals(java.util.Arrays.asList(0L, true, 0L, true, null, true, true), got);
        assertEquals(1, reason(ParRuntime.ESC_BY_REASON, "changeDimension") - moves, "the escalation mixins act in a worker");
        assertEquals(6.5, mover.getX());
        // chunkNow 2 comes from (4,0) and (40,40), and chunk 1 from the getChunk call. entityQuery
        // 1 comes from the box to x = 60, which reaches chunk 3; the box to x = 40 adds none.
        assertEquals(2, reason(ParRuntime.VIOL_BY_REASON, "chunkNow") - before.get("chunkNow"));
        assertEquals(1, reason(ParRuntime.VIOL_BY_REASON, "chunk") - before.get("chunk"));
        assertEquals(1, reason(ParRuntime.VIOL_BY_REASON, "entityQuery") - before.get("entityQuery"));
        assertEquals(1, reason(ParRuntime.ESC_BY_REASON, "chunkLoad") - loads);
        // The worker context is cleared when the phase ends, so later code on the server thread is
        // not treated as inside a region.
        assertNull(ParRuntime.ctx());

        boolean kept = server().submit(() -> {
            Thread.currentThread().interrupt();                    // e.g. at shutdown: escalations still run
            ParRuntime.runPhase(level(), List.of(new ParRuntime.Batch() {
                public int rx() { return 0; }
                public int rz() { return 0; }
                public int size() { return 1; }
                public void tickItem(int i) { ParRuntime.escalateRun("test", () -> { }); }
                public void fail(int i, Throwable t) { }
            }), 2);
            // Thread.interrupted() both reads and clears the flag, so the server thread is not
            // left interrupted after the check.
            return Thread.interrupted();
        }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(kept, "the interrupt is kept for the caller");
    }
}
