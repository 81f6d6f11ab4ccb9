// Stand-in for the game's net.minecraft.world.InteractionHand (only what the mod and the host call).
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
