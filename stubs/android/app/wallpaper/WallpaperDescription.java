package android.app.wallpaper;

/**
 * Stand-in for the host's missing class: Robolectric 4.18.1's ShadowWallpaperManager names this
 * class of Android 16, which the SDK 35 jar lacks, so WallpaperManager.getInstance fails to load
 * without it. Nothing of the app uses it.
 */
public final class WallpaperDescription {
}
