/*
 * Keeps daily entries as a JSON array in the belnolix preferences and refreshes them from an HTTPS
 * backend. sync fetches today's feed, limits its size and checks its date, merges the returned
 * entries with the stored ones by day, and saves them through saveEntries, which also sets the
 * demo flag. A demo set is replaced on sync, not merged. current picks the latest entry that is
 * not after the given date.
 */
package org.belnolix.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Instant
import java.time.LocalDate

class Repository(val context: Context) {
    companion object {
        private const val BACKEND_URL =
            "https://belnolix-api.example"

        /**
         * Accepts only https with a non-blank host and no user info, query, fragment or path other
         * than "/". Any parse error gives false.
         */
        fun isValidBackend(value: String): Boolean = runCatching {
            val uri = URI(value)
            uri.scheme == "https"
                && uri.host?.isNotBlank() == true
                && uri.userInfo == null
                && uri.query == null
                && uri.fragment == null
                && (uri.path.isNullOrEmpty() || uri.path == "/")
        }.getOrDefault(false)
    }

    val prefs: SharedPreferences = context.getSharedPreferences("belnolix", Context.MODE_PRIVATE)
    val backendUrl
        get() = BACKEND_URL
    val isDemo get() = prefs.getBoolean("demo", false)

    fun entries(): List<DailyEntry> {
        // A missing or malformed array yields an empty list instead of throwing.
        val raw = prefs.getString("entries", null) ?: return emptyList()
        return runCatching {
            val values = JSONArray(raw)
            (0 until values.length()).map { DailyEntry.fromJson(values.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    /**
     * Days compare as strings, which orders yyyy-MM-dd values by date. The result is null when
     * there are no entries or every entry is later.
     */
    fun current(day: LocalDate = LocalDate.now()): DailyEntry? = entries()
        .filter { it.day <= day.toString() }
        .maxByOrNull { it.day }

    fun saveEntries(items: List<DailyEntry>, demo: Boolean) {
        val array = JSONArray()
        // When two items share a day, distinctBy keeps the first one.
        items.distinctBy { it.day }.sortedBy { it.day }.forEach { array.put(it.toJson()) }
        prefs.edit().putString("entries", array.toString()).putBoolean("demo", demo).apply()
    }

    fun discardDemo() {
        if (isDemo) prefs.edit().remove("entries").putBoolean("demo", false).apply()
    }

    fun sync() {
        val base = backendUrl.trimEnd('/')
        require(isValidBackend(base)) { "Configura una dirección HTTPS válida del servicio." }
        val day = LocalDate.now().toString()
        val url = URL("$base/v1/feed?date=$day")
        val connection = (url.openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a redirect status fails the 200 check below.
            connection.instanceFollowRedirects = false
            if (connection.responseCode != 200) {
                throw IllegalArgumentException("El servicio no respondió correctamente (${connection.responseCode}).")
            }
            // Reads in 4096-character chunks and stops once more than 500,000 characters arrive,
            // so an oversized body is never fully buffered.
            var total = 0
            val text = connection.inputStream.bufferedReader().use { reader ->
                buildString {
                    val chunk = CharArray(4096)
                    while (true) {
                        val read = reader.read(chunk)
                        if (read == -1) break
                        total += read
                        if (total > 500_000) {
                            throw IllegalArgumentException("Respuesta demasiado grande.")
                        }
                        append(chunk, 0, read)
                    }
                }
            }
            val feed = JSONObject(text)
            // The feed must echo the requested day, or nothing is saved.
            if (feed.getString("requestedDay") != day) {
                throw IllegalArgumentException("Fecha inesperada del servicio.")
            }
            val returned = mutableListOf<DailyEntry>()
            feed.optJSONObject("current")?.let { returned += DailyEntry.fromJson(it) }
            val future = feed.getJSONArray("future")
            for (index in 0 until future.length()) returned += DailyEntry.fromJson(future.getJSONObject(index))
            if (returned.isEmpty()) throw IllegalArgumentException("Todavía no hay frases disponibles.")
            // Stored demo entries are dropped, so only fetched entries remain. For example, 40
            // stored days plus 10 new days gives 50, trimmed to the latest 45.
            val preserved = if (isDemo) emptyList() else entries()
            // Newer entries replace stored ones for the same day; only the latest 45 days are kept.
            val merged = (preserved + returned).associateBy { it.day }.values.sortedBy { it.day }.takeLast(45)
            // demo = false makes later syncs merge with these entries.
            saveEntries(merged, demo = false)
            prefs.edit().putString("last_sync", Instant.now().toString()).apply()
        } finally {
            // Runs on success and on every thrown error, so the connection is always released.
            connection.disconnect()
        }
    }
}
