/*
 * Lists the audit event kinds, each with a display label shown to users.
 */
package com.obvovo.student

/** Audit event types with their display labels. */
enum class StudentAuditType(val label: String) {
    STUDENT_ENABLED("开启学生模式"),
    STUDENT_DISABLED("退出学生模式"),
    RULE_CHANGED("修改娱乐规则"),
    TEMP_ALLOW("临时允许娱乐时间"),
    GATE_DENIED("家长授权失败"),
    HEALTH_ATTENTION("保护状态异常"),
    ACCESSIBILITY_OFF("无障碍服务未开启"),
    PROTECTION_RECOVERED("保护已恢复"),

    // ── strict-mode lifecycle ──
    STRICT_ENABLED("开启强保护"),
    /**
     * Labels are display text only; GATE_DENIED and PARENT_AUTH_FAILED share one, so the constant
     * name is what tells them apart.
     */
    STRICT_DISABLE_REQUESTED("请求解除强保护"),
    PARENT_AUTH_SUCCESS("家长授权成功"),
    PARENT_AUTH_FAILED("家长授权失败"),
    COOLDOWN_STARTED("解除冷静期开始"),
    COOLDOWN_CANCELLED("已取消解除"),
    STRICT_DISABLED("已解除强保护"),
    DEVICE_ADMIN_LOST("设备管理已关闭"),
    ACCESSIBILITY_LOST("无障碍保护已失效"),
    SETTINGS_GUARD_TRIGGERED("进入相关系统设置"),
    MAINTENANCE_STARTED("家长维护窗口开启"),
    MAINTENANCE_ENDED("家长维护窗口结束"),
    ;

    companion object {
        /**
         * Stored records are matched by constant name, so renaming a constant makes older entries
         * unreadable. valueOf throws for unknown names, and runCatching turns that into null, as
         * it does for null input.
         */
        fun fromNameOrNull(name: String?): StudentAuditType? =
            name?.let { runCatching { valueOf(it) }.getOrNull() }
    }
}
