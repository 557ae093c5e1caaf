package com.obvovo.removal

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** Device admin adds uninstall friction only; it declares no policies (xml/device_admin). */
class MyTimeDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence =
        "关闭设备管理后，MyTime 的防卸载保护将降低。"
}
