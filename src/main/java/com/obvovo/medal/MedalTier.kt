/*
 * Four medal tiers, handed to MedalArtwork alongside the visual key.
 */
package com.obvovo.medal

enum class MedalTier { IRON, BRONZE, SILVER, GOLD }
