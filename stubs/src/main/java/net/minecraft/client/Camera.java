// Stand-in for the game's net.minecraft.client.Camera (only what the mod and the host call).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The viewpoint of a frame: a position and an orientation. The orientation turns camera space
 * (looking along -Z, +Y up) into world space for a view with the given yaw and pitch in degrees
 * (yaw 0 looks toward +Z, yaw 90 toward -X; positive pitch looks down).
 */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() { return position; }

    public Quaternionf rotation() { return rotation; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setPosition(Vec3 position) { this.position = position; }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0.0F);
    }

    /** Puts the camera at the entity's eyes (85% of its box height), looking where it looks. */
    public void setup(Entity entity) {
        AABB bb = entity.getBoundingBox();
        double eye = bb == null ? 0.0 : (bb.maxY - bb.minY) * 0.85;
        setPosition(new Vec3(entity.getX(), entity.getY() + eye, entity.getZ()));
        setRotation(entity.getYRot(), entity.getXRot());
    }
}
