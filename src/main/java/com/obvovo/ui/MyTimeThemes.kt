/*
 * Ten fixed color palettes for the app's themes, each a MyTimeColorTokens built from nineteen
 * opaque ARGB colors passed by position, plus a lookup from ThemeId to palette and a list of every
 * theme id. Callers pick a palette through tokens, which covers every ThemeId, and can offer the
 * choices from all. The palettes share a fixed layout. In each one, the first color repeats in
 * slots 14, 15 and 17, slot 2 repeats in slot 11, slot 3 repeats in slot 16, and slots 8 and 9
 * match. Slot 7 is always white and slot 18 is always the same grey.
 */
package com.obvovo.ui

import androidx.compose.ui.graphics.Color

object MyTimeThemes {
    /**
     * Arguments are positional and all of type Color, so reordering the MyTimeColorTokens
     * constructor parameters would still compile but shift every color into the wrong slot. Any
     * new palette must keep the nineteen values in this order.
     */
    val purple = MyTimeColorTokens(
        Color(0xFF64558F),
        Color(0xFFE9E3F2),
        Color(0xFF8A7CAF),
        Color(0xFFFAF8FC),
        Color.White,
        Color(0xFFFCFBFE),
        Color.White,
        Color(0xFF1D1B20),
        Color(0xFF1D1B20),
        Color(0xFFE9E3EF),
        Color(0xFFE9E3F2),
        Color(0xFF1B7E3C),
        Color(0xFFB57E13),
        Color(0xFF64558F),
        Color(0xFF64558F),
        Color(0xFF8A7CAF),
        Color(0xFF64558F),
        Color(0xFF777777),
        Color(0xFF5F6368),
    )

    /**
     * Unlike purple, slots 12 and 13 use the second pair of values seen across palettes,
     * 0xFF3D7A53 and 0xFF9A762B, as sunrise, ocean, rose and warmSand also do.
     */
    val forest = MyTimeColorTokens(
        Color(0xFF466B57),
        Color(0xFFDCE9DF),
        Color(0xFF75927E),
        Color(0xFFF7F8F3),
        Color(0xFFFFFEFA),
        Color(0xFFEFF3EB),
        Color.White,
        Color(0xFF243329),
        Color(0xFF243329),
        Color(0xFFD6E0D5),
        Color(0xFFDCE9DF),
        Color(0xFF3D7A53),
        Color(0xFF9A762B),
        Color(0xFF466B57),
        Color(0xFF466B57),
        Color(0xFF75927E),
        Color(0xFF466B57),
        Color(0xFF777777),
        Color(0xFF5F6368),
    )

    /**
     * Slot 5 here is an off-white value rather than Color.White, as in forest and ocean.
     */
    val sunrise = MyTimeColorTokens(
        Color(0xFFB9653B),
        Color(0xFFF5E1D5),
        Color(0xFFCE9271),
        Color(0xFFFBF8F2),
        Color(0xFFFFFEFB),
        Color(0xFFF8F0E7),
        Color.White,
        Color(0xFF3A2A24),
        Color(0xFF3A2A24),
        Color(0xFFE9DCD1),
        Color(0xFFF5E1D5),
        Color(0xFF3D7A53),
        Color(0xFF9A762B),
        Color(0xFFB9653B),
        Color(0xFFB9653B),
        Color(0xFFCE9271),
        Color(0xFFB9653B),
        Color(0xFF777777),
        Color(0xFF5F6368),
    )

    val ocean = MyTimeColorTokens(
        Color(0xFF4E7080),
        Color(0xFFDCE9ED),
        Color(0xFF7896A2),
        Color(0xFFF5F8F9),
        Color(0xFFFEFFFF),
        Color(0xFFEDF3F5),
        Color.White,
        Color(0xFF25343A),
        Color(0xFF25343A),
        Color(0xFFD7E2E6),
        Color(0xFFDCE9ED),
        Color(0xFF3D7A53),
        Color(0xFF9A762B),
        Color(0xFF4E7080),
        Color(0xFF4E7080),
        Color(0xFF7896A2),
        Color(0xFF4E7080),
        Color(0xFF777777),
        Color(0xFF5F6368),
    )

    /**
     * Slot 19 differs from the shared 0xFF5F6368 used by the first four palettes; every palette
     * from here on sets its own value there.
     */
    val deepBlue = MyTimeColorTokens(
        Color(0xFF3A5A8C),
        Color(0xFFDEE7F4),
        Color(0xFF6E86AD),
        Color(0xFFF7F9FC),
        Color(0xFFFFFFFF),
        Color(0xFFF1F5FA),
        Color.White,
        Color(0xFF1B2430),
        Color(0xFF1B2430),
        Color(0xFFD8E1EC),
        Color(0xFFDEE7F4),
        Color(0xFF1B7E3C),
        Color(0xFFB57E13),
        Color(0xFF3A5A8C),
        Color(0xFF3A5A8C),
        Color(0xFF6E86AD),
        Color(0xFF3A5A8C),
        Color(0xFF777777),
        Color(0xFF5A6472),
    )

    /**
     * Slots 12 and 13 mix the two pairs: 0xFF1B7E3C as in purple, with 0xFF9A762B as in forest.
     */
    val teal = MyTimeColorTokens(
        Color(0xFF2F6F6B),
        Color(0xFFD9EBE9),
        Color(0xFF6C9794),
        Color(0xFFF6F9F9),
        Color(0xFFFFFFFF),
        Color(0xFFEFF5F4),
        Color.White,
        Color(0xFF1E2B2A),
        Color(0xFF1E2B2A),
        Color(0xFFD5E2E1),
        Color(0xFFD9EBE9),
        Color(0xFF1B7E3C),
        Color(0xFF9A762B),
        Color(0xFF2F6F6B),
        Color(0xFF2F6F6B),
        Color(0xFF6C9794),
        Color(0xFF2F6F6B),
        Color(0xFF777777),
        Color(0xFF5B6867),
    )

    val rose = MyTimeColorTokens(
        Color(0xFF9C5A6B),
        Color(0xFFF3E1E6),
        Color(0xFFB98A96),
        Color(0xFFFBF7F8),
        Color(0xFFFFFFFF),
        Color(0xFFF7EFF1),
        Color.White,
        Color(0xFF322227),
        Color(0xFF322227),
        Color(0xFFE8D9DD),
        Color(0xFFF3E1E6),
        Color(0xFF3D7A53),
        Color(0xFF9A762B),
        Color(0xFF9C5A6B),
        Color(0xFF9C5A6B),
        Color(0xFFB98A96),
        Color(0xFF9C5A6B),
        Color(0xFF777777),
        Color(0xFF6B5A5F),
    )

    val warmSand = MyTimeColorTokens(
        Color(0xFF8A6A45),
        Color(0xFFF0E6D8),
        Color(0xFFAE9473),
        Color(0xFFFAF7F2),
        Color(0xFFFFFDFA),
        Color(0xFFF5EFE6),
        Color.White,
        Color(0xFF33291F),
        Color(0xFF33291F),
        Color(0xFFE6DCCC),
        Color(0xFFF0E6D8),
        Color(0xFF3D7A53),
        Color(0xFF9A762B),
        Color(0xFF8A6A45),
        Color(0xFF8A6A45),
        Color(0xFFAE9473),
        Color(0xFF8A6A45),
        Color(0xFF777777),
        Color(0xFF6B6055),
    )

    /**
     * Same slot 12 and 13 pair as purple, deepBlue and softLavender.
     */
    val graphite = MyTimeColorTokens(
        Color(0xFF4C525C),
        Color(0xFFE3E6EA),
        Color(0xFF7D848E),
        Color(0xFFF7F8F9),
        Color(0xFFFFFFFF),
        Color(0xFFF1F2F4),
        Color.White,
        Color(0xFF20242A),
        Color(0xFF20242A),
        Color(0xFFDADDE1),
        Color(0xFFE3E6EA),
        Color(0xFF1B7E3C),
        Color(0xFFB57E13),
        Color(0xFF4C525C),
        Color(0xFF4C525C),
        Color(0xFF7D848E),
        Color(0xFF4C525C),
        Color(0xFF777777),
        Color(0xFF5C636B),
    )

    val softLavender = MyTimeColorTokens(
        Color(0xFF7A6A9E),
        Color(0xFFEDE8F5),
        Color(0xFF9C90B8),
        Color(0xFFFAF8FC),
        Color(0xFFFFFFFF),
        Color(0xFFF4F1F8),
        Color.White,
        Color(0xFF2A2432),
        Color(0xFF2A2432),
        Color(0xFFE2DCEB),
        Color(0xFFEDE8F5),
        Color(0xFF1B7E3C),
        Color(0xFFB57E13),
        Color(0xFF7A6A9E),
        Color(0xFF7A6A9E),
        Color(0xFF9C90B8),
        Color(0xFF7A6A9E),
        Color(0xFF777777),
        Color(0xFF625B6D),
    )

    /**
     * The when has no else branch, so it must list every ThemeId. Adding an enum entry without a
     * palette here stops compilation instead of falling back silently. Example: ThemeId.OCEAN_BLUE
     * returns the ocean instance, the same object on every call.
     */
    fun tokens(id: ThemeId): MyTimeColorTokens = when (id) {
        ThemeId.MYTIME_PURPLE -> purple
        ThemeId.FOREST_GREEN -> forest
        ThemeId.SUNRISE_ORANGE -> sunrise
        ThemeId.OCEAN_BLUE -> ocean
        ThemeId.DEEP_BLUE -> deepBlue
        ThemeId.TEAL -> teal
        ThemeId.ROSE -> rose
        ThemeId.WARM_SAND -> warmSand
        ThemeId.GRAPHITE -> graphite
        ThemeId.SOFT_LAVENDER -> softLavender
    }

    /**
     * Built once when the object initializes, in the enum's declaration order. The list does not
     * depend on which palettes exist, so every entry here also resolves through tokens.
     */
    val all: List<ThemeId> = ThemeId.entries.toList()
}
