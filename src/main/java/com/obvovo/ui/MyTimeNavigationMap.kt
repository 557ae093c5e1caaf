package com.obvovo.ui

/**
 * Declarative navigation map. Every destination names the screen class
 * that anchors it.
 * Bottom tabs: home(首页) / earn(赚时间) / apps(限制) / wallet(钱包) / health(状态).
 * Non-tab pages (insight/settings/block) never occupy a bottom-tab position.
 */
object MyTimeNavigationMap {

    val home = MyTimeDestination("home", "首页", "MainActivity", true, ScreenProvenance.HISTORICAL)
    val earn = MyTimeDestination("earn", "赚时间", "EarnCenterActivity", true, ScreenProvenance.EXACT_APK)
    val apps = MyTimeDestination("apps", "限制", "AppSelectorActivity", true, ScreenProvenance.EXACT_APK)
    /**
     * Same class as home, so screen-class strings are not unique; the key tells them apart.
     */
    val wallet = MyTimeDestination("wallet", "钱包", "MainActivity wallet section", true, ScreenProvenance.HISTORICAL)
    val health = MyTimeDestination("health", "状态", "ProtectionHealthActivity", true, ScreenProvenance.EXACT_APK)

    val insight = MyTimeDestination("insight", "时间洞察", "InsightActivity", false, ScreenProvenance.EXACT_APK)
    val settings = MyTimeDestination("settings", "设置", "ProtectionSettingsActivity", false, ScreenProvenance.EXACT_APK)
    val block = MyTimeDestination("block", "时间保护", "BlockActivity", false, ScreenProvenance.EXACT_APK)

    /**
     * List order is the tab order; the fourth argument is true for exactly these five.
     */
    val bottomTabs: List<MyTimeDestination> = listOf(home, earn, apps, wallet, health)
    /**
     * Tabs come first, so the leading entries of all match bottomTabs.
     */
    val all: List<MyTimeDestination> = bottomTabs + listOf(insight, settings, block)
}
