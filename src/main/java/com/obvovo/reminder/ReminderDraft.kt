package com.obvovo.reminder

// 新建 / 编辑表单的草稿状态 —— 纯数据。
//
//   · 提醒文字 + 时间（时:分，24h）+ 声音 / 震动开关
//   · 可关联一个活动计划
data class ReminderDraft(
    val text: String = "",
    val dayOffset: Int = 0,
    val hour: Int = 0,
    val minute: Int = 0,
    val sound: Boolean = true,
    val vibrate: Boolean = true,
    /** 关联的活动计划；null = 没关联 */
    val linkedActivity: String? = null,
) {
    /** 时间展示（HH:mm）供表单显示。 */
    fun clockLabel(): String = "%02d:%02d".format(hour, minute)
}
