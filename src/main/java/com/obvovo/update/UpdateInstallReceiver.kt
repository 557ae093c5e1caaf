/*
 * Reacts to the system download-complete broadcast. Only the download id that UpdateManager last
 * stored triggers the installer, and only once that download reports success. If the installer
 * cannot be opened, a toast points the user to the download notification.
 */
package com.obvovo.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * 接收下载完成通知，下载成功后调起系统安装器；无法调起时提示用户从通知安装。
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (completedId <= 0L) return
        val expectedId = UpdateManager.lastDownloadId(context)
        // Completions of other or older downloads are ignored.
        if (completedId != expectedId) return
        if (UpdateManager.queryStatus(context, completedId) != "完成") return
        if (!UpdateManager.installDownloadedApk(context, completedId)) {
            Toast.makeText(context, "更新包已下载，请点击系统下载通知安装", Toast.LENGTH_LONG).show()
        }
    }
}
