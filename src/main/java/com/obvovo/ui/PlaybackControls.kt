/*
 * Draws an ExoPlayer's learning-playback card: a seek slider with position and duration clocks,
 * ±15 s and play/pause buttons, and a row of speed choices. The caller owns positionMs, durationMs
 * and speed; this code reads them to draw and writes positionMs and speed back when the user acts.
 * The play/pause text and live position are read straight from the player each time the card
 * recomposes.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

/** 学习播放卡片内容：进度条与时间、快退/播放暂停/快进按钮、倍速选择。 */
@Composable
internal fun ColumnScope.PlaybackControls(
    player: ExoPlayer,
    positionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    speed: MutableState<Float>,
) {
    run {
        Text(
            text = if (player.isPlaying) "正在学习" else "已暂停",
            style = MyTimeText.cardTitle,
        )
        Spacer(Modifier.height(8.dp))
        // Dragging seeks on every step and writes positionMs so the thumb follows at once. The
        // upper bound is coerced to at least 1 so a zero duration still gives the range 0f..1f.
        Slider(
            value = positionMs.value.toFloat(),
            onValueChange = {
                player.seekTo(it.toLong())
                positionMs.value = it.toLong()
            },
            valueRange = 0f..durationMs.value.coerceAtLeast(1L).toFloat(),
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Left clock shows the current position and right clock the total duration, both in
            // milliseconds.
            Text(
                text = formatMillisClock(positionMs.value),
                style = MyTimeText.caption,
            )
            Text(
                text = formatMillisClock(durationMs.value),
                style = MyTimeText.caption,
            )
        }

        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Steps back from the player's live currentPosition, not positionMs, clamped at zero:
            // at 9,000 ms the target is 0.
            OutlinedButton(
                onClick = {
                    val p = player
                    p.seekTo((p.currentPosition - 15_000).coerceAtLeast(0L))
                },
                modifier = Modifier.weight(1f),
                shape = goldenPillShape,
            ) { SeekBackLabel() }
            // The branch uses isPlaying at click time, so the same button pauses a playing player
            // and starts a paused one.
            GoldenPillButton(
                text = if (player.isPlaying) "暂停" else "播放",
                onClick = {
                    if (player.isPlaying) player.pause() else player.play()
                },
                modifier = Modifier.weight(1f),
            )
            // Clamped to the caller's duration: at 50,000 ms of 60,000 ms the target is 60,000.
            OutlinedButton(
                onClick = {
                    val p = player
                    p.seekTo((p.currentPosition + 15_000).coerceAtMost(durationMs.value))
                },
                modifier = Modifier.weight(1f),
                shape = goldenPillShape,
            ) { SeekForwardLabel() }
        }

        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Writes speed before changing the player so SpeedLabel's highlight moves to the
            // tapped button.
            listOf(0.75f, 1.0f, 1.25f, 1.5f).forEach { s ->
                OutlinedButton(
                    onClick = {
                        speed.value = s
                        player.setPlaybackParameters(PlaybackParameters(s))
                    },
                    modifier = Modifier.weight(1f),
                    shape = goldenPillShape,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) { SpeedLabel(s, speed) }
            }
        }
    }
}

@Composable
internal fun SeekBackLabel() {
    // The label matches the 15,000 ms step used by the rewind button.
    Text("-15 秒", fontSize = 13.sp)
}

@Composable
internal fun SeekForwardLabel() {
    // The label matches the 15,000 ms step used by the forward button.
    Text("+15 秒", fontSize = 13.sp)
}

/** Speed button text; the chosen speed is shown in the primary colour. */
@Composable
internal fun SpeedLabel(s: Float, speed: MutableState<Float>) {
    // Exact float equality works because both values come from the same literal list; Float text
    // gives labels such as "1.0x" and "0.75x".
    Text(
        "${s}x",
        fontSize = 13.sp,
        color = if (speed.value == s) MyTimeColors.primary else MyTimeColors.textSecondary,
        fontWeight = if (speed.value == s) FontWeight.SemiBold else FontWeight.Normal,
    )
}
