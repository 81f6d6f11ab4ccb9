// Stand-in for the game's net.minecraft.world.entity.item.ItemEntity (only what the mod and the host call).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item stack; it falls, slides and disappears after 6000 ticks. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double vx, double vy, double vz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setOldPosAndRot();
        setDeltaMovement(vx, vy, vz);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { item = stack; }

    public int getAge() { return age; }

    /**
     * Unlike the game, which also discards an item entity whose stack is empty and merges nearby
     * stacks, this stub only ages it out.
     */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && ++age >= 6000) discard();
    }

    @Override protected double getDefaultGravity() { return 0.04; }

    @Override protected double getDrag() { return 0.98; }

    @Override protected double getGroundFriction() { return 0.6; }
}
