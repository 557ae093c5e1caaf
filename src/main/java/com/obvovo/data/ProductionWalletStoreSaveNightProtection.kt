/*
 * Writes the night protection settings as one JSON string holding the enabled flag, package list,
 * and start and end times, overwriting the stored value.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

import com.obvovo.timeeconomy.NightProtection

import org.json.JSONArray
import org.json.JSONObject

internal fun saveNightProtection(
    prefs: MutablePreferences,
    protection: NightProtection
) {
    prefs[MyTimePreferences.NIGHT_PROTECTION] = JSONObject().apply {
        put("enabled", protection.enabled)
        // The package set is turned into a list for the JSONArray constructor.
        put("packages", JSONArray(protection.packages.toList()))
        put("start", protection.startTime)
        put("end", protection.endTime)
    }.toString()
}
