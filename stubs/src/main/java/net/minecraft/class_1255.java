// Stand-in for Minecraft's ThreadExecutor (class_1255): not the real class; the task queue of the client and the server.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_1255 implements Executor {
    private final String name;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    protected class_1255(String name) {
        this.name = name;
    }

    /** Queues the task for this thread (see runTasks). */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in only: runs the queued tasks, including ones they queue; a failing task is logged, as in the game. The launcher calls it every tick. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                System.err.println("Error executing task on " + name);
                e.printStackTrace();
            }
        }
    }
}
