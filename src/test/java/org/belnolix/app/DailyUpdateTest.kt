/*
 * Runs the nightly worker and applyCached under Robolectric with a test WorkManager, and checks
 * the results through the shadow wallpaper and widget managers. The cases cover four paths:
 * setting today's phrase and its key, skipping when nothing changed or a live wallpaper is
 * selected, storing the refusal message when wallpaper changes are disallowed, and updating the
 * widget's text, photo visibility and tap.
 */
package org.belnolix.app

import android.Manifest
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyUpdateTest {
    @Before
    fun stopOtherWork() = useTestWorkManager()

    private val wallpapers get() = WallpaperManager.getInstance(app)
    private val lockId get() = wallpapers.getWallpaperId(WallpaperManager.FLAG_LOCK)

    @Test
    fun theNightlyRunSetsTodaysPhraseOnTheLockScreen() {
        store(day(-1, "Ayer"), day(0, "Hoy"))
        val run = TestWorkerBuilder.from(app, DailyUpdate::class.java, SynchronousExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), run.doWork())
        // Of the stored yesterday and today, only today's entry is drawn; the expected bitmap is
        // rendered with position 55, no photo and the dawn mode.
        assertTrue(lockScreen()!!.sameAs(Wallpaper.render(app, day(0, "Hoy"), 55, null, "dawn")))
        assertEquals(Wallpaper.key(Repository(app), day(0, "Hoy")), prefs.getString("wallpaper_key", null))
        assertNotNull(DeviceHelp.lastNightlyUpdate(app))
    }

    @Test
    fun applyCachedSkipsAnUnchangedKeyAndASelectedLiveWallpaper() {
        store(day(0, "Hoy"))
        DailyUpdate.applyCached(app)
        // The second call must not set a new wallpaper, so the lock wallpaper id stays the same.
        val first = lockId
        DailyUpdate.applyCached(app)
        assertEquals(first, lockId)

        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT)
        wallpapers.setWallpaperComponent(ComponentName(app, DailyLiveWallpaper::class.java))
        store(day(0, "Otra frase"))
        // A changed phrase would otherwise be applied, but here the live wallpaper is selected,
        // and it must still be selected afterwards.
        DailyUpdate.applyCached(app)
        assertTrue(LiveWallpaperState.isSelected(app))
    }

    @Test
    fun aRefusedWallpaperKeepsItsMessage() {
        store(day(0, "Hoy"))
        shadowOf(wallpapers).setIsSetWallpaperAllowed(false)
        DailyUpdate.applyCached(app)
        // The stored error is the message of the exception that apply threw.
        assertEquals("Este teléfono no permite cambiar el fondo desde la app.", prefs.getString("wallpaper_error", null))
    }

    @Test
    fun theWidgetShowsTodaysPhraseAndOpensTheApp() {
        store(day(0, "Hoy"))
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(DailyWidget::class.java, R.layout.daily_widget)
        assertEquals("“Hoy”", widgets.getViewFor(id).findViewById<TextView>(R.id.widget_phrase)!!.text.toString())
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById<View>(R.id.widget_photo)!!.visibility)

        store(day(0, "Nueva"))
        // applyCached ends by refreshing the widget, so the same widget id now shows the new
        // phrase.
        DailyUpdate.applyCached(app)
        val view = widgets.getViewFor(id)
        assertEquals("“Nueva”", view.findViewById<TextView>(R.id.widget_phrase)!!.text.toString())
        view.findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
