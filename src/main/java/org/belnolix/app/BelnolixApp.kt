package org.belnolix.app

import android.app.Application

class BelnolixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Legacy cleanup runs on every process start before work is scheduled. It exits early once
        // done.
        LockPhraseNotification.removeLegacy(this)
        SyncWorker.schedule(this)
        DailyUpdate.schedule(this)
    }
}
