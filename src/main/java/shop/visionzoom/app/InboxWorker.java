/*
 * Ties the inbox poll to WorkManager. schedule registers one unique periodic request, and each run
 * calls Inbox.check on the application context.
 */
package shop.visionzoom.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * چکِ دوره‌ای صندوق با WorkManager، هر ١٥ دقیقه و فقط با اتصال شبکه.
 */
public class InboxWorker extends Worker {
    public InboxWorker(@NonNull Context ctx, @NonNull WorkerParameters p) {
        super(ctx, p);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The count from check is ignored, and success is always reported, since check already
        // swallows its errors and the next period polls again.
        Inbox.check(getApplicationContext());
        return Result.success();
    }

    static void schedule(Context ctx) {
        Constraints c = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
            InboxWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(c).build();
        // KEEP leaves an already enqueued "vm-inbox" job and its timing untouched, so repeated
        // calls to schedule do not reset the period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "vm-inbox", ExistingPeriodicWorkPolicy.KEEP, req);
    }
}
