/*
 * Stores the given time window rules array serialized as one JSON string.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONArray

internal fun saveTimeWindowRules(
    prefs: MutablePreferences,
    array: JSONArray
) {
    prefs[MyTimePreferences.TIME_WINDOW_RULES] = array.toString()
}
