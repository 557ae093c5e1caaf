package com.obvovo.ui

import androidx.compose.ui.unit.dp

/** Shared spacing, corner and button size tokens. */
object MyTimeSpacing {
    val pageHorizontal = 20.dp   // content side inset
    val sectionGap = 22.dp       // between cards
    val cardPadding = 18.dp      // inside cards
    val rowGap = 14.dp           // rows within a card
    val cardCorner = 20.dp
    val smallCorner = 12.dp
    /**
     * Full and compact button heights; compact is 6dp shorter.
     */
    val buttonHeight = 50.dp
    val smallButtonHeight = 44.dp
}
