// Stand-in for the game's net.minecraft.world.item.ItemStack (only what the mod and the host call).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

/** A count of one item. */
public final class ItemStack {
    /**
     * This stub's stack holds only an item and a count, so a copy carries no components, unlike
     * the game's stacks.
     */
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void shrink(int n) { setCount(count - n); }

    public void grow(int n) { setCount(count + n); }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }

    public boolean is(Item other) { return getItem() == other; }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }

    @Override public String toString() { return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem()); }
}
