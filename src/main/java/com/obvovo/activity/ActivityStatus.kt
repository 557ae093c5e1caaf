/*
 * These are the lifecycle states of a session, and history queries count only COMPLETED sessions.
 */
package com.obvovo.activity

enum class ActivityStatus { ACTIVE, PAUSED, COMPLETED, CANCELLED }
