/*
 * A periodic worker runs once a day starting at the next local midnight: it puts the current entry
 * on the lock-screen wallpaper, refreshes the home-screen widgets and records the run. schedule
 * enqueues it under one unique name. applyCached is the shared step, and it skips the wallpaper
 * when a live wallpaper is selected or when the stored key already matches.
 */
package org.belnolix.app

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

/** WorkManager job: at midnight, sets the new day's cached phrase on the lock screen. */
class DailyUpdate(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        applyCached(applicationContext)
        DeviceHelp.recordNightlyUpdate(applicationContext)
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            // Example: at 22:30 the first run waits 1 hour 30 minutes, and later runs repeat about
            // once a day.
            val untilMidnight = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay())
            val req = PeriodicWorkRequest.Builder(DailyUpdate::class.java, 1, TimeUnit.DAYS)
                .setInitialDelay(untilMidnight.toMillis(), TimeUnit.MILLISECONDS)
                .build()
            // KEEP, as in SyncWorker.schedule: each start leaves the midnight schedule alone.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("nightly-update", ExistingPeriodicWorkPolicy.KEEP, req)
        }

        fun applyCached(context: Context) {
            val repo = Repository(context)
            val entry = repo.current()
            // A selected live wallpaper draws the phrase itself; an unchanged key is already set.
            if (entry != null && !LiveWallpaperState.isSelected(context) &&
                Wallpaper.key(repo, entry) != repo.prefs.getString("wallpaper_key", null)
            ) {
                try {
                    Wallpaper.apply(context, entry)
                } catch (e: Exception) {
                    // A failed apply keeps its message for the main screen's status, and the
                    // widget is still refreshed afterwards.
                    repo.prefs.edit().putString("wallpaper_error", e.message).apply()
                }
            }
            DailyWidget.refresh(context)
        }
    }
}
