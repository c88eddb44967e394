/*
 * Application entry point that gives WorkManager a default configuration and, on each process
 * start, removes the old lock-phrase notification and schedules the sync and daily-update work.
 */
package org.belnolix.app

import android.app.Application
import androidx.work.Configuration

class BelnolixApp : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        LockPhraseNotification.removeLegacy(this)
        SyncWorker.schedule(this)
        DailyUpdate.schedule(this)
    }
}
