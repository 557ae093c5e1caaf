/*
 * Gives screens one global place to read the current theme's colors. themeId is Compose snapshot
 * state, and each getter calls MyTimeThemes.tokens(themeId) on every read, so a composable that
 * reads a color also reads themeId and recomposes after setTheme changes it.
 */
package com.obvovo.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 色彩單例。themeId 為 Compose 狀態，讀取皆走目前主題的色彩，換主題時重組隨之更新。
 */
object MyTimeColors {
    /**
     * Starts on MYTIME_PURPLE; under the default equality policy, writing an equal id triggers no
     * recomposition.
     */
    var themeId: ThemeId by mutableStateOf(ThemeId.MYTIME_PURPLE)

    /**
     * Resolved again on each access instead of cached, so getters never hold colors from a
     * previous theme.
     */
    private val tokens: MyTimeColorTokens get() = MyTimeThemes.tokens(themeId)

    fun setTheme(id: ThemeId) {
        themeId = id
    }

    val pageBackground get() = tokens.pageBackground
    val pageBackgroundPlain get() = tokens.pageBackgroundPlain
    val card get() = tokens.card
    val cardOnPlain get() = tokens.cardOnPlain
    val cardBorder get() = tokens.cardBorder
    val primary get() = tokens.primary
    val primaryContainer get() = tokens.primaryContainer
    val surfaceVariant get() = tokens.surfaceVariant
    val secondary get() = tokens.secondary
    val onPrimary get() = tokens.onPrimary
    val primaryDim get() = tokens.primaryDim
    val textPrimary get() = tokens.textPrimary
    val textSecondary get() = tokens.textSecondary
    val positive get() = tokens.positive
    val negative get() = tokens.negative
    val warning get() = tokens.warning
    val warningContainer get() = tokens.warningContainer

    /** 警告字色 */
    val warnText get() = tokens.warnText
    val selectedIndicator get() = tokens.selectedIndicator
    val vipBadge get() = tokens.vipBadge
    val chartPrimary get() = tokens.chartPrimary
    val chartSecondary get() = tokens.chartSecondary
    val milestoneActive get() = tokens.milestoneActive
    val milestoneInactive get() = tokens.milestoneInactive

    // Names some screens use for the tokens above.
    val textMuted get() = tokens.textSecondary
    /**
     * Reads onSurfaceVariant directly; textSecondary aliases that same token, so textMuted and
     * textTertiary give the same color.
     */
    val textTertiary get() = tokens.onSurfaceVariant
    val fieldBg get() = tokens.cardOnPlain
    val danger get() = tokens.negative
    val primaryLight get() = tokens.primaryDim
    val cardSurface get() = tokens.card
}
