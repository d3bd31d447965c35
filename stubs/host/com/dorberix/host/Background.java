// Host side of the device's AsyncTask thread: runs the app's AsyncTasks one after another on one
// real background thread, as AsyncTask.execute does, and lets the host wait until the background
// work and the main looper have both run out.
package com.dorberix.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowPausedAsyncTask;

public final class Background implements Executor {
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final List<Future<?>> pending = new ArrayList<>();

    public static Background install() {
        Background background = new Background();
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    @Override
    public synchronized void execute(Runnable task) {
        pending.add(thread.submit(task));
    }

    /** Runs the main looper and waits for the background tasks until neither has work left. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Future<?> next;
            synchronized (this) {
                if (pending.isEmpty()) {
                    return;
                }
                next = pending.remove(0);
            }
            try {
                next.get(20, TimeUnit.SECONDS); // a task that failed fails the wait
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
