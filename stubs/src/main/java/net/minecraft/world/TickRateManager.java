// Stand-in for the game's net.minecraft.world.TickRateManager (only what the mod and the host call).
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Tick rate and freeze state; frozen levels tick only players until steps are requested. */
public class TickRateManager {
    public static final float DEFAULT_TICKRATE = 20.0F;

    protected float tickrate = DEFAULT_TICKRATE;
    protected long nanosecondsPerTick = 1_000_000_000L / 20L;
    protected int frozenTicksToRun;
    protected boolean runGameElements = true;
    protected boolean isFrozen;

    public float tickrate() { return tickrate; }

    public long nanosecondsPerTick() { return nanosecondsPerTick; }

    public void setTickRate(float rate) {
        tickrate = Math.max(rate, 1.0F);
        nanosecondsPerTick = (long) (1_000_000_000.0 / tickrate);
    }

    public boolean isFrozen() { return isFrozen; }

    public void setFrozen(boolean frozen) { isFrozen = frozen; }

    /** Runs n more ticks of game elements while frozen. */
    public void setFrozenTicksToRun(int n) { frozenTicksToRun = n; }

    public int frozenTicksToRun() { return frozenTicksToRun; }

    /** Called once per server tick: decides whether game elements run this tick. */
    public void tick() {
        runGameElements = !isFrozen || frozenTicksToRun > 0;
        if (frozenTicksToRun > 0) frozenTicksToRun--;
    }

    public boolean runsNormally() { return runGameElements; }

    /** Players keep ticking while the game is frozen; everything else waits. */
    public boolean isEntityFrozen(Entity entity) {
        return !runsNormally() && !(entity instanceof Player);
    }
}
