package com.obvovo

/**
 * All behaviour comes from SimpleTitleActivity, which is constructed with "Debug".
 */
class DebugActivity : SimpleTitleActivity("Debug")
