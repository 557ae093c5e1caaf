/*
 * Holds the statuses passed to SetupItem. The battery card uses the two SYSTEM values, and the
 * autostart card uses the two confirm values.
 */
package com.obvovo.ui

enum class SetupState { SYSTEM_OK, SYSTEM_MISSING, USER_CONFIRMED, NEED_CONFIRM, ADVICE }
