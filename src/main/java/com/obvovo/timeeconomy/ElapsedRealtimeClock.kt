/*
 * Reports milliseconds since boot, counting sleep; subclasses may override now.
 */
package com.obvovo.timeeconomy

import android.os.SystemClock

open class ElapsedRealtimeClock {
    open fun now(): Long = SystemClock.elapsedRealtime()
}
