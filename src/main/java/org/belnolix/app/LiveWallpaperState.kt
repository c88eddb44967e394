/*
 * Tracks whether the app's live wallpaper is set on the lock screen. On Android 14 and later it
 * compares the lock wallpaper's component directly. Older versions compare the current lock
 * wallpaper id with the id that recordPickerResult saved after the picker closed. isSelected also
 * clears the older live_wallpaper_selected and wallpaper_key preferences.
 */
package org.belnolix.app

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.os.Build

object LiveWallpaperState {
    fun isSelected(context: Context): Boolean {
        val manager = WallpaperManager.getInstance(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return runCatching {
                manager.getWallpaperInfo(WallpaperManager.FLAG_LOCK)?.component ==
                    ComponentName(context, DailyLiveWallpaper::class.java)
            }.getOrDefault(false)
        }
        val prefs = Repository(context).prefs
        if (prefs.getBoolean("live_wallpaper_selected", false)) {
            // Removes the older flag-based record so that only the saved id decides the result.
            prefs.edit().remove("live_wallpaper_selected").remove("wallpaper_key").apply()
        }
        val lockId = prefs.getInt("live_lock_wallpaper_id", -1)
        // Both -1 (nothing recorded, or detection failed) and 0 count as not selected.
        if (lockId <= 0) return false
        return runCatching { manager.getWallpaperId(WallpaperManager.FLAG_LOCK) == lockId }.getOrDefault(false)
    }

    fun recordPickerResult(context: Context, previousLockId: Int, previousHomeId: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return isSelected(context)
        val manager = WallpaperManager.getInstance(context)
        // A pick counts only if the lock id becomes a new positive value while the home id stays
        // the same. For example, lock 12→15 with home 7→7 stores 15. If home also changed, or a
        // call throws, -1 is stored, which overwrites any earlier record.
        val lockId = runCatching {
            val selectedLockId = manager.getWallpaperId(WallpaperManager.FLAG_LOCK)
            val selectedHomeId = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            selectedLockId.takeIf {
                it > 0 && it != previousLockId && selectedHomeId == previousHomeId
            } ?: -1
        }.getOrDefault(-1)
        Repository(context).prefs.edit().putInt("live_lock_wallpaper_id", lockId).apply()
        return lockId > 0
    }
}
