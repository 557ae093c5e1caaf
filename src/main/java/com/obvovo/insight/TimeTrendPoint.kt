/*
 * One dated trend entry: earned, spent and net seconds, and the balance afterward.
 */
package com.obvovo.insight

import java.time.LocalDate

data class TimeTrendPoint(val date: LocalDate, val earnedSeconds: Long, val spentSeconds: Long, val netSeconds: Long, val balanceAfterSeconds: Long)
