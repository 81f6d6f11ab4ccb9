// Stand-in for the game's net.minecraft.world.entity.animal.Cow (only what the mod and the host call).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A cow: every 40 ticks on the ground it picks a new walking direction from its random source. */
public class Cow extends Mob {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        if (!level().isClientSide && onGround() && tickCount % 40 == 0) {
            float yaw = getRandom().nextFloat() * 360.0F;
            double speed = getRandom().nextBoolean() ? 0.1 : 0.0;
            double rad = Math.toRadians(yaw);
            setDeltaMovement(-Math.sin(rad) * speed, getDeltaMovement().y, Math.cos(rad) * speed);
            setYRot(yaw);
            setYHeadRot(yaw);
        }
        super.tick();
    }
}
