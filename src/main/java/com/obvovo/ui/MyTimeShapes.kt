package com.obvovo.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

/** Fully rounded ends, for pill buttons and tabs. */
val goldenPillShape: Shape = RoundedCornerShape(50)

/** The card outline: MyTimeSpacing.cardCorner on every corner. */
val goldenCardShape: Shape = RoundedCornerShape(MyTimeSpacing.cardCorner)

object MyTimeShapes {
    val card: Shape get() = goldenCardShape
}
