// Stand-in for the game's client (Minecraft), not the game: only the members the mod uses.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    /** The loaded level, null until a world is loaded. */
    public ClientLevel f_91073_;
    /** The player. */
    public Entity f_91074_;
    public final Gui f_91065_ = new Gui();
    public final Options f_91066_ = new Options();
    /** The game directory. */
    public final File f_91069_;
    /** The server connection, null in single player. */
    public ClientPacketListener connection;
    /** Frames in the last full second, as the client's main loop measured them. */
    public int fps;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }
    public ClientPacketListener m_91403_() { return connection; }
    public int m_260875_() { return fps; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    /** Queues a task for the game thread, which runs it before its next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks on the game thread; a failing task is printed, and the rest still run. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
