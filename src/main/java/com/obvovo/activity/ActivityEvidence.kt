/*
 * Kinds of evidence behind a session; fact-derived sessions use TIMED_COMMITMENT.
 */
package com.obvovo.activity

enum class ActivityEvidence {
    TIMED_COMMITMENT,
    READER_OPEN,
    PLAYBACK,
    SELF_DECLARED_TIMED
}
