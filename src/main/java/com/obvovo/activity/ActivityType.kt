/*
 * These are the kinds of activity, used as the grouping keys for the per-type totals of seconds.
 */
package com.obvovo.activity

enum class ActivityType { FOCUS, READING, LISTENING, STUDY, EXERCISE }
