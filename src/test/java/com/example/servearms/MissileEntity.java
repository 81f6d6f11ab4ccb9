package com.example.servearms;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The tests' own stand-in for the weapon mod's missile class that TN-Net expires by name. */
public class MissileEntity extends Entity {
    public int calls;
    public boolean overdue;

    public MissileEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean tnExpireIfOverdue() {
        calls++;
        if (!overdue) return false;
        discard();
        return true;
    }
}
