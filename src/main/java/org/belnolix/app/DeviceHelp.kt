/*
 * Device helpers that detect Xiaomi-family phones, open the MIUI autostart screen with the app
 * settings page as fallback, and keep the time of the nightly update. The two timestamp functions
 * share the last_nightly_update preference, which is written as an ISO-8601 instant and read back
 * in the device's time zone.
 */
package org.belnolix.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object DeviceHelp {
    fun isXiaomi(): Boolean {
        val brands = setOf("xiaomi", "redmi", "poco")
        return Build.MANUFACTURER.lowercase() in brands || Build.BRAND.lowercase() in brands
    }

    fun openAutostart(context: Context): Boolean {
        val intent = Intent().setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If starting the MIUI activity throws, for example because the component is absent, the
        // app details page is tried and its outcome is returned.
        return runCatching { context.startActivity(intent) }.isSuccess || openAppSettings(context)
    }

    fun openAppSettings(context: Context): Boolean {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(intent) }.isSuccess
    }

    fun recordNightlyUpdate(context: Context) {
        val repository = Repository(context)
        val updatedAt = Instant.now().toString()
        repository.prefs.edit().putString("last_nightly_update", updatedAt).apply()
    }

    fun lastNightlyUpdate(context: Context): String? {
        val repository = Repository(context)
        // A missing key or a stored value that fails to parse both give null; otherwise the result
        // shows the day, the Spanish month name and a 24-hour time.
        val stored = repository.prefs.getString("last_nightly_update", null) ?: return null
        return runCatching {
            Instant.parse(stored).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d 'de' MMMM, HH:mm", Locale("es")))
        }.getOrNull()
    }
}
