/*
 * Runs a foreground VPN that claims every IPv4 and IPv6 route for all apps except this one, then
 * reads and discards whatever packets arrive, so routed traffic goes nowhere. Start and stop
 * arrive as intent actions in onStartCommand. startVpn posts the notification, establishes the
 * tunnel and starts a reader thread, while stop, revoke, destroy and failure each tear down
 * through closeTunnel. Progress is written to private shared preferences as a status string, an
 * optional detail and a timestamp, which the companion's status and detail read back.
 */
package com.obvovo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.time.Instant

class NightVpnSpikeService : VpnService() {
    /**
     * Volatile because the reader thread checks it after closeTunnel clears it on another thread.
     * Non-null means a tunnel is up, which makes a second startVpn return early.
     */
    @Volatile private var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null

    override fun onCreate() {
        super.onCreate()
        log("onCreate")
        setStatus(STATUS_STARTING)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log("onStartCommand action=${intent?.action} startId=$startId flags=$flags")
        // Any exception from start or stop goes to fail, which tears down and records
        // STATUS_ERROR. A null or unknown action does nothing.
        runCatching {
            when (intent?.action) {
                ACTION_STOP -> stopVpn()
                ACTION_START -> startVpn()
            }
        }.onFailure { fail("onStartCommand", it) }
        // If the process is killed, the system does not restart the service, so the tunnel stays
        // down until a new start intent arrives.
        return START_NOT_STICKY
    }

    private fun startVpn() {
        // Repeated start intents while a tunnel exists are ignored, so at most one descriptor and
        // one reader thread are created.
        if (tunnel != null) return
        setStatus(STATUS_STARTING)
        log("startVpn begin; prepareAuthorized=${VpnService.prepare(this) == null}")

        runCatching {
            createChannel()
            log("startForeground begin")
            startForeground(NOTIFICATION_ID, notification())
            log("startForeground success")

            log("Builder.establish begin routes=0.0.0.0/0,::/0 disallowed=$packageName")
            val descriptor = Builder()
                .setSession("MyTime Night VPN Spike")
                .addAddress("10.77.0.2", 32)
                .addAddress("fd77:7777::2", 128)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDisallowedApplication(packageName)
                .establish() ?: error("VPN establish returned null")
            tunnel = descriptor
            log("Builder.establish success tunFd=${descriptor.fd}")
            setStatus(STATUS_ACTIVE)

            // Reads and discards every packet routed into the tunnel, logging the count now and then.
            worker = Thread {
                runCatching {
                    // tunnel is read again inside the thread. If closeTunnel already cleared it,
                    // the !! throws, and the check in onFailure treats that as shutdown.
                    FileInputStream(tunnel!!.fileDescriptor).use { input ->
                        val buffer = ByteArray(32767)
                        var packets = 0L
                        var lastLoggedPackets = 0L
                        while (!Thread.currentThread().isInterrupted) {
                            val size = input.read(buffer)
                            // A negative read means end of stream, which ends the loop.
                            if (size < 0) break
                            packets += 1
                            // Logs the first packet and then one line per 100 more, for example at
                            // packets 1, 101 and 201.
                            if (packets == 1L || packets - lastLoggedPackets >= 100) {
                                lastLoggedPackets = packets
                                log("TUN packetCount=$packets lastBytes=$size")
                            }
                        }
                        log("TUN reader ended packetCount=$packets")
                    }
                }.onFailure {
                    // When tunnel is already null, the error came from closeTunnel closing the
                    // descriptor, so it is not reported as a failure.
                    if (tunnel != null) fail("TUN reader", it)
                }
            }.apply {
                name = "mytime-night-vpn-drop"
                start()
            }
        }.onFailure { fail("VPN establish/start", it) }
    }

    private fun stopVpn() {
        log("stop requested")
        closeTunnel()
        setStatus(STATUS_INACTIVE)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        log("closeTunnel tunnelPresent=${tunnel != null} workerPresent=${worker != null}")
        // Interrupting does not by itself unblock a pending read on the stream. Closing the
        // descriptor below is what ends it.
        worker?.interrupt()
        worker = null
        // Cleared before closing, so the reader's read error that the close causes is seen as shutdown.
        val closing = tunnel
        tunnel = null
        closing?.close()
    }

    override fun onRevoke() {
        log("onRevoke")
        // Recording the error first means onDestroy leaves it in place, since onDestroy only
        // resets STARTING or ACTIVE.
        setStatus(STATUS_ERROR, "VPN授权被撤销")
        closeTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        log("onDestroy")
        closeTunnel()
        // Only STARTING or ACTIVE becomes INACTIVE, so an ERROR written by fail or onRevoke stays
        // readable after the service is destroyed.
        if (status(this) == STATUS_ACTIVE || status(this) == STATUS_STARTING) setStatus(STATUS_INACTIVE)
        super.onDestroy()
    }

    private fun createChannel() {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Night VPN Spike", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun notification(): Notification =
        Notification.Builder(this, CHANNEL)
            .setContentTitle("MyTime Night VPN Test")
            .setContentText("本地网络保护已开启")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()

    /**
     * Shared teardown for every failure path. The stored detail combines the stage, the exception
     * class name and its message.
     */
    private fun fail(stage: String, failure: Throwable) {
        Log.e(TAG, "$stage failed: ${failure.stackTraceToString()}")
        closeTunnel()
        setStatus(STATUS_ERROR, "$stage: ${failure.javaClass.simpleName}: ${failure.message ?: "无详细原因"}")
        // Wrapped so that a throw from stopForeground cannot keep stopSelf from running.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    private fun log(message: String) {
        Log.i(TAG, message)
    }

    private fun setStatus(value: String, detail: String? = null) {
        val editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_STATUS, value)
        // Detail is removed when none is given, so an old error message never sits beside a newer
        // status.
        if (detail == null) editor.remove(KEY_DETAIL) else editor.putString(KEY_DETAIL, detail)
        editor.putLong(KEY_UPDATED, Instant.now().toEpochMilli()).apply()
    }

    companion object {
        private const val TAG = "NightVpnSpikeService"
        const val ACTION_START = "com.obvovo.action.NIGHT_VPN_START"
        const val ACTION_STOP = "com.obvovo.action.NIGHT_VPN_STOP"
        private const val CHANNEL = "night_vpn_spike"
        private const val PREFS = "night_vpn_spike"
        private const val KEY_STATUS = "status"
        private const val KEY_DETAIL = "detail"
        private const val KEY_UPDATED = "updated"
        private const val NOTIFICATION_ID = 7708
        const val STATUS_INACTIVE = "未保护"
        const val STATUS_STARTING = "建立中"
        const val STATUS_ACTIVE = "已保护"
        const val STATUS_ERROR = "异常"

        /**
         * Defaults to STATUS_INACTIVE when nothing has been written yet.
         */
        fun status(context: Context): String =
            context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_STATUS, STATUS_INACTIVE) ?: STATUS_INACTIVE

        fun detail(context: Context): String =
            context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_DETAIL, "") ?: ""
    }
}
