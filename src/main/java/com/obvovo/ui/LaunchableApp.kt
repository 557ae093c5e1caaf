/*
 * Lists apps that have a launcher activity as label and package pairs. It leaves out this app and
 * queries the package manager on the IO dispatcher.
 */
package com.obvovo.ui

import android.content.Context
import android.content.Intent
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class LaunchableApp(val label: String, val packageName: String)

/** Launcher apps other than this one, one entry per package, sorted by label. */
suspend fun loadLaunchableApps(context: Context): List<LaunchableApp> = withContext(Dispatchers.IO) {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    context.packageManager.queryIntentActivities(intent, 0)
        .mapNotNull { info ->
            val packageName = info.activityInfo.packageName
            if (packageName == context.packageName) null
            else LaunchableApp(info.loadLabel(context.packageManager).toString(), packageName)
        }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase(Locale.ROOT) }
}
