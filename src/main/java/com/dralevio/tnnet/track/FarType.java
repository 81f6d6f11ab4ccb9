/*
 * Classifies entities into byte codes by matching exact class names while walking up the class
 * hierarchy, and caches the result per class with ClassValue. Players always map to PLAYER. Other
 * classes are checked against registered extra rules first and then the built-in table, nearest
 * class first, and anything unmatched is NONE. name turns a code back into a label.
 */
package com.dralevio.tnnet.track;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Far type of an entity, cached per entity class. Other mods can add their own classes
 * through {@link #register}; unknown entities are {@link #NONE}.
 */
public final class FarType {
    private FarType() {}

    /** Not a far type. */
    public static final byte NONE = -1;
    /**
     * Codes 0 to 7 are the real types; COUNT is how many there are.
     */
    public static final byte PLAYER = 0, GROUND = 1, AIRCRAFT = 2, DRONE = 3,
            MISSILE = 4, CRUISE = 5, BALLISTIC = 6, SHIP = 7, COUNT = 8;

    /** Exact class name → type, matched while walking up the class hierarchy. */
    private static final String[][] RULES = {
        {"com.example.serveflight.entity.WarshipEntity",            "7"},
        {"com.example.serveflight.entity.land.GunboatEntity",       "7"},
        {"com.example.serveflight.entity.land.MotorboatEntity",     "7"},
        {"com.example.serveflight.entity.land.LandVehicleEntity",   "1"},
        {"com.example.servearms.ballistic.BallisticMissileEntity",  "6"},
        {"com.example.servecruise.CruiseMissileEntity",             "5"},
        {"com.example.servearms.MissileEntity",                     "4"},
        {"com.example.serveair.Ordnance$Atgm",                      "4"},
        {"com.example.serveair.Ordnance$Arm",                       "4"},
        {"com.example.serveair.ScoutEntity",                        "3"},
        {"com.example.servedrone.DroneEntity",                      "3"},
        {"com.example.serveair.AircraftEntity",                     "2"},
        {"com.example.serveair.SupplyHeli",                         "2"},
        {"com.example.serveflight.entity.AircraftEntity",           "2"},
    };

    /** Additional rules registered by other mods (class name → type); checked before RULES. */
    private static final List<String[]> EXTRA = new CopyOnWriteArrayList<>();

    /**
     * The code is stored as a string to share the RULES format. Because results are cached per
     * class, a rule registered after a class was first looked up does not change that class's
     * cached type.
     */
    public static void register(String className, byte type) {
        EXTRA.add(new String[]{className, Byte.toString(type)});
    }

    private static final ClassValue<Byte> CACHE = new ClassValue<>() {
        @Override protected Byte computeValue(Class<?> type) {
            if (Player.class.isAssignableFrom(type)) return PLAYER;
            // walk up the hierarchy: subclasses inherit their parent's type
            for (Class<?> c = type; c != null && c != Entity.class && c != Object.class; c = c.getSuperclass()) {
                String n = c.getName();
                for (String[] r : EXTRA) if (r[0].equals(n)) return Byte.parseByte(r[1]);
                for (String[] r : RULES) if (r[0].equals(n)) return Byte.parseByte(r[1]);
            }
            return NONE;
        }
    };

    /**
     * The class hierarchy is walked only on the first lookup per class; later calls read the
     * cache.
     */
    public static byte of(Entity e) { return CACHE.get(e.getClass()); }

    /** Any far type other than player. */
    public static boolean isVehicleLike(byte type) { return type > PLAYER; }

    /**
     * NONE and any unknown code both map to "none".
     */
    public static String name(byte type) {
        return switch (type) {
            case PLAYER -> "player"; case GROUND -> "ground"; case AIRCRAFT -> "aircraft";
            case DRONE -> "drone"; case MISSILE -> "missile"; case CRUISE -> "cruise";
            case BALLISTIC -> "ballistic"; case SHIP -> "ship"; default -> "none";
        };
    }
}
