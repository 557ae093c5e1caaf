package com.obvovo.reminder

/** 调度顺延计划：由纯函数 [ReminderPolicy.reschedulePlan] 产出。 */
data class ReminderReschedulePlan(
    /** 需要（重新）排程的提醒，按提醒时间升序。 */
    val toSchedule: List<Reminder>,
    /** 错过且超出宽限、已标记 EXPIRED 的提醒。 */
    val toExpire: List<Reminder>,
    /** 终态提醒，原样保留，按提醒时间降序。 */
    val untouched: List<Reminder>
) {
    /**
     * Each input lands in exactly one list, so this equals the input size.
     */
    val total: Int get() = toSchedule.size + toExpire.size + untouched.size
}
