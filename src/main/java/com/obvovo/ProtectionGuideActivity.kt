package com.obvovo

/**
 * Passes only a title to SimpleTitleActivity and adds no behavior of its own.
 */
class ProtectionGuideActivity : SimpleTitleActivity("Protection Guide")
