/*
 * Runs a background sync job: it applies cached data through DailyUpdate, syncs through Repository
 * when a backend URL is set, and then applies the cache again. A failed sync saves a message under
 * "sync_error" and returns retry so that WorkManager runs the job again later. schedule and
 * refresh queue the same worker under two separate unique names.
 */
package org.belnolix.app

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** WorkManager job: sync with the backend periodically, applying the cached
 *  data before and after each sync attempt. */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val repo = Repository(ctx)

        // Apply whatever we have cached first.
        DailyUpdate.applyCached(ctx)

        var failed = false
        // A blank URL skips the sync, so the job still succeeds.
        if (!repo.backendUrl.isBlank()) {   // nothing to sync against otherwise
            try {
                repo.sync()
                // Clearing the error after a good sync stops an old message from being shown.
                repo.prefs.edit().remove("sync_error").apply()
            } catch (e: Exception) {
                // Keep the last reading and retry later.
                repo.prefs.edit().putString("sync_error", "No pudimos actualizar. Conservamos la última lectura.").apply()
                failed = true
            }
        }

        // Runs even after a failure, and applies whatever the sync wrote.
        DailyUpdate.applyCached(ctx)
        return if (failed) Result.retry() else Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            // With KEEP, calling schedule again does not restart the hourly period.
            val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 1, TimeUnit.HOURS).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("daily-sync", ExistingPeriodicWorkPolicy.KEEP, req)
        }

        fun refresh(context: Context) {
            // With REPLACE, a pending "refresh-now" request is dropped for this new one.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("refresh-now", ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(SyncWorker::class.java).build())
        }
    }
}
