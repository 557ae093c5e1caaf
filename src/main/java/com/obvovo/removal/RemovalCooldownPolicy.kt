package com.obvovo.removal

/**
 * 重启语义下的冷却计算。纯函数。
 *
 * boot identity = wallMs - elapsedMs（即"开机时刻的墙钟"）。同一次开机期间它恒定；
 * 重启后不同。把它当作本次开机的"身份"，用于判断冷却起点是否在本次开机中开始。
 *
 * 互斥态机：
 *   started=false                                  -> NONE
 *   started=true, sameBoot, remaining>0            -> ACTIVE（用 elapsed 差）
 *   started=true, sameBoot, remaining=0            -> READY
 *   started=true, sameBoot, duration<=0            -> READY
 *   started=true, boot changed                      -> 用墙钟差计算 remaining（归一化 reboot）
 */
object RemovalCooldownPolicy {
    /**
     * For example, wall 1,000,500,000 with elapsed 500,000 gives 1,000,000,000, and later readings
     * in the same boot give the same value.
     */
    fun bootIdentity(wallNowMs: Long, elapsedNowMs: Long): Long = wallNowMs - elapsedNowMs

    /**
     * A shift of up to 10 seconds is treated as a wall-clock adjustment within the same boot, not
     * as a reboot.
     */
    fun bootIdentityChanged(persistedIdentity: Long, currentIdentity: Long): Boolean =
        kotlin.math.abs(currentIdentity - persistedIdentity) > RemovalProtectionPolicy.BOOT_IDENTITY_TOLERANCE_MS

    /**
     * 评估冷却状态。
     * @param startedAtElapsedMs  写冷却起点时记录的 elapsedRealtime
     * @param startedBootIdentity 写冷却起点时的 boot identity（wallAtStart - elapsedAtStart）
     * @param startedAtWallMs     写冷却起点时记录的 wallclock（用作重启归一化）
     * @param nowBootIdentity 当前时刻的 boot identity（用于跨重启判断；可由
     *                        bootIdentity(wallNowMs, elapsedNowMs) 计算）
     * @param nowWallMs       当前墙钟
     */
    fun assess(
        startedAtElapsedMs: Long,
        startedBootIdentity: Long,
        startedAtWallMs: Long,
        nowElapsedMs: Long,
        nowBootIdentity: Long,
        nowWallMs: Long,
        cooldownSeconds: Long,
    ): CooldownState {
        // A start of zero or less means no cooldown was recorded.
        if (startedAtElapsedMs <= 0L) return CooldownState.NONE
        // A negative duration counts as zero, so the result is immediately ready.
        val durationMs = cooldownSeconds.coerceAtLeast(0L) * 1000L

        // 跨重启：boot identity 变化。elapsedRealtime 被重置，用墙钟归一化。
        val bootChanged = bootIdentityChanged(startedBootIdentity, nowBootIdentity)
        // Elapsed values from different boots cannot be compared, so after a reboot the wall-clock
        // difference is used instead.
        val elapsedDiff = if (!bootChanged) {
            (nowElapsedMs - startedAtElapsedMs).coerceAtLeast(0L)
        } else {
            // 已经过的时间 = nowWallMs - startedAtWallMs，至少为 0。
            (nowWallMs - startedAtWallMs).coerceAtLeast(0L)
        }
        val remaining = (durationMs - elapsedDiff).coerceAtLeast(0L)
        // Seconds round up, so 1 ms left shows 1 second. Active and ready are always opposites.
        return CooldownState(
            active = remaining > 0L,
            remainingSeconds = ((remaining + 999L) / 1000L),
            canConfirm = remaining == 0L,
            rebooted = bootChanged,
        )
    }
}
