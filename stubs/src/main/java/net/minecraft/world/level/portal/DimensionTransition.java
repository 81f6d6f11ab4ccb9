// Stand-in for the game's net.minecraft.world.level.portal.DimensionTransition (only what the mod and the host call).
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Where an entity goes when it changes level: target level, position, velocity and rotation. */
public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot) {
}
