// Stand-in for android.arch.core.executor.ArchTaskExecutor (Android Architecture Components).
package android.arch.core.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs disk work on a small pool of daemon threads and posts to the main looper.
 */
public class ArchTaskExecutor {

    private static final ArchTaskExecutor sInstance = new ArchTaskExecutor();

    private final ExecutorService mDiskIO = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "arch_disk_io");
        thread.setDaemon(true);
        return thread;
    });

    public static ArchTaskExecutor getInstance() {
        return sInstance;
    }

    public static Executor getIOThreadExecutor() {
        return sInstance.mDiskIO;
    }

    public void executeOnDiskIO(Runnable runnable) {
        mDiskIO.execute(runnable);
    }

    public void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void executeOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
