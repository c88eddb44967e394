/*
 * Runs the sync worker, directly or through refresh, with a test WorkManager while FeedStandIn's
 * HTTP handler supplies the feed answers. A good feed must keep today and later entries, set the
 * current entry and the wallpaper key, and record the sync time. Each rejected answer must retry,
 * keep the stored entries and record an error. Demo entries must be replaced and only 45 days
 * kept, and only bare https origins are accepted as backends.
 */
package org.belnolix.app

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import com.sun.net.httpserver.HttpExchange
import org.belnolix.stubs.FeedStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Before
    fun stopOtherWork() = useTestWorkManager()

    private val repo get() = Repository(app)

    private fun runSync() = TestWorkerBuilder.from(app, SyncWorker::class.java, SynchronousExecutor()).build().doWork()

    @Test
    fun refreshStoresTheFeedAndSetsTheLockScreen() {
        serve(day(-3, "Antes"), day(0, "Hoy"), day(1, "Mañana"))
        SyncWorker.refresh(app)
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh-now").get().single().state)
        // The feed's entry three days back is not kept; today and tomorrow remain in order.
        assertEquals(listOf(day(0, "Hoy"), day(1, "Mañana")), repo.entries())
        assertEquals(day(0, "Hoy"), repo.current())
        assertNotNull(prefs.getString("last_sync", null))
        assertEquals(Wallpaper.key(repo, day(0, "Hoy")), prefs.getString("wallpaper_key", null))
    }

    @Test
    fun aFeedThatFailsAChecksKeepsTheStoredEntries() {
        serve(day(0, "Hoy"))
        store(day(-1, "Ayer"))
        val today = LocalDate.now().toString()
        // Each answer must be rejected: a different requested day, a server error, a redirect, a
        // missing future list, an empty future list and a body of 500,001 spaces.
        val answers = mapOf<String, (HttpExchange) -> Unit>(
            "another day" to { it.reply(200, JSONObject().put("requestedDay", "2001-01-01").put("future", org.json.JSONArray()).toString()) },
            "server error" to { it.reply(500, "{}") },
            "redirect" to { it.responseHeaders.add("Location", "/v1/feed?date=$today"); it.reply(302, "") },
            "no future" to { it.reply(200, JSONObject().put("requestedDay", today).put("current", day(0, "Hoy").toJson()).toString()) },
            "nothing yet" to { it.reply(200, JSONObject().put("requestedDay", today).put("future", org.json.JSONArray()).toString()) },
            "too large" to { it.reply(200, " ".repeat(500_001)) }
        )
        for ((case, answer) in answers) {
            // The error is cleared before each case, so the later check sees only the error this
            // case wrote.
            prefs.edit().remove("sync_error").apply()
            FeedStandIn.handler = com.sun.net.httpserver.HttpHandler { answer(it) }
            // The case name is the assertion message, so a failure names the answer that got
            // through.
            assertEquals(case, ListenableWorker.Result.retry(), runSync())
            assertEquals(case, listOf(day(-1, "Ayer")), repo.entries())
            assertTrue(case, prefs.contains("sync_error"))
        }
    }

    @Test
    fun demoEntriesAreReplacedAndOnlyTheLatest45DaysKept() {
        serve(day(0, "Hoy"), day(1, "Mañana"))
        repo.saveEntries(listOf(day(-1, "Demo")), demo = true)
        assertEquals(ListenableWorker.Result.success(), runSync())
        assertEquals(listOf(day(0, "Hoy"), day(1, "Mañana")), repo.entries())
        assertFalse(repo.isDemo)

        // Fifty stored past days plus the feed's today and tomorrow make 52 entries; keeping 45
        // drops the seven oldest, so day -43 comes first.
        store(*(-50L..-1L).map { day(it, "Día $it") }.toTypedArray())
        runSync()
        val kept = repo.entries()
        assertEquals(45, kept.size)
        assertEquals(day(-43, "Día -43"), kept.first())
        assertEquals(day(1, "Mañana"), kept.last())
    }

    @Test
    fun onlyABareHttpsOriginIsAValidBackend() {
        // A bare https origin is accepted with or without a trailing slash.
        for (valid in listOf("https://belnolix-api.example", "https://belnolix-api.example/")) {
            assertTrue(valid, Repository.isValidBackend(valid))
        }
        // Rejected: plain http, user info, a path, a query, a fragment, a missing host and text
        // that is not an address.
        for (invalid in listOf(
            "http://belnolix-api.example", "https://user@belnolix-api.example", "https://belnolix-api.example/v1",
            "https://belnolix-api.example?x=1", "https://belnolix-api.example#x", "https://", "no es una dirección"
        )) {
            assertFalse(invalid, Repository.isValidBackend(invalid))
        }
    }

    private fun HttpExchange.reply(code: Int, body: String) {
        val bytes = body.toByteArray()
        // sendResponseHeaders takes -1 for no body, because a length of 0 would mean a chunked
        // body of any length.
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.write(bytes)
    }
}
