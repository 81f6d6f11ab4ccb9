/*
 * Keeps the predicates that extensions register and answers whether any of them claims a far-point
 * id. The check stops at the first predicate that returns true.
 */
package com.dralevio.tnnet.track.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;

/**
 * Lets extensions declare which far-point ids they already render themselves.
 */
public final class FarExtensionsClient {

    /**
     * Copy-on-write list, so a register call made while managed is iterating does not disturb that
     * loop.
     */
    private static final List<IntPredicate> MANAGERS = new CopyOnWriteArrayList<>();

    private FarExtensionsClient() {}

    /** Registers a predicate that returns true for far-point ids an extension renders itself. */
    public static void register(IntPredicate manager) { MANAGERS.add(manager); }

    /** True when a registered extension renders this far-point id itself. */
    public static boolean managed(int id) {
        // Predicates are tried in registration order. With none registered, the method returns
        // false and every id gets the fallback marker.
        for (IntPredicate m : MANAGERS) {
            if (m.test(id)) return true;
        }
        return false;
    }
}
