package com.obvovo.medal

/**
 * Being private, this pairing of evaluations with an unlocked count is visible only within this
 * file.
 */
private data class WallData(
    val evaluations: List<MedalEvaluation>,
    val unlocked: Int
)
