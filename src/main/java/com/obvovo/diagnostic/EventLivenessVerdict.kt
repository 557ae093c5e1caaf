package com.obvovo.diagnostic

/**
 * Order has no meaning; evaluate decides INSUFFICIENT before LIVE or SUSPECTED_DEAD.
 */
enum class EventLivenessVerdict {
    /** A third-party root or third-party accessibility event was seen recently. */
    LIVE,

    /** No fresh third-party signal while an independent source shows a protected app in the foreground. */
    SUSPECTED_DEAD,

    /** Not enough evidence: the independent source did not see a protected app in the foreground. */
    INSUFFICIENT,
}
