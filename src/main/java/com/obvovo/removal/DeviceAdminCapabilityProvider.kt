/*
 * Answers device-admin questions by asking the system DevicePolicyManager about this app's
 * MyTimeDeviceAdminReceiver component, and builds Intents that open the add-admin prompt or the
 * security, app-details and accessibility settings screens. The admin queries and the add-admin
 * Intent are wrapped in runCatching, so a missing service or a thrown exception reads as false or
 * null instead of reaching the caller.
 */
package com.obvovo.removal

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class DeviceAdminCapabilityProvider(private val context: Context) : DeviceAdminCapability {
    fun component(): ComponentName {
        return ComponentName(context, MyTimeDeviceAdminReceiver::class.java)
    }

    override fun isSupported(): Boolean {
        return runCatching { dpm() != null }.getOrDefault(false)
    }

    override fun isActive(): Boolean {
        // False when the service is unavailable as well as when the receiver is not an active
        // admin.
        return runCatching { dpm()?.isAdminActive(component()) ?: false }.getOrDefault(false)
    }

    /**
     * Returns null rather than throwing if the Intent cannot be built; the Chinese text is passed
     * as the explanation extra.
     */
    fun activationIntent(): Intent? {
        return runCatching {
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component())
                putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "开启后，卸载或关闭 MyTime 需要先关闭设备管理，并会显示提示。",
                )
            }
        }.getOrNull()
    }

    fun deviceAdminSettingsIntent(): Intent {
        return Intent(Settings.ACTION_SECURITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun myTimeAppInfoIntent(): Intent {
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun accessibilitySettingsIntent(): Intent {
        return Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun openRelevantSystemScreen(): Intent {
        return myTimeAppInfoIntent()
    }

    private fun dpm(): DevicePolicyManager? {
        return context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
    }
}
