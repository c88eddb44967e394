package org.belnolix.stubs

import android.app.Activity
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.time.LocalDate

/**
 * Stand-in for the phone that runs the app: the README's start command (surefire's test run leaves
 * it out). Robolectric creates BelnolixApp from the manifest and starts the LAUNCHER activity; its
 * "Actualizar ahora" syncs from the feed stand-in, which serves a few days around today. The screen
 * is saved to target/start-screen.png and its texts printed; the lock screen to
 * target/lock-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val phrases = listOf(
            "Ama y haz lo que quieras.",
            "La paz comienza con una sonrisa.",
            "Donde hay caridad y amor, allí está Dios.",
            "Sé tú el cambio que quieres ver.",
            "Cada día es una nueva oportunidad de amar."
        )
        val file = File("target/start-phrases.txt")
        file.writeText(phrases.mapIndexed { index, phrase -> "${LocalDate.now().plusDays(index - 2L)}\t$phrase" }.joinToString("\n"))
        FeedStandIn.start(file)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val root = activity.window.decorView
        // The user taps "Actualizar ahora"; the screen shows the new phrase once the sync ends.
        findText(root, "Actualizar ahora")!!.performClick()
        val refresh = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh-now").get() }
        val deadline = System.currentTimeMillis() + 60_000
        // The screen's "Actualizando…" clears once its observer has seen the finished sync.
        while ((refresh().none { it.state.isFinished } || findText(root, "Actualizando…") != null) &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        save(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }, "start-screen.png")
        println("== ${activity.title}")
        printTexts(root)
        val lock = Shadow.extract<StandInWallpaperManager>(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK)
        if (lock != null) save(lock, "lock-screen.png") else println("== no lock-screen picture was set")
    }

    private fun save(bitmap: Bitmap, name: String) {
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved target/$name (${bitmap.width}x${bitmap.height})")
    }

    private fun findText(view: View, label: String): View? = when {
        view is TextView && view.text == label -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), label) }
        else -> null
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
