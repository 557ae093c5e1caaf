/*
 * Wraps loadLaunchableApps so callers only need to hold a Context.
 */
package com.obvovo.ui

import android.content.Context

internal class LaunchableAppsLoader(
    private val context: Context,
) {
    suspend operator fun invoke(): List<LaunchableApp> = loadLaunchableApps(context)
}
