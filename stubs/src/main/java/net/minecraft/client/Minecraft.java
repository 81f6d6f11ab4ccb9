// Stand-in for the game's net.minecraft.client.Minecraft (only what the mod and the host call).
package net.minecraft.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client program's state: the level and player it was sent, its options, camera and a
 * main-thread task queue. The host drives it: tick() twenty times a second, renderGui() per frame.
 */
public class Minecraft extends BlockableEventLoop {
    private static volatile Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();

    private volatile boolean paused;
    private int guiWidth = 427;
    private int guiHeight = 240;

    protected Minecraft() {}

    /** The client, created on first use. */
    public static Minecraft getInstance() {
        Minecraft m = instance;
        if (m == null) {
            synchronized (Minecraft.class) {
                if (instance == null) instance = new Minecraft();
                m = instance;
            }
        }
        return m;
    }

    /** The connection of the current player, or null when not in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    public void setGuiSize(int width, int height) {
        this.guiWidth = width;
        this.guiHeight = height;
    }

    public void setLevel(ClientLevel level) { this.level = level; }

    /**
     * Makes {@code p} the local player: the first one posts ClientPlayerNetworkEvent.LoggingIn, a
     * replacement posts Clone.
     */
    public void setPlayer(LocalPlayer p) {
        LocalPlayer old = this.player;
        this.player = p;
        if (old == null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(p));
        else if (old != p) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, p));
    }

    /** Leaves the world: posts LoggingOut, then drops the player and the level. */
    public void disconnect() {
        if (player != null || level != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        player = null;
        level = null;
    }

    // ---- main thread ----

    /** Runs every queued task on the calling thread. */
    public void runAllTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    // ---- driving ----

    /**
     * One client tick on the calling thread (which becomes the client thread): queued tasks, then
     * ClientTickEvent.Pre, the level's entities (unless paused), ClientTickEvent.Post.
     */
    public void tick() {
        thread = Thread.currentThread();
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (!paused && level != null) level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * One GUI frame: the camera is put at the player's eyes, RenderGuiEvent.Pre and Post are posted
     * on a fresh GuiGraphics, which is returned with everything the listeners drew on it.
     */
    public GuiGraphics renderGui() {
        if (player != null) gameRenderer.getMainCamera().setup(player);
        GuiGraphics g = new GuiGraphics(guiWidth, guiHeight);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        return g;
    }
}
