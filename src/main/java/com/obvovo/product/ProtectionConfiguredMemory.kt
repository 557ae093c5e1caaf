/*
 * Keeps a flag in private shared preferences recording whether protection was ever configured.
 * Nothing here clears it, so once set it stays true.
 */
package com.obvovo.product

import android.content.Context

object ProtectionConfiguredMemory {
    private const val PREFS = "mytime_protection_memory_v1"
    private const val KEY_CONFIGURED = "configured"

    fun wasConfigured(context: Context): Boolean = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_CONFIGURED, false)

    fun markConfigured(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_CONFIGURED, true).apply()
    }
}
