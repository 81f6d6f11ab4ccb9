// Stand-in for the game's net.minecraft.client.renderer.GameRenderer (only what the mod and the host call).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }
}
