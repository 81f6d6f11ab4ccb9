/*
 * Keeps settings in one map by id and the raw strings read from the file in a second map. A
 * setting takes its stored value either when it registers or when load runs, whichever happens
 * later, so registering before or after loading both work. save merges the file strings with live
 * values and writes the result through a temporary file.
 */
package com.dralevio.tnnet.api;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central registry of every TN-Net setting, persisted to a single flat
 * {@code .properties} file ("id=value", RU comment above it), rewritten in full on
 * every change. Changes are applied immediately via the registered
 * {@link TnSetting#onChange} listeners.
 */
public final class TnSettings {
    private TnSettings() {}

    /**
     * One setting per id: a repeated register or flag call returns the existing instance and
     * ignores the new title, range and default.
     */
    private static final Map<String, TnSetting> ALL = new ConcurrentHashMap<>();
    /** Raw id→value from the file (applied when the module registers the setting). */
    private static final Map<String, String> FILE = new ConcurrentHashMap<>();
    private static volatile Path file;
    /** The last load could not read the file; save then leaves it as it is. */
    private static volatile boolean unreadable;

    public static TnSetting register(String id, String titleRu, double min, double max, double def, double step) {
        return ALL.computeIfAbsent(id, k -> {
            TnSetting s = new TnSetting(id, titleRu, min, max, def, step, false);
            // Applied inside computeIfAbsent, before any onChange listener can be attached, so the
            // stored value is set without notifying anyone.
            applyFromFile(s);
            return s;
        });
    }

    public static TnSetting flag(String id, String titleRu, boolean def) {
        return ALL.computeIfAbsent(id, k -> {
            TnSetting s = new TnSetting(id, titleRu, 0, 1, def ? 1 : 0, 1, true);
            applyFromFile(s);
            return s;
        });
    }

    public static TnSetting find(String id) {
        return ALL.get(id);
    }

    public static double get(String id) {
        TnSetting s = ALL.get(id);
        return s == null ? 0 : s.get();
    }

    public static boolean on(String id) {
        TnSetting s = ALL.get(id);
        return s != null && s.on();
    }

    /** Sets, clamps, notifies listeners and persists. Returns false if unknown id. */
    public static boolean set(String id, double value) {
        TnSetting s = ALL.get(id);
        if (s == null) return false;
        if (s.setRaw(value)) {
            // Mirrors the value into FILE so a later load or save keeps it. Double.toString writes
            // 2 as 2.0, which parseDouble reads back.
            FILE.put(id, s.isFlag ? (s.on() ? "1" : "0") : Double.toString(s.get()));
            save();
        }
        return true;
    }

    public static List<TnSetting> all() {
        List<TnSetting> l = new ArrayList<>(ALL.values());
        l.sort((a, b) -> a.id.compareTo(b.id));
        return Collections.unmodifiableList(l);
    }

    public static Collection<TnSetting> byPrefix(String prefix) {
        List<TnSetting> l = new ArrayList<>();
        for (TnSetting s : all()) if (s.id.startsWith(prefix)) l.add(s);
        return l;
    }

    // ------------------------------------------------------------------ persistence

    /** Loads the settings file and applies stored values to all registered settings. */
    public static synchronized void load(Path path) {
        file = path;
        unreadable = false;
        // Cleared first, so keys removed from the file drop out. A setting whose id is no longer
        // stored keeps its current value rather than reverting to its default.
        FILE.clear();
        if (Files.isRegularFile(path)) {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                // Nothing of a file read only in part is used, and it is not rewritten until a load
                // reads it whole.
                TnLog.LOG.error("Cannot read {}", path, e);
                unreadable = true;
                return;
            }
            for (String k : p.stringPropertyNames()) FILE.put(k, p.getProperty(k).trim());
        }
        // This goes through setRaw, so any setting whose value changes here fires its listeners.
        for (TnSetting s : ALL.values()) applyFromFile(s);
        TnLog.LOG.info("Settings loaded from {} ({} stored values)", path, FILE.size());
    }

    /** Re-read the last loaded file, picking up hand-edited values. */
    public static void reload() {
        Path p = file;
        if (p != null) load(p);
    }

    private static void applyFromFile(TnSetting s) {
        String v = FILE.get(s.id);
        if (v == null) return;
        try {
            // true and false, in any letter case, map to 1 and 0. Anything else must parse as a
            // double, or the setting keeps its current value.
            double d = v.equalsIgnoreCase("true") ? 1
                    : v.equalsIgnoreCase("false") ? 0
                    : Double.parseDouble(v);
            s.setRaw(d);
        } catch (NumberFormatException e) {
            TnLog.LOG.warn("Bad value '{}' for setting {} in settings file, using default", v, s.id);
        }
    }

    /**
     * Rewrite the whole file with current values + per-key RU comments. No-op before load() and
     * while the loaded file could not be read.
     */
    public static synchronized void save() {
        Path p = file;
        if (p == null || unreadable) return;
        // Start from stored values so ids no module registered are kept, then overlay runtime values.
        Map<String, String> out = new TreeMap<>(FILE);
        StringBuilder sb = new StringBuilder();
        sb.append("# TN-Net settings. Edit in game: /tnnet settings (op 2+). File is rewritten on every change.\n");
        for (TnSetting s : all()) {
            // Live values override the stored strings. For example, a file value of 9 for a 1..4
            // setting was clamped to 4 on load, so 4.0 is written back.
            String v = s.isFlag ? (s.on() ? "1" : "0") : Double.toString(s.get());
            out.put(s.id, v);
        }
        for (Map.Entry<String, String> e : out.entrySet()) {
            TnSetting s = ALL.get(e.getKey());
            // Only registered ids get a comment line with title, range and default; ids no module
            // registered are written as bare key=value lines.
            if (s != null) {
                // Newlines in the title are flattened so the comment stays on one line and no part
                // of it is read as a key.
                sb.append("# ").append(s.titleRu.replace('\n', ' '));
                if (!s.isFlag) {
                    sb.append(" [").append(s.min).append("..").append(s.max)
                            .append(", по умолч. ").append(s.def).append(']');
                } else {
                    sb.append(" [0/1, по умолч. ").append(s.def != 0 ? 1 : 0).append(']');
                }
                sb.append('\n');
            }
            // Key and value are escaped for the characters Properties treats as escapes, line ends
            // or separators, so a load reads them back as they were.
            sb.append(escape(e.getKey())).append('=').append(escape(e.getValue())).append('\n');
        }
        try {
            Files.createDirectories(p.getParent());
            // Writing a sibling .tmp and then moving it over the target means a successful save
            // replaces the file in one step.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // If any step above throws, for example when the filesystem rejects ATOMIC_MOVE, the
            // same content is written directly to the target instead.
            try {
                Files.writeString(p, sb.toString(), StandardCharsets.UTF_8);
            } catch (IOException e2) {
                TnLog.LOG.error("Cannot write {}", p, e2);
            }
        }
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace(":", "\\:").replace("=", "\\=").replace(" ", "\\ ");
    }
}
