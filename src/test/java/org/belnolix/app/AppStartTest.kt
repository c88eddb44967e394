/*
 * Checks that starting the app removes the old lock-phrase setup once: it clears the enabled flag,
 * cancels the notification, deletes its channel, and enqueues the daily sync and nightly update
 * works. After the done marker is set, a later start must leave a re-added flag untouched.
 */
package org.belnolix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Notification
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startRemovesTheLegacyNotificationOnceAndSchedulesBothWorks() {
        // The host created BelnolixApp from the manifest and ran its onCreate.
        assertTrue(prefs.getBoolean("lock_phrase_removed", false))
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(NotificationChannel("frase_bloqueo", "Frase", NotificationManager.IMPORTANCE_LOW))
        notifications.notify(104, Notification.Builder(app, "frase_bloqueo").setSmallIcon(R.drawable.ic_launcher).build())
        // Removing the done marker, re-adding the flag and posting the notification rebuild the
        // state the cleanup expects, so calling onCreate again runs the cleanup once more.
        prefs.edit().remove("lock_phrase_removed").putBoolean("lock_phrase_enabled", true).apply()
        useTestWorkManager()

        app.onCreate()
        assertFalse(prefs.contains("lock_phrase_enabled"))
        assertTrue(notifications.activeNotifications.isEmpty())
        assertEquals(null, notifications.getNotificationChannel("frase_bloqueo"))
        val works = WorkManager.getInstance(app)
        for (name in listOf("daily-sync", "nightly-update")) {
            // Each unique work has exactly one entry, and it is still waiting to run.
            assertEquals(WorkInfo.State.ENQUEUED, works.getWorkInfosForUniqueWork(name).get().single().state)
        }

        // Once done, a later start leaves the preference alone.
        prefs.edit().putBoolean("lock_phrase_enabled", true).apply()
        app.onCreate()
        assertTrue(prefs.getBoolean("lock_phrase_enabled", false))
    }
}
