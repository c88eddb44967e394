/*
 * Exercises the wallpaper code under Robolectric. It checks that every background preset renders
 * its own colour and that the phrase's position setting moves it up or down. It checks the order
 * in which Wallpaper.mode settles on a background from the stored choice, the rotation list and
 * the photo file. It also checks that the live wallpaper engine draws today's picture onto a
 * bitmap-backed surface and stops counting as selected once a still picture is applied.
 */
package org.belnolix.app

import android.Manifest
import android.app.WallpaperManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.SurfaceHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    @Before
    fun stopOtherWork() = useTestWorkManager()

    /**
     * A fresh Repository over the test app on each use, matching what Wallpaper's calls receive.
     */
    private val repo get() = Repository(app)

    /** Mean row of the phrase's white pixels. */
    private fun phraseRow(image: Bitmap): Double {
        // Lists one row index per pure white pixel (-1 is opaque 0xFFFFFFFF). Rows with more white
        // pixels weigh more in the average. An image with no white pixels averages to NaN.
        val rows = (0 until image.height).flatMap { y -> (0 until image.width).filter { image.getPixel(it, y) == -1 }.map { y } }
        return rows.average()
    }

    @Test
    fun eachPresetHasItsOwnBackgroundAndThePhraseFollowsThePosition() {
        // Each preset is rendered small at 90x160 with its name as the background. Only the
        // top-left pixel is kept, as a sample of that preset's background.
        val corners = Wallpaper.presets.map { Wallpaper.render(app, day(0, "Hoy"), 55, null, it.first, 90, 160).getPixel(0, 0) }
        // Thirteen distinct corner colours means no two presets share a background.
        assertEquals(13, corners.toSet().size)

        val high = phraseRow(Wallpaper.render(app, day(0, "Hoy"), 35, null, "dawn", 360, 640))
        val low = phraseRow(Wallpaper.render(app, day(0, "Hoy"), 70, null, "dawn", 360, 640))
        // A smaller position value places the phrase higher, so its mean row is smaller.
        assertTrue(high < low)
        // The delta of 0.0 demands that position 10 put the phrase on exactly the same rows as 35.
        assertEquals(high, phraseRow(Wallpaper.render(app, day(0, "Hoy"), 10, null, "dawn", 360, 640)), 0.0)
    }

    @Test
    fun modeTakesTheRotationThenTheStoredChoiceThenThePhoto() {
        // With nothing stored, mode falls back to dawn.
        assertEquals("dawn", Wallpaper.mode(repo))
        prefs.edit().putString("background_mode", "plain").apply()
        // A stored "plain" reads back as olive, while a stored preset name such as mary reads back
        // as itself.
        assertEquals("olive", Wallpaper.mode(repo))
        prefs.edit().putString("background_mode", "mary").apply()
        assertEquals("mary", Wallpaper.mode(repo))
        prefs.edit().putString("background_mode", Wallpaper.ROTATE).putString("rotation_modes", "mary,photo").apply()
        // Rotation over mary and photo is not yet active while no photo file exists.
        assertFalse(Wallpaper.isRotating(repo))
        Wallpaper.photoFile(app).writeText("foto")
        // Once the photo file exists, the rotation lists both modes in their stored order.
        assertEquals(listOf("mary", "photo"), Wallpaper.rotation(repo))
        // While rotating, mode is whatever pickForToday picks from that list.
        assertEquals(Wallpaper.pickForToday(listOf("mary", "photo")), Wallpaper.mode(repo))
        prefs.edit().remove("background_mode").apply()
        // With the choice removed but a photo present, mode gives photo even though rotation_modes
        // is still stored.
        assertEquals("photo", Wallpaper.mode(repo))
    }

    @Test
    fun theLiveWallpaperDrawsTodaysPictureAndIsSeenWhileSelected() {
        store(day(0, "Hoy"))
        val surface = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888)
        // A dynamic proxy acts as the SurfaceHolder: lockCanvas hands out a Canvas over the
        // bitmap, and every other method returns null, so all drawing lands in surface.
        val holder = Proxy.newProxyInstance(SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "lockCanvas") Canvas(surface) else null
        } as SurfaceHolder
        // The service is created through Robolectric and the engine is then driven by hand, with
        // no real surface lifecycle.
        val engine = Robolectric.setupService(DailyLiveWallpaper::class.java).onCreateEngine()
        // A surface change draws at once. The result must be pixel-identical to a direct render of
        // today's entry at 180x320 with the dawn background.
        engine.onSurfaceChanged(holder, 0, 180, 320)
        assertTrue(surface.sameAs(Wallpaper.render(app, day(0, "Hoy"), 55, null, "dawn", 180, 320)))
        prefs.edit().putString("background_mode", "glass").apply()
        // Becoming visible redraws and picks up the background mode changed just before.
        engine.onVisibilityChanged(true)
        assertTrue(surface.sameAs(Wallpaper.render(app, day(0, "Hoy"), 55, null, "glass", 180, 320)))

        // Granted so that setWallpaperComponent is allowed in the test.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT)
        WallpaperManager.getInstance(app).setWallpaperComponent(ComponentName(app, DailyLiveWallpaper::class.java))
        assertTrue(LiveWallpaperState.isSelected(app))
        // Applying a still picture replaces the live wallpaper, so it no longer reports as
        // selected.
        Wallpaper.apply(app, day(0, "Hoy"))
        assertFalse(LiveWallpaperState.isSelected(app))
    }
}
