// Stand-in for the game's net.minecraft.world.InteractionResult (only what the mod and the host call).
package net.minecraft.world;

/** What an interaction did: SUCCESS used it, PASS left it to the next handler. */
public enum InteractionResult { SUCCESS, CONSUME, PASS, FAIL }
