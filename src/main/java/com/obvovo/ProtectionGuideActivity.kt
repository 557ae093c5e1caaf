package com.obvovo

/**
 * Passes only a title to SimpleRecoveredActivity and adds no behavior of its own.
 */
class ProtectionGuideActivity : SimpleRecoveredActivity("Protection Guide")
