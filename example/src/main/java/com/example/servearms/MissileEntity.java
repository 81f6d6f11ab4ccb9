// Example mod: stands for a weapon mod's missile class, which TN-Net expires (not part of TN-Net).
package com.example.servearms;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A missile that flies on its velocity and never checks its own flight time: TN-Net's expiry retires it. */
public class MissileEntity extends Entity {
    /** Game ticks of flight before the missile is overdue. */
    public static final int LIFETIME = 200;
    private final long launchedAt;

    public MissileEntity(EntityType<?> type, Level level) {
        super(type, level);
        launchedAt = level.getGameTime();
    }

    /** Called by TN-Net for air targets with history; discards the missile once its flight time is over. */
    public boolean tnExpireIfOverdue() {
        if (level().getGameTime() - launchedAt < LIFETIME) return false;
        discard();
        return true;
    }
}
