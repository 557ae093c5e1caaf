/*
 * Shows a newly unlocked medal in a modal dialog. MedalUnlockDialog opens a Dialog wrapping
 * AnimatedVisibility and, inside that scope, calls MedalUnlockContent, which stacks the medal's
 * artwork, a fixed heading, its title and description, and one button. The dialog's dismiss
 * request and the button both call the same onDismiss, so the caller decides when the dialog goes
 * away; no state is held here.
 */
package com.obvovo.medal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.obvovo.ui.GoldenCard
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText
import com.obvovo.ui.PrimaryAction

// Content shown inside the animated medal unlock dialog.
@Composable
internal fun AnimatedVisibilityScope.MedalUnlockContent(
    medal: MedalDefinition,
    onDismiss: () -> Unit
) {
    GoldenCard(color = MyTimeColors.card) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            MedalArtwork(medal.visualKey, true, medal.tier, size = 108.dp)
            Spacer(Modifier.height(14.dp))
            Text("新的成长记录", style = MyTimeText.sectionTitle)
            Spacer(Modifier.height(4.dp))
            Text(medal.title, style = MyTimeText.pageTitle.copy(fontSize = 24.sp))
            Spacer(Modifier.height(6.dp))
            // The Column only centres the Text box, so textAlign is what centres the lines of a
            // wrapping description.
            Text(medal.description, style = MyTimeText.caption, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // Same callback as the Dialog's dismiss request, so the button and a dismiss request
            // close it identically.
            PrimaryAction("收下", onDismiss, Modifier.fillMaxWidth())
        }
    }
}

// ---------------------------------------------------------------------------
// Achievement dialog
// ---------------------------------------------------------------------------

@Composable
fun MedalUnlockDialog(medal: MedalDefinition, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // The enter spec pairs a 220 ms fade with a 260 ms scale starting at 86% size.
        AnimatedVisibility(
            visible = true,
            enter = fadeIn(animationSpec = tween(220)) +
                scaleIn(animationSpec = tween(260), initialScale = 0.86f),
        ) {
            // MedalUnlockContent extends AnimatedVisibilityScope, so it can only be called inside
            // this lambda.
            MedalUnlockContent(medal = medal, onDismiss = onDismiss)
        }
    }
}
