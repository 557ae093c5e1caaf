package com.obvovo

/** Build flags the code reads: the release build of the self-updating (non-Play) flavour. */
object BuildConfig {
    const val DEBUG = false
    const val PLAY_RELEASE = false
}
