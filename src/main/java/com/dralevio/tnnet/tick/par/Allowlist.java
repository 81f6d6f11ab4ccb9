/*
 * Holds the parsed set of type ids that may tick in parallel and answers per-type queries for
 * entities and block entities. load reads a text file and falls back to the built-in list if the
 * file is missing or unreadable. apply parses lines into three sets and publishes them together.
 * Entity answers are memoized per EntityType, and that memo is cleared whenever the sets change.
 */
package com.dralevio.tnnet.tick.par;

import com.dralevio.tnnet.tick.TickSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * The par-tick allowlist — entity, mob and block entity types that may be ticked in parallel.
 * Read from a file with one {@code entity <id>} / {@code mob <id>} / {@code be <id>} per line.
 */
public final class Allowlist {

    private Allowlist() {
    }

    /**
     * Written to disk on first load when no file exists. Also used when reading fails or when
     * reload runs before any load.
     */
    static final List<String> DEFAULT = List.of(
            "# TN-Net par-tick allowlist. Formats: 'entity <id>', 'be <id>', 'mob <id>' (mob = only with tick.par.mobs=1).",
            "# NEVER add: create:*, immersiveengineering:*, servearms/serveradar/servearty/servecruise/serveflight:*, players,",
            "# hoppers, pistons, redstone, anything that teleports, spawns or links blocks far away.",
            "entity minecraft:item",
            "entity minecraft:experience_orb",
            "entity minecraft:arrow",
            "entity minecraft:spectral_arrow",
            "entity minecraft:snowball",
            "entity minecraft:egg",
            "entity minecraft:falling_block",
            "be minecraft:furnace",
            "be minecraft:blast_furnace",
            "be minecraft:smoker",
            "be minecraft:campfire",
            "be minecraft:soul_campfire",
            "be minecraft:brewing_stand",
            "mob minecraft:cow",
            "mob minecraft:pig",
            "mob minecraft:sheep",
            "mob minecraft:chicken",
            "mob minecraft:rabbit",
            "mob minecraft:cod",
            "mob minecraft:salmon",
            "mob minecraft:squid",
            "mob minecraft:bat"
    );

    /**
     * Each set is replaced whole by apply rather than mutated, so concurrent readers see either
     * the old set or the new one.
     */
    private static volatile Set<String> entities = Set.of();
    private static volatile Set<String> mobs = Set.of();
    private static volatile Set<String> blockEntities = Set.of();
    /**
     * The mob-setting check is not cached. Toggling PAR_MOBS therefore takes effect without
     * clearing this map.
     */
    private static final Map<EntityType<?>, Integer> CACHE = new ConcurrentHashMap<>(); // 0 none,1 entity,2 mob
    /**
     * Remembered so that reload rereads the same path.
     */
    private static volatile Path file;

    public static synchronized void load(Path path) {
        file = path;
        List<String> lines;
        try {
            // On a fresh install the default list is written out and then read back like any other
            // file.
            if (!Files.isRegularFile(path)) {
                Files.createDirectories(path.getParent());
                Files.write(path, DEFAULT, StandardCharsets.UTF_8);
            }
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            ParRuntime.LOG.error("Cannot read {}, using built-in allowlist", path, e);
            lines = DEFAULT;
        }
        apply(lines);
    }

    public static void reload() {
        Path p = file;
        if (p != null) load(p); else apply(DEFAULT);
    }

    /**
     * Synchronized with load so two parses cannot interleave their publishes. Example: "  Mob
     * Minecraft:Cow  # farm" loses its comment, trims, and splits into "Mob" and "Minecraft:Cow".
     * The id is lowercased to minecraft:cow and added to mobs.
     */
    static synchronized void apply(List<String> lines) {
        Set<String> e = new LinkedHashSet<>();
        Set<String> m = new LinkedHashSet<>();
        Set<String> b = new LinkedHashSet<>();
        for (String raw : lines) {
            String l = raw;
            int hash = l.indexOf('#');
            if (hash >= 0) l = l.substring(0, hash);
            l = l.trim();
            if (l.isEmpty()) continue;
            String[] p = l.split("\\s+");
            // Lines with extra tokens, or a kind but no id, are skipped silently.
            if (p.length != 2) continue;
            String id = p[1].toLowerCase(Locale.ROOT);
            // Ids that are not valid resource locations are dropped rather than kept.
            if (ResourceLocation.tryParse(id) == null) continue;
            switch (p[0].toLowerCase(Locale.ROOT)) {
                case "entity" -> e.add(id);
                case "mob" -> m.add(id);
                // "blockentity" is accepted as a synonym for "be". Unknown kinds are ignored.
                case "be", "blockentity" -> b.add(id);
                default -> {
                }
            }
        }
        entities = Collections.unmodifiableSet(e);
        mobs = Collections.unmodifiableSet(m);
        blockEntities = Collections.unmodifiableSet(b);
        // Cleared after the new sets are visible, so stale classifications from the old lists are
        // recomputed.
        CACHE.clear();
        ParRuntime.LOG.info("par-tick allowlist: {} entity, {} mob, {} block entity types",
                e.size(), m.size(), b.size());
    }

    private static int classify(EntityType<?> t) {
        ResourceLocation k = BuiltInRegistries.ENTITY_TYPE.getKey(t);
        String s = k.toString();
        // An id listed under both entity and mob counts as entity. It then ticks in parallel even
        // with PAR_MOBS off.
        if (entities.contains(s)) return 1;
        if (mobs.contains(s)) return 2;
        return 0;
    }

    public static boolean entity(EntityType<?> t) {
        int c = CACHE.computeIfAbsent(t, Allowlist::classify);
        return c == 1 || (c == 2 && TickSettings.PAR_MOBS.on());
    }

    /**
     * Matches the exact string, and ids are stored lowercased. Callers must pass the lowercase
     * form, such as minecraft:furnace.
     */
    public static boolean blockEntity(String type) {
        return blockEntities.contains(type);
    }

    public static List<String> describe() {
        List<String> l = new ArrayList<>();
        l.add("entity: " + String.join(", ", entities));
        // The mob line shows whether PAR_MOBS is currently on. LinkedHashSet keeps every list in
        // file order.
        l.add("mob (" + (TickSettings.PAR_MOBS.on() ? "вкл" : "выкл") + "): " + String.join(", ", mobs));
        l.add("be: " + String.join(", ", blockEntities));
        return l;
    }
}
