/*
 * Collects, from modules at init, two requirements: mod ids whose versions must match on both
 * sides, and minimum client versions per mod. The getters return the live collections to whatever
 * code performs the check.
 */
package com.dralevio.tnnet.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handshake requirements: mod ids whose versions must match between client and server,
 * and minimum client-side mod versions.
 */
public final class TnHandshake {
    private TnHandshake() {}

    /** Version of the TN-Net core protocol. */
    public static final int PROTOCOL = 1;

    /**
     * Starts out containing tnnet itself, and the set ignores duplicate ids.
     */
    private static final Set<String> MODS = new CopyOnWriteArraySet<>(Set.of("tnnet"));
    private static final Map<String, String> CLIENT_MIN = new ConcurrentHashMap<>();

    public static void requireSameVersion(String modId) {
        MODS.add(modId);
    }

    public static Set<String> checkedMods() {
        return MODS;
    }

    /** Minimum required client-side mod version (by modid). */
    public static void requireClientMod(String modId, String minVersion) {
        // A second call for the same mod id overwrites the earlier minimum.
        CLIENT_MIN.put(modId, minVersion);
    }

    public static Map<String, String> clientMinimums() {
        return CLIENT_MIN;
    }
}
