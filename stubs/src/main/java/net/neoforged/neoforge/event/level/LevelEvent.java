// Stand-in for the loader's net.neoforged.neoforge.event.level.LevelEvent (only what the mod and the host call).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() { return level; }

    /** Posted when a level is loaded (on the server: added to the server). */
    public static class Load extends LevelEvent {
        public Load(Level level) {
            super(level);
        }
    }

    /** Posted when a level is unloaded (on the server: at shutdown). */
    public static class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }
}
