// Stand-in for Minecraft 1.21.1's class_310 (MinecraftClient): the client singleton with its
// current screen, game directory, text renderer, texture manager, window and the queue of tasks
// for the game thread. Whoever drives the game (standin.GameHost) runs the queue and reads the
// stop flag.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_638 field_1687; // world: there is never one here
    public final File field_1697 = new File(System.getProperty("user.dir")); // runDirectory
    public class_437 field_1755; // currentScreen
    public final class_327 field_1772 = new class_327(); // textRenderer

    private final class_1060 textureManager = new class_1060();
    private final class_3283 resourcePackManager = new class_3283();
    private final class_1041 window = new class_1041(640, 360);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean stopping;
    private class_642 currentServerEntry;

    private class_310() {
    }

    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    /** Queues the task for the game thread; it runs when the game next runs its tasks. */
    @Override
    public void execute(Runnable task) {
        // Always queued here, even from the game thread, where Minecraft runs the task at once.
        tasks.add(task);
    }

    /** Runs the queued tasks (and those they queue) on the calling thread; returns how many ran. */
    public int runTasks() {
        int count = 0;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            count++;
            try {
                task.run();
            } catch (Throwable t) {
                System.err.println("Task on the game thread failed:");
                t.printStackTrace();
            }
        }
        return count;
    }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) screen = new class_442();
        // The old screen gets no removed() call here, unlike Minecraft.
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public void method_1592() {
        stopping = true;
    }

    /** True once a stop was scheduled. */
    public boolean isStopping() {
        return stopping;
    }

    public class_642 method_1558() {
        return currentServerEntry;
    }

    public void setCurrentServerEntry(class_642 entry) {
        this.currentServerEntry = entry;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_3283 method_1520() {
        return resourcePackManager;
    }

    public class_1041 method_22683() {
        return window;
    }
}
