// Stand-in for the game's net.minecraft.client.Options (only what the mod and the host call).
package net.minecraft.client;

/** Client settings the mod reads. */
public class Options {
    /** F1 mode: the GUI layer is not drawn. */
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    /** Vertical field of view in degrees. */
    public OptionInstance<Integer> fov() { return fov; }
}
