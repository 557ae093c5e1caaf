package com.obvovo

/** Build flags the code reads: a debug build of the self-updating (non-Play) flavour. */
object BuildConfig {
    const val DEBUG = true
    const val PLAY_RELEASE = false
}
