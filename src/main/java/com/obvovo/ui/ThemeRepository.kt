/*
 * Stores the chosen ThemeId by name in private shared preferences and reads it back.
 */
package com.obvovo.ui

import android.content.Context

/** Keeps the chosen theme locally; falls back to ThemeCatalog.default. */
object ThemeRepository {
    private const val PREFS = "mytime_theme"
    private const val KEY = "theme_id"

    /**
     * A missing or unknown name makes valueOf throw, so load returns the catalog default.
     */
    fun load(context: Context): ThemeId = runCatching {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        ThemeId.valueOf(raw.orEmpty())
    }.getOrElse { ThemeCatalog.default }

    /**
     * Writes asynchronously via apply.
     */
    fun save(context: Context, id: ThemeId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, id.name)
            .apply()
    }
}
