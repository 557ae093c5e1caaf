package com.obvovo.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared text styles. Each style is a getter so it reads MyTimeColors at the time of the call and
 * follows a theme change; a style kept in a plain val would keep the old colour.
 */
object MyTimeText {
    val pageTitle: TextStyle
        get() = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.SemiBold, color = MyTimeColors.textPrimary)
    val pageSubtitle: TextStyle
        get() = TextStyle(fontSize = 15.sp, lineHeight = 22.sp, color = MyTimeColors.textSecondary)
    val title: TextStyle
        get() = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold, color = MyTimeColors.textPrimary)
    val sectionTitle: TextStyle
        get() = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold, color = MyTimeColors.textPrimary)
    val cardTitle: TextStyle
        get() = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold, color = MyTimeColors.textPrimary)
    val itemTitle: TextStyle
        get() = TextStyle(fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium, color = MyTimeColors.textPrimary)
    val cardValue: TextStyle
        get() = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold, color = MyTimeColors.textPrimary)
    val bigBalance: TextStyle
        get() = TextStyle(fontSize = 38.sp, lineHeight = 44.sp, fontWeight = FontWeight.Bold, color = MyTimeColors.textPrimary)
    val body: TextStyle
        get() = TextStyle(fontSize = 15.sp, lineHeight = 22.sp, color = MyTimeColors.textPrimary)
    val cardBody: TextStyle
        get() = TextStyle(fontSize = 14.sp, lineHeight = 21.sp, color = MyTimeColors.textPrimary)
    val caption: TextStyle
        get() = TextStyle(fontSize = 12.sp, lineHeight = 17.sp, color = MyTimeColors.textSecondary)
    val overline: TextStyle
        get() = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp, color = MyTimeColors.primary)

    // Field labels of the weekday/weekend and custom daily limit forms.
    const val formWeekdayLabel = "工作日（分钟）"
    const val formWeekendLabel = "周末（分钟）"
    const val formCustomLabel = "自定义分钟"
}
