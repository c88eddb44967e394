/*
 * Holds one feed day as a pair of strings and converts it to and from a JSON object with the keys
 * day and phrase; reading throws when either key is missing.
 */
package org.belnolix.app

import org.json.JSONObject

/** One day of the feed: day is an ISO date (compared as text), phrase the words shown for it. */
data class DailyEntry(val day: String, val phrase: String) {
    /** The phrase as the wallpaper and the widget show it: trimmed, between quotation marks. */
    fun displayPhrase(): String = "“${phrase.trim()}”"

    fun toJson(): JSONObject = JSONObject().put("day", day).put("phrase", phrase)

    companion object {
        fun fromJson(json: JSONObject) = DailyEntry(json.getString("day"), json.getString("phrase"))
    }
}
