package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONArray

internal fun saveTimeWindowRules(
    it: MutablePreferences,
    array: JSONArray
) {
    // Stores the array serialized as given, replacing any earlier rules.
    it[MyTimePreferences.TIME_WINDOW_RULES] = array.toString()
}
