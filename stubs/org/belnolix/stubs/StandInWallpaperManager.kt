package org.belnolix.stubs

import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWallpaperManager

/**
 * Stand-in for the phone's wallpaper service, over Robolectric's own shadow (registered in
 * src/test/resources/robolectric.properties). As on Android, setBitmap keeps its own copy of the
 * picture and returns the id it gave the new wallpaper (Robolectric answers 1), and
 * getWallpaperInfo(FLAG_LOCK) answers with the live wallpaper that the picker set, until a still
 * picture replaces it (Robolectric answers null).
 */
@Implements(WallpaperManager::class)
class StandInWallpaperManager : ShadowWallpaperManager() {
    @Implementation
    override fun setBitmap(image: Bitmap?, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        if (super.setBitmap(image?.copy(Bitmap.Config.ARGB_8888, false), visibleCropHint, allowBackup, which) == 0) return 0
        return getWallpaperId(if (which and WallpaperManager.FLAG_LOCK != 0) WallpaperManager.FLAG_LOCK else WallpaperManager.FLAG_SYSTEM)
    }

    /**
     * Here which is ignored, and both screens get the shadow's single answer. Android instead
     * answers for the screen that which names.
     */
    @Implementation(minSdk = 34)
    protected fun getWallpaperInfo(which: Int): WallpaperInfo? = super.getWallpaperInfo()
}
