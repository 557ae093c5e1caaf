/*
 * Holds one theme's palette as an immutable value: eighteen required base colors, a default third
 * text color and a premium flag, plus alias colors computed from the base fields.
 */
package com.obvovo.ui

import androidx.compose.ui.graphics.Color

/**
 * MyTime color tokens for one theme. The `card*`, `text*` and other alias
 * tokens map onto the base tokens.
 */
data class MyTimeColorTokens(
    val primary: Color,
    val primaryContainer: Color,
    val secondary: Color,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val onPrimary: Color,
    val onBackground: Color,
    val onSurface: Color,
    val outline: Color,
    val selectedIndicator: Color,
    val success: Color,
    val warning: Color,
    val vipBadge: Color,
    val chartPrimary: Color,
    val chartSecondary: Color,
    val milestoneActive: Color,
    val milestoneInactive: Color,
    // 文字層級第三色。
    val onSurfaceVariant: Color = Color(0xFF5F6368),
    // 該主題是否屬於高級色板。
    val isPremium: Boolean = false,
) {
    /**
     * Aliases are getters rather than constructor fields, so equals, hashCode and copy ignore
     * them, while they still follow any base token changed by copy.
     */
    val pageBackground: Color get() = background
    val pageBackgroundPlain: Color get() = surfaceVariant
    val card: Color get() = surface
    val cardOnPlain: Color get() = surfaceVariant
    val cardBorder: Color get() = outline
    val primaryDim: Color get() = secondary
    val textPrimary: Color get() = onSurface
    val textSecondary: Color get() = onSurfaceVariant
    val positive: Color get() = success
    /**
     * A fixed literal that is the same in every theme; warnText below uses the same value.
     */
    val negative: Color get() = Color(0xFFC2452D)
    val warningContainer: Color get() = primaryContainer
    val warnText: Color get() = Color(0xFFC2452D)
}
