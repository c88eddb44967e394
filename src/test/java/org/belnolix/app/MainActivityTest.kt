/*
 * Drives MainActivity under Robolectric by tapping views found by their text and pressing dialog
 * buttons, idling the main looper after each so that posted work runs. Each test starts with a
 * test WorkManager and today's entry stored, then checks stored preferences, the lock-screen
 * bitmap, shown texts or the activities the screen started. The cases cover status and refresh,
 * the preview slider, photo picking with both decoding branches, the live wallpaper picker, the
 * phone's chooser, a failure message and the autostart button.
 */
package org.belnolix.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.widget.ImageView
import android.widget.SeekBar
import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var screen: MainActivity

    @Before
    fun start() {
        useTestWorkManager()
        store(day(0, "Hoy"))
    }

    /**
     * setup runs create, start and resume, so showState has already filled the texts.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { screen = it }

    private fun texts() = texts(screen.window.decorView)

    private fun tap(text: String) {
        withText(screen.window.decorView, text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks the radio button for the mode first, then opens the preview dialog.
     */
    private fun preview(mode: String): AlertDialog {
        tap(mode)
        tap("Vista previa")
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theScreenShowsThePhraseItsStatusAndRefreshes() {
        prefs.edit().putString("sync_error", "No pudimos actualizar.").putString("wallpaper_error", "Sin fondo.")
            .putString("last_nightly_update", Instant.now().toString()).apply()
        launch()
        val status = texts()
        assertTrue(status.contains("“Hoy”"))
        // The two errors and the nightly line appear in this order, joined by newlines.
        assertTrue(status.any { it.contains("No pudimos actualizar.\nSin fondo.\nÚltima actualización nocturna: ${DeviceHelp.lastNightlyUpdate(app)}") })

        serve(day(0, "Servida"))
        // The refresh runs on the test WorkManager, and the finished work makes the observer
        // redraw the phrase and status.
        tap("Actualizar ahora")
        assertTrue(texts().contains("“Servida”"))
        assertFalse(texts().any { it.contains("No pudimos actualizar.") })
    }

    @Test
    fun theSliderRedrawsThePreviewAndTheLockScreenGetsThePresetThere() {
        launch()
        val dialog = preview("Manto azul")
        val image = views(dialog.window!!.decorView).filterIsInstance<ImageView>().first { it.drawable is BitmapDrawable }
        val before = (image.drawable as BitmapDrawable).bitmap
        // Setting progress 0 calls the listener, which renders at position 35 and recycles the
        // previous bitmap.
        views(dialog.window!!.decorView).filterIsInstance<SeekBar>().single().progress = 0
        val after = (image.drawable as BitmapDrawable).bitmap
        assertTrue(before.isRecycled)
        assertTrue(after.sameAs(Wallpaper.render(app, day(0, "Hoy"), 35, null, "blue_mantle", after.width, after.height)))

        // The positive button saves position 35 and applies the preset.
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("blue_mantle", prefs.getString("background_mode", null))
        assertTrue(lockScreen()!!.sameAs(Wallpaper.render(app, day(0, "Hoy"), 35, null, "blue_mantle")))
    }

    @Test
    fun aPickedPhotoIsApplied() {
        val picked = File(app.cacheDir, "picked.jpg")
        // A 40 by 30 solid red JPEG serves as the picked image.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        launch()
        tap("Elegir foto")
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("photo", prefs.getString("background_mode", null))
        assertTrue(Wallpaper.photoFile(app).exists())
        val pixel = Wallpaper.loadPhoto(app)!!.getPixel(20, 15)
        // JPEG does not keep exact values, so the center pixel is checked for being mostly red
        // rather than equal.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16)

        // Before Android 9 the photo is decoded with BitmapFactory.
        Wallpaper.pendingPhotoFile(app).delete()
        val sdk = Build.VERSION.SDK_INT
        // Faking SDK_INT one level below Android 9 sends savePendingPhoto down the other decoding
        // branch; finally restores the value even if saving throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            Wallpaper.savePendingPhoto(app, Uri.fromFile(picked))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Both decoding branches must produce the same bitmap as the saved photo.
        assertTrue(Wallpaper.loadPhoto(app, Wallpaper.pendingPhotoFile(app))!!.sameAs(Wallpaper.loadPhoto(app)))
    }

    @Test
    fun theLivePathRecordsThePickersResult() {
        launch()
        // The neutral button saves the live choice and starts the system live wallpaper picker for
        // a result.
        preview("Luz de vidriera").press(AlertDialog.BUTTON_NEUTRAL)
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)
        val component = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java)!!
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT)
        // Selecting the component before delivering the result acts as the user accepting it in
        // the picker.
        WallpaperManager.getInstance(app).setWallpaperComponent(component)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, null)
        assertEquals("glass", prefs.getString("background_mode", null))
        assertTrue(texts().containsAll(listOf("Fondo animado activado.")))
        assertTrue(texts().any { it.endsWith("Fondo animado activo.") })
    }

    @Test
    fun thePhonesPickerGetsAContentUri() {
        launch()
        // The negative button exports the render and hands it on as a content uri rather than a
        // file uri.
        preview("Rosario y oración").press(AlertDialog.BUTTON_NEGATIVE)
        val handed = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_ATTACH_DATA, handed.action)
        assertEquals("content", handed.data!!.scheme)
        assertEquals("rosary", prefs.getString("background_mode", null))
    }

    @Test
    fun aFailuresMessageIsShown() {
        launch()
        // Photo mode with no saved or picked photo makes the apply fail, and attempt shows that
        // failure's message.
        preview("Mi foto").press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(texts().contains("No se pudo leer la foto elegida."))
    }

    @Test
    fun onXiaomiTheAutostartScreenOpensOrTheScreenSaysItCouldNot() {
        // The faked manufacturer makes the autostart button appear.
        ShadowBuild.setManufacturer("Xiaomi")
        launch()
        tap("Permitir inicio automático")
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", shadowOf(screen).nextStartedActivity.component!!.className)
        // With checkActivities(true), starting an activity that nothing resolves fails, so
        // openAutostart returns false and the screen shows its message.
        shadowOf(app).checkActivities(true)
        tap("Permitir inicio automático")
        assertTrue(texts().contains("No se pudo abrir el inicio automático ni los ajustes de la app."))
    }
}
