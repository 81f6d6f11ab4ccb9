// Stand-in for the game's net.minecraft.world.entity.projectile.Arrow (only what the mod and the host call).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow: it flies along its velocity (facing it) and stops when it hits the ground; 1200 ticks
 * after that it disappears.
 */
public class Arrow extends Entity {
    private boolean inGround;
    private int inGroundTime;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public boolean isInGround() { return inGround; }

    @Override
    public void tick() {
        if (level().isClientSide) {
            baseTick();
            return;
        }
        baseTick();
        if (inGround) {
            if (++inGroundTime >= 1200) discard();
            return;
        }
        applyMotion(getDefaultGravity(), getDrag(), 1.0);
        Vec3 v = getDeltaMovement();
        if (onGround()) {
            inGround = true;
            setDeltaMovement(Vec3.ZERO);
        } else if (v.lengthSqr() > 1.0E-7) {
            setYRot((float) Math.toDegrees(Math.atan2(v.x, v.z)));
            setXRot((float) Math.toDegrees(Math.atan2(v.y, v.horizontalDistance())));
        }
    }

    @Override protected double getDefaultGravity() { return 0.05; }

    @Override protected double getDrag() { return 0.99; }
}
