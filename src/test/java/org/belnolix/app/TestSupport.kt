package org.belnolix.app

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.belnolix.stubs.FeedStandIn
import org.belnolix.stubs.StandInWallpaperManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.time.LocalDate

/** What the tests share: this test's app, a WorkManager of its own, the feed and the lock screen. */
val app: BelnolixApp get() = RuntimeEnvironment.getApplication() as BelnolixApp

/**
 * A new Repository is built on every access, so each read goes through a fresh instance over the
 * test app.
 */
val prefs get() = Repository(app).prefs

/** WorkManager lives on between tests; each test gets one that runs work at once, for its own app. */
fun useTestWorkManager() {
    // Cancelling first stops work left queued by an earlier test before the synchronous instance
    // takes over.
    WorkManager.getInstance(app).cancelAllWork()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

fun day(offset: Long, phrase: String) = DailyEntry(LocalDate.now().plusDays(offset).toString(), phrase)

fun store(vararg entries: DailyEntry) = Repository(app).saveEntries(entries.toList(), demo = false)

/** The feed stand-in serves these entries. */
fun serve(vararg entries: DailyEntry) {
    val file = File.createTempFile("phrases", ".txt").apply { deleteOnExit() }
    // Writes one "day<TAB>phrase" line per entry, which is the layout FeedStandIn.answer parses.
    // Lines without a tab are dropped there.
    file.writeText(entries.joinToString("\n") { "${it.day}\t${it.phrase}" })
    FeedStandIn.start(file)
}

fun lockScreen(): Bitmap? =
    Shadow.extract<StandInWallpaperManager>(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK)

/**
 * Pre-order walk: the root comes first, then each child's whole subtree in child order. So
 * withText's first() returns the topmost, earliest match.
 */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * first() throws NoSuchElementException when no TextView's text equals the given string.
 */
fun withText(root: View, text: String) = views(root).filterIsInstance<TextView>().first { it.text == text }
