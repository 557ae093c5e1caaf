/*
 * Self-update for builds other than the Play build. check sends the installed version code to the
 * server. download enqueues the APK with the system DownloadManager and saves the returned id in
 * private preferences. When the broadcast arrives, the receiver reads that id, queries its status
 * and calls installDownloadedApk. The same preferences hold the last check time, which spaces
 * automatic checks at least six hours apart.
 */
package com.obvovo.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

import com.obvovo.BuildConfig
import com.obvovo.net.ApiConfig
import com.obvovo.net.MyTimeApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * APK 自更新：查询服务端版本 → 系统 DownloadManager 下载 → 调用系统安装器。
 */
object UpdateManager {

    /**
     * Stores the id returned by enqueue. lastDownloadId falls back to -1, which never equals a
     * real completed id.
     */
    const val KEY_LAST_DOWNLOAD_ID = "last_download_id"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val MIN_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

    /** 截掉版本名中第一个空格之后的尾巴；为空时返回 "-" */
    fun publicVersionName(raw: String?): String {
        // For example, " 1.2.3 beta " becomes "1.2.3", and null or "  " becomes "-".
        return raw?.trim()?.substringBefore(' ')?.takeIf { it.isNotBlank() } ?: "-"
    }

    /**
     * Download ids and check timestamps share this one private file, so they persist across
     * process restarts.
     */
    private fun sp(context: Context) =
        context.getSharedPreferences("mytime_update", Context.MODE_PRIVATE)

    fun shouldAutoCheck(context: Context): Boolean {
        if (BuildConfig.PLAY_RELEASE) return false
        if (!ApiConfig.configured()) return false
        // A missing timestamp reads as 0, so the first check after install always passes.
        val last = sp(context).getLong("last_update_check_at", 0L)
        return System.currentTimeMillis() - last > MIN_CHECK_INTERVAL_MS
    }

    fun markChecked(context: Context) {
        sp(context).edit().putLong("last_update_check_at", System.currentTimeMillis()).apply()
    }

    /** 检查更新；返回 UpdateInfo，失败返回 null */
    suspend fun check(context: Context): MyTimeApi.UpdateInfo? = withContext(Dispatchers.IO) {
        if (BuildConfig.PLAY_RELEASE) return@withContext null
        if (!ApiConfig.configured()) return@withContext null
        // A failed lookup leaves pkgInfo null, which gives version code 0 below.
        val pkgInfo = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        // longVersionCode exists from API 28 on; older devices use the deprecated int field.
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkgInfo?.longVersionCode ?: 0L
        } else {
            @Suppress("DEPRECATION")
            (pkgInfo?.versionCode ?: 0).toLong()
        }
        // Success and error both record the check time, so a failing server is also retried only
        // after the interval. The long code is narrowed to Int here.
        when (val r = MyTimeApi.checkUpdate(current.toInt())) {
            is MyTimeApi.Result.Ok -> { markChecked(context); r.data }
            is MyTimeApi.Result.Err -> { markChecked(context); null }
        }
    }

    fun currentVersionCode(context: Context): Int {
        val pkgInfo = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (pkgInfo?.longVersionCode ?: 0L).toInt()
        } else {
            @Suppress("DEPRECATION") (pkgInfo?.versionCode ?: 0)
        }
    }

    /** 用系统 DownloadManager 下载 APK；返回 downloadId，失败时提示并返回 null */
    fun download(context: Context, info: MyTimeApi.UpdateInfo): Long? {
        if (BuildConfig.PLAY_RELEASE) {
            Toast.makeText(context, "Google Play 版本请通过 Google Play 更新", Toast.LENGTH_LONG).show()
            return null
        }
        if (info.apkUrl.isBlank()) {
            Toast.makeText(context, "下载地址无效", Toast.LENGTH_SHORT).show()
            return null
        }
        return try {
            // versionCode 42 gives MyTime-42.apk in the public Downloads folder.
            val fileName = "MyTime-${info.versionCode}.apk"
            val req = DownloadManager.Request(Uri.parse(info.apkUrl))
                .setTitle("MyTime ${publicVersionName(info.versionName)}")
                .setDescription("下载更新包")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName,
                )
                .setMimeType("application/vnd.android.package-archive")
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(req)
            // The id is saved before returning so the receiver can match the completion broadcast.
            // A newer download overwrites it, so only the latest download installs automatically.
            sp(context).edit().putLong(KEY_LAST_DOWNLOAD_ID, id).apply()
            Toast.makeText(
                context,
                "开始下载，完成后请点击通知安装",
                Toast.LENGTH_LONG,
            ).show()
            id
        } catch (e: Throwable) {
            // Any throwable from building or enqueuing the request becomes a toast instead of
            // propagating.
            Toast.makeText(
                context,
                "无法开始下载：${e.message ?: "未知错误"}",
                Toast.LENGTH_LONG,
            ).show()
            null
        }
    }

    fun installDownloadedApk(context: Context, id: Long): Boolean {
        if (BuildConfig.PLAY_RELEASE) return false
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // No URI for this id means there is nothing to open.
        val apkUri = dm.getUriForDownloadedFile(id) ?: return false
        return try {
            // NEW_TASK lets a non-activity context such as the receiver start the installer. The
            // read grant lets the installer open the content URI.
            val view = Intent(Intent.ACTION_VIEW)
                .setDataAndType(apkUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(view)
            true
        } catch (_: Throwable) {
            // On this path the receiver shows a second toast, because false is returned.
            Toast.makeText(
                context,
                "下载完成，请在系统下载通知中打开安装",
                Toast.LENGTH_LONG,
            ).show()
            false
        }
    }

    fun lastDownloadId(context: Context): Long =
        sp(context).getLong(KEY_LAST_DOWNLOAD_ID, -1L)

    /**
     * Turns the status code into a short label. Pending and running share the in-progress label. A
     * null cursor, an empty result or an unknown code all give the unknown label.
     */
    fun queryStatus(context: Context, id: Long): String {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val c = dm.query(DownloadManager.Query().setFilterById(id)) ?: return "未知"
        c.use {
            if (!it.moveToFirst()) return "未知"
            val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            return when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> "完成"
                DownloadManager.STATUS_RUNNING -> "下载中"
                DownloadManager.STATUS_PAUSED -> "暂停"
                DownloadManager.STATUS_FAILED -> "失败"
                DownloadManager.STATUS_PENDING -> "下载中"
                else -> "未知"
            }
        }
    }

    /**
     * Defaults describe an idle state with no result and no message.
     */
    data class State(
        val checking: Boolean = false,
        val info: MyTimeApi.UpdateInfo? = null,
        val message: String? = null,
    )
}
