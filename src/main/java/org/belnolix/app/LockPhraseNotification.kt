/*
 * Removes the lock-phrase notification and its channel once per install. A preference flag makes
 * later starts return early, and the flag is set even if cancelling throws.
 */
package org.belnolix.app

import android.app.NotificationManager
import android.content.Context

object LockPhraseNotification {
    private const val CHANNEL_ID = "frase_bloqueo"
    private const val NOTIFICATION_ID = 104

    fun removeLegacy(context: Context) {
        val prefs = Repository(context).prefs
        if (prefs.getBoolean("lock_phrase_removed", false)) return
        runCatching {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NOTIFICATION_ID)
            manager.deleteNotificationChannel(CHANNEL_ID)
        }
        prefs.edit().remove("lock_phrase_enabled").putBoolean("lock_phrase_removed", true).apply()
    }
}
