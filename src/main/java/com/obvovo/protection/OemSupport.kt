/*
 * Picks a coarse ROM family from Build.MANUFACTURER and Build.BRAND, and builds Intents for vendor
 * settings pages such as autostart, battery and background management. The page builders walk a
 * list of explicit components and return the first one the package manager resolves. Otherwise
 * they fall back to a stock battery-optimization screen or the app details page. startSafely
 * launches the chosen Intent. If that Intent cannot be resolved or started, it tries app details
 * and then the settings home, and shows a toast only when all of them fail.
 */
package com.obvovo.protection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

/**
 * 各 ROM 的厂商判定与系统设置入口 Intent 集中在此。
 *
 * 所有 Intent 都在启动前做 [resolve] 解析，找不到时回落到应用详情或系统设置。
 */
object OemSupport {

    /** 粗粒度 ROM 家族。判定基于 MANUFACTURER/BRAND。 */
    enum class Rom { XIAOMI, HUAWEI, HONOR, OPPO, VIVO, SAMSUNG, OTHER }

    /**
     * The family is computed once, on first access. The branches are checked in order, so a device
     * whose brand matches an earlier branch lands there whatever its manufacturer says.
     */
    val rom: Rom by lazy {
        // A null field becomes an empty string. An empty string contains none of the substrings,
        // so it falls through to OTHER.
        val m = Build.MANUFACTURER?.lowercase().orEmpty()
        val b = Build.BRAND?.lowercase().orEmpty()
        when {
            m.contains("xiaomi") || b.contains("redmi") || b.contains("xiaomi") || b.contains("poco") -> Rom.XIAOMI
            m.contains("huawei") -> Rom.HUAWEI
            // HUAWEI and HONOR are separate values, but isHuaweiFamily treats both as one family.
            m.contains("honor") -> Rom.HONOR
            m.contains("oppo") || b.contains("oneplus") || b.contains("realme") -> Rom.OPPO
            m.contains("vivo") || b.contains("iqoo") -> Rom.VIVO
            m.contains("samsung") -> Rom.SAMSUNG
            else -> Rom.OTHER
        }
    }

    /** 小米 / Redmi / POCO。 */
    val isXiaomiFamily: Boolean get() = rom == Rom.XIAOMI
    /** vivo / iQOO。 */
    val isVivoFamily: Boolean get() = rom == Rom.VIVO
    /** OPPO / OnePlus / realme。 */
    val isOppoFamily: Boolean get() = rom == Rom.OPPO
    /** 华为 / 荣耀。 */
    val isHuaweiFamily: Boolean get() = rom == Rom.HUAWEI || rom == Rom.HONOR

    /** MIUI 版本串（取不到返回 null）。通过反射读 SystemProperties，非公开 API 包一层兜底。 */
    fun miuiVersion(): String? =
        systemProperty("ro.miui.ui.version.name") ?: systemProperty("ro.mi.os.version.name")

    /**
     * The method reads a hidden platform class through reflection. Any lookup or invoke failure,
     * and any blank value, yields null, which lets miuiVersion chain the two keys with ?:.
     */
    private fun systemProperty(key: String): String? = runCatching {
        val sp = Class.forName("android.os.SystemProperties")
        val get = sp.getMethod("get", String::class.java)
        (get.invoke(null, key) as? String)?.takeIf { it.isNotBlank() }
    }.getOrNull()

    // ── 跳转入口 ──────────────────────────────────────────────────────────────

    /** 应用详情：通用兜底入口。 */
    fun appDetailsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))

    /** 系统设置首页：上述所有入口都解析不到时的终极兜底。 */
    fun settingsHomeIntent(): Intent = Intent(Settings.ACTION_SETTINGS)

    /**
     * 依次尝试 [primary]、[fallback]、设置首页，跳过解析不到的入口；启动异常被兜住，
     * 不会 crash。全部失败时弹出提示。返回是否成功打开了其中某个入口。
     */
    fun startSafely(context: Context, primary: Intent, fallback: Intent = appDetailsIntent(context)): Boolean {
        // The candidates are tried in a fixed order: the caller's primary intent, the fallback
        // (app details by default), then the settings home.
        for (intent in listOf(primary, fallback, settingsHomeIntent())) {
            // Unresolvable intents are skipped instead of started. If a resolved start still
            // throws, the exception is caught and the next candidate is tried.
            if (!resolve(context, intent)) continue
            val ok = runCatching {
                context.startActivity(intent)
                true
            }.getOrDefault(false)
            if (ok) return true
        }
        // This runs only when no candidate both resolved and started. The caller then gets false.
        Toast.makeText(context, "无法打开系统设置，请手动进入系统设置。", Toast.LENGTH_SHORT).show()
        return false
    }

    // ── 自启动 ────────────────────────────────────────────────────────────────

    /** 自启动：MIUI 自启动管理组件 → 应用详情。 */
    fun autostartIntent(context: Context): Intent {
        // 依次尝试 MIUI 自启动管理组件；全部解析不到再降级到应用详情。
        val candidates = listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.AppStartUpManagementActivity")
        )
        // The list order is the order of preference. The first component that resolves is returned
        // without being started.
        for (cn in candidates) {
            val i = Intent().setComponent(cn)
            if (resolve(context, i)) return i
        }
        return appDetailsIntent(context)
    }

    // ── 电池（省电/后台策略）────────────────────────────────────────────────

    /** 请求把本应用加入电池优化豁免的系统入口。 */
    fun requestIgnoreBatteryIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.fromParts("package", context.packageName, null))

    /**
     * 电池优化入口：优先单应用豁免请求，其次系统电池优化列表，最后应用详情。
     */
    fun batteryOptimizationIntent(context: Context): Intent {
        // The per-app exemption request comes first, then the system-wide optimization list, then
        // app details.
        val request = requestIgnoreBatteryIntent(context)
        if (resolve(context, request)) return request
        val stock = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        return if (resolve(context, stock)) stock else appDetailsIntent(context)
    }

    /** 电池 / 耗电详情：各 ROM 各异，先试厂商电池页，降级到系统页或应用详情。 */
    fun batterySettingsIntent(context: Context): Intent {
        // The list is tried in the same order whatever rom is. On any device, the first entry that
        // resolves wins, even if it belongs to another family.
        val candidates = listOf(
            ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"),
            ComponentName("com.miui.securitycenter", "com.miui.powercenter.battery.BatterySettingsActivity"),
            ComponentName("com.vivo.settings", "com.vivo.settings.apps.VivoHighPowerAppActivity"),
            ComponentName("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.power.PowerUsageDetailActivity"),
            ComponentName("com.oplus.battery", "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.optimize.process.ProtectActivity")
        )
        for (cn in candidates) {
            val i = Intent().setComponent(cn)
            if (resolve(context, i)) return i
        }
        // 都解析不到：系统“忽略电池优化”页
        val stock = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        return if (resolve(context, stock)) stock else appDetailsIntent(context)
    }

    /** vivo / iQOO 后台管理页；都解析不到时降级到应用详情。 */
    fun vivoBackgroundManagerIntent(context: Context): Intent {
        // Same first-resolvable-wins walk as the other builders. Only app details is used as the
        // fallback here, not the stock battery screen.
        val candidates = listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            ComponentName("com.vivo.safecenter", "com.vivo.safecenter.permission.PermissionManagerActivity")
        )
        for (cn in candidates) {
            val i = Intent().setComponent(cn)
            if (resolve(context, i)) return i
        }
        // 厂商页面都解析不到：至少把用户带到应用详情。
        return appDetailsIntent(context)
    }

    /**
     * 防被杀设置：vivo 走后台管理页，其他 ROM 走应用详情。
     */
    fun backgroundStabilityIntent(context: Context): Intent = when (rom) {
        // Only the VIVO family gets a vendor page. Every other family, including OTHER, goes
        // straight to app details.
        Rom.VIVO -> vivoBackgroundManagerIntent(context)
        else -> appDetailsIntent(context)
    }

    /**
     * resolveActivity is called with flags 0, and any exception from the package manager counts as
     * unresolvable, so the callers never throw here.
     */
    private fun resolve(context: Context, intent: Intent): Boolean =
        runCatching { context.packageManager.resolveActivity(intent, 0) != null }.getOrDefault(false)
}
