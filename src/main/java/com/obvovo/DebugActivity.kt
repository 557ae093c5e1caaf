package com.obvovo

/**
 * All behaviour comes from SimpleRecoveredActivity, which is constructed with "Debug".
 */
class DebugActivity : SimpleRecoveredActivity("Debug")
