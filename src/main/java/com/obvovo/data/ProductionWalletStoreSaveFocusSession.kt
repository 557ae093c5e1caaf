/*
 * Serializes a focus session into one JSON string under the focus-session preference key,
 * replacing any earlier stored value.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

import com.obvovo.timeeconomy.FocusSession

import org.json.JSONArray
import org.json.JSONObject

internal fun saveFocusSession(
    prefs: MutablePreferences,
    session: FocusSession
) {
    prefs[MyTimePreferences.FOCUS_SESSION] = JSONObject().apply {
        // A null end time is written as an empty string rather than left out.
        put("endsAt", session.endsAt?.toString().orEmpty())
        put("packages", JSONArray(session.packages.toList()))
    }.toString()
}
