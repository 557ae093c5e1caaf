/*
 * Lays out the local study player screen: a back row with the media title, a video surface shown
 * only for video media, playback controls and the reward status, each in its own card. The caller
 * owns the ExoPlayer and every MutableState passed in, so this composable only reads and writes
 * them. Playback controls share position, duration and speed with their caller, and the reward
 * card reads the session and record state.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.obvovo.activity.ActivityActorContext
import com.obvovo.data.ProductionWalletStore

@Composable
internal fun ColumnScope.LocalStudyPlayerContent(
    media: StudyMedia,
    player: ExoPlayer,
    context: Context,
    store: ProductionWalletStore,
    record: MutableState<StudyRecord>,
    activityActor: ActivityActorContext?,
    onBack: () -> Unit,
    positionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    speed: MutableState<Float>,
    sessionEffective: MutableState<Long>,
    lastReward: MutableState<Long>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Leaving settles the reward into record first, then pauses and calls onBack, so the saved
        // record already holds the settled reward. Writing record.value also recomposes the reward
        // card while the screen is still shown.
        Text(
            "\u2039 \u8fd4\u56de",
            modifier = Modifier.clickable {
                // Settle the reward earned so far before leaving the player
                record.value = settleStudyReward(context, store, media, record.value, activityActor)
                player.pause()
                onBack()
            },
            color = MyTimeColors.primary,
            fontSize = 15.sp
        )
        Spacer(Modifier.width(12.dp))
        Text(media.title, style = MyTimeText.pageTitle.copy(fontSize = 24.sp))
    }
    Spacer(Modifier.height(14.dp))
    // Audio media gets no video surface, so the controls card follows the title row directly.
    if (media.isVideo) {
        AndroidView(
            factory = { PlayerView(it).also { view -> view.player = player } },
            modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp))
        )
        Spacer(Modifier.height(14.dp))
    }
    GoldenCard(color = MyTimeColors.cardOnPlain) {
        PlaybackControls(player, positionMs, durationMs, speed)
    }
    Spacer(Modifier.height(14.dp))
    GoldenCard {
        RewardStatus(sessionEffective, record, lastReward)
    }
    Spacer(Modifier.height(92.dp))
}
