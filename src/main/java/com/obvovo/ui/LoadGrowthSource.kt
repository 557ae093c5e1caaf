/*
 * Delegates to the given loader to produce the growth screen's source data.
 */
package com.obvovo.ui

internal suspend fun loadGrowthSource(growthSource: GrowthSourceLoader): GrowthScreenSource =
    growthSource.load()
