package app.elrolio.bridge2;

import android.content.BroadcastReceiver;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

/**
 * Runs receiver work off the main thread while the broadcast is kept alive with goAsync.
 * One thread runs every task in order: SendTracker.transform reads and rewrites its record without a
 * lock, and the sent results of the parts of one message arrive together.
 */
public final class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundExecutor");
        // A daemon thread, so an idle executor never keeps the process alive.
        thread.setDaemon(true);
        return thread;
    });

    public static void runAsync(BroadcastReceiver receiver, String tag, Function0<?> task) {
        // Null when onReceive was called directly rather than for a broadcast.
        BroadcastReceiver.PendingResult pendingResult = receiver.goAsync();
        EXECUTOR.execute(() -> {
            try {
                task.invoke();
            } catch (Throwable t) {
                Log.e(tag, "Background task failed", t);
            } finally {
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        });
    }
}
