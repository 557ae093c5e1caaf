package com.obvovo.ui

/** Orders medals by unlock time, newest first; never-unlocked medals count as 0. */
private class MedalUnlockedAtDescending : Comparator<com.obvovo.medal.MedalEvaluation> {
    /**
     * Arguments are swapped to sort descending; null unlock times sort after every positive
     * timestamp.
     */
    override fun compare(
        a: com.obvovo.medal.MedalEvaluation,
        b: com.obvovo.medal.MedalEvaluation,
    ): Int = compareValues(b.unlockedAt ?: 0L, a.unlockedAt ?: 0L)
}
