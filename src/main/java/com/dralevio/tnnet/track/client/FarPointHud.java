/*
 * Draws the fallback marker for far points on the GUI layer after each frame. It skips points that
 * an extension claims through FarExtensionsClient or that have a vanilla entity on the client.
 * Each remaining point's extrapolated position is turned into camera space and projected onto the
 * screen with a pinhole model built from the field of view. A dark square then goes under a
 * coloured one.
 */
package com.dralevio.tnnet.track.client;

import com.dralevio.tnnet.client.vehicle.NcSettings;
import com.dralevio.tnnet.track.FarType;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Fallback marker pass: a small square at every far point that has no vanilla
 * entity on the client and that no extension renders itself.
 */
public final class FarPointHud {

    private FarPointHud() {}

    public static void render(RenderGuiEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.options.hideGui) return;
        if (!NcSettings.FAR_POINTS.on()) return;

        final GuiGraphics graphics = event.getGuiGraphics();
        final Camera camera = mc.gameRenderer.getMainCamera();
        final Vec3 origin = camera.getPosition();
        // The conjugate undoes the camera rotation, so a world-space offset becomes camera-space.
        // In camera space the code treats negative z as in front.
        final Quaternionf inverse = new Quaternionf(camera.rotation()).conjugate();
        // Focal length in GUI pixels: half the height over tan(fov/2). For example, a
        // 240-pixel-high GUI at fov 90 gives 120 / tan 45° = 120.
        final double focal = graphics.guiHeight() * 0.5
                / Math.tan(Math.toRadians(mc.options.fov().get()) * 0.5);

        for (FarPoints.Point point : FarPoints.all()) {
            // Managed extensions and vanilla entities draw their own markers.
            if (FarExtensionsClient.managed(point.id())) continue;
            if (point.hasVanillaEntity()) continue;

            // The 0f partial tick has no effect, but the position is still dead-reckoned by the
            // point's age.
            final double dx = point.x(0f) - origin.x;
            final double dy = point.y(0f) - origin.y;
            final double dz = point.z(0f) - origin.z;
            // One sum catches a NaN or infinite value on any axis.
            if (!Double.isFinite(dx + dy + dz)) continue;

            final Vector3f view = new Vector3f((float) dx, (float) dy, (float) dz).rotate(inverse);
            if (view.z >= -0.1f) continue; // Behind (or on top of) the camera.

            // Perspective divide by the depth. A point 10 right and 10 ahead lands 10·120/10 = 120
            // pixels right of centre with the focal length above. Screen y grows downward, so
            // view.y is subtracted.
            final double sx = graphics.guiWidth() * 0.5 + view.x * focal / -view.z;
            final double sy = graphics.guiHeight() * 0.5 - view.y * focal / -view.z;
            // The 3-pixel margin keeps the whole 5×5 square drawn below inside the screen.
            if (sx < 3 || sy < 3 || sx >= graphics.guiWidth() - 3 || sy >= graphics.guiHeight() - 3) continue;

            final int x = (int) sx;
            final int y = (int) sy;
            // Point types 2–3 and 4–6 get their own colours; every other type uses the default.
            final int color = switch (point.type()) {
                case FarType.AIRCRAFT, FarType.DRONE -> 0xFFD7E9FF;
                case FarType.MISSILE, FarType.CRUISE, FarType.BALLISTIC -> 0xFFFFB562;
                default -> 0xFFC1DDCA;
            };
            // A translucent black 5×5 square from x−2 to x+3 is drawn first, then a 3×3 coloured
            // square on top.
            graphics.fill(x - 2, y - 2, x + 3, y + 3, 0x90000000);
            graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
        }
    }

}
