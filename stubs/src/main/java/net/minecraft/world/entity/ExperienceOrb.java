// Stand-in for the game's net.minecraft.world.entity.ExperienceOrb (only what the mod and the host call).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An experience orb worth a number of points; it falls, slides and disappears after 6000 ticks. */
public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        setOldPosAndRot();
        this.value = value;
    }

    public int getValue() { return value; }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && ++age >= 6000) discard();
    }

    @Override protected double getDefaultGravity() { return 0.03; }

    @Override protected double getDrag() { return 0.98; }

    @Override protected double getGroundFriction() { return 0.6; }
}
