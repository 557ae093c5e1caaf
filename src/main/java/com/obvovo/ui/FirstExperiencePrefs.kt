/*
 * Keeps one private boolean for the first-run introduction: hasSeen reads false until markSeen has
 * written true.
 */
package com.obvovo.ui

import android.content.Context

object FirstExperiencePrefs {
    private const val FILE = "mytime_first_experience"
    private const val KEY_SEEN = "has_seen_first_experience"
    fun hasSeen(context: Context): Boolean = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_SEEN, false)
    fun markSeen(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_SEEN, true).apply()
}
